/*
 * Static wrappers that make the permission and notification-channel calls for version-checked
 * callers; the annotations require API 23 for the class and API 26 for channel creation.
 */
package ru.dortatro.msposWebServer;

import android.app.NotificationChannel;

import androidx.annotation.RequiresApi;

@RequiresApi(23)
final class ApiHelper {
    // No public constructor, this class is not instantiable.
    private ApiHelper() {}

    static int checkSelfPermission(MainActivity activity, String perm) {
        return activity.checkSelfPermission(perm);
    }

    static void requestPermissions(MainActivity activity, String[] perms,
                                   int requestCode) {
        activity.requestPermissions(perms, requestCode);
    }

    /**
     * Called from the service only after it checks that the SDK is at least O (26).
     */
    @RequiresApi(26)
    static NotificationChannel createNotificationChannel(String channelID, String description, int importanceLevel)
    {
        return new NotificationChannel(channelID, description, importanceLevel);
    }
}
