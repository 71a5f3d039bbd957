#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aar (their classes go
# to target/classes, since Maven puts no AAR on a class path), generates the fiscal core's AIDL interfaces
# from stubs/aidl, links the app's and the libraries' resources with Debian's aapt into target/resources.apk
# (with R for each package), and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf generated-sources/aidl generated-sources/r
mkdir -p classes generated-sources/aidl generated-sources/r test-classes/com/android/tools
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aidl --lang=java -I ../stubs/aidl -o generated-sources/aidl $(find ../stubs/aidl -name '*.aidl')
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M ../src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath resources.apk)
android_custom_package=ru.dortatro.msposWebServer
END
