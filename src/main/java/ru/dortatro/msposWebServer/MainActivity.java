/*
 * Main screen that asks for notification permission on Android 13 and later, shows log lines
 * broadcast locally by the service, the web server and the connector, and starts or stops the
 * background service from a switch. The switch state is saved in shared preferences under
 * "serviceEnabledSwitch" and read back in onCreate, which restarts the service if it was left on.
 * The three log receivers are registered in onCreate and unregistered in onDestroy, so each
 * instance of the screen owns its own set.
 */
package ru.dortatro.msposWebServer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dortatro.MSPOSconnect;
import ru.dortatro.msposWebServer.androidhttpweb.TinyWebServer;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code sent with the notification permission request and matched in
     * onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION_POST_NOTIFICATIONS = 888;
    //Приемники логов этого экрана: снимаются в onDestroy
    private final BroadcastReceiver[] receivers = new BroadcastReceiver[3];

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_POST_NOTIFICATIONS: {
                // An empty result array, which Android returns when the request is interrupted,
                // counts as a denial and shows the long centered toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Разрешите приложению показывать уведомления!",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getIntent().setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // POST_NOTIFICATIONS exists only from API 33, so the check and the request run only there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //проверка доступа
            if (ApiHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                ApiHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_PERMISSION_POST_NOTIFICATIONS);
            }
        }

        // Declared final so the anonymous receivers below can append to it. Scrolling and
        // selectable text let the user read and copy the growing log.
        final TextView LogsArea = findViewById(R.id.LogsArea);
        LogsArea.setMovementMethod(new ScrollingMovementMethod());
        LogsArea.setTextIsSelectable(true);

        // Each receiver is stored in the array as it is registered, so onDestroy can unregister
        // that same instance. Each receiver reads the extra keyed by MyService.LOGS_MESSAGE.
        LocalBroadcastManager.getInstance(this).registerReceiver(receivers[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String logMsg = intent.getStringExtra(MyService.LOGS_MESSAGE);
                LogsArea.append(logMsg + "\n");
                Log.d("LogsArea", logMsg);
            }
        }, new IntentFilter(MyService.ACTION_LOGS_MESSAGE));

        // Same handling, for the web server's log action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receivers[1] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String logMsg = intent.getStringExtra(MyService.LOGS_MESSAGE);
                LogsArea.append(logMsg + "\n");
                Log.d("LogsArea", logMsg);
            }
        }, new IntentFilter(TinyWebServer.ACTION_LOGS_MESSAGE));

        // Same handling, for the connector's log action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receivers[2] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String logMsg = intent.getStringExtra(MyService.LOGS_MESSAGE);
                LogsArea.append(logMsg + "\n");
                Log.d("LogsArea", logMsg);

            }
        }, new IntentFilter(MSPOSconnect.ACTION_LOGS_MESSAGE));

        Switch simpleSwitch = findViewById(R.id.switch1);

        // The default is false, so on first launch the service stays off until the switch is
        // turned on.
        SharedPreferences mPrefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        boolean savedSwithState = mPrefs.getBoolean("serviceEnabledSwitch", false);
        // Set before the listener is attached, so restoring the state does not fire
        // onCheckedChanged. The service is started explicitly below instead.
        simpleSwitch.setChecked(savedSwithState);  // change the state
        if (savedSwithState) {
            startService(new Intent(this, MyService.class));
        }

        // Each toggle starts or stops the service and then saves the new state, so the next
        // onCreate restores it.
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startService(new Intent(MainActivity.this, MyService.class));
                } else {
                    stopService(new Intent(MainActivity.this, MyService.class));
                }

                SharedPreferences mPrefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("serviceEnabledSwitch", isChecked);  // value to store
                // apply writes in the background without blocking the UI thread.
                editor.apply();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters all three receivers registered in onCreate, so they stop appending to this
        // screen's TextView once it is destroyed.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
