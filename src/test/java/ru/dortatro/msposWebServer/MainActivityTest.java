/*
 * Checks the main screen on the host app. The switch is restored from the "serviceEnabledSwitch"
 * preference and, when on, starts MyService. After the screen is recreated, only the new log view
 * gets the log broadcasts. A refused notification permission is met with a toast.
 */
package ru.dortatro.msposWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import ru.dortatro.AppHost;
import ru.dortatro.MSPOSconnect;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void opensWithTheSwitchRestoredFromThePreferenceAndStartsTheService() {
        MSPOSconnect app = host.start();
        // The host's application is the one that the app hands out as its context for broadcasts.
        assertSame(app, MSPOSconnect.getAppContext());
        // commit writes at once, so the preference is there before the activity reads it.
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("serviceEnabledSwitch", true).commit();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.findViewById(R.id.LogsArea));
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        // Restoring the switch to on is enough for MyService to be asked to start.
        assertTrue(shadowOf(app).getAllStartedServices().stream().map(Intent::getComponent)
                .anyMatch(c -> c.getClassName().equals(MyService.class.getName())));
    }

    @Test
    public void aRecreatedScreenAloneShowsTheLog() {
        MSPOSconnect app = host.start();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView oldLogs = screen.get().findViewById(R.id.LogsArea);
        // recreate destroys the first activity and builds a new one, whose log view must be the
        // one that receives broadcasts.
        screen.recreate();

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(MyService.ACTION_LOGS_MESSAGE).putExtra(MyService.LOGS_MESSAGE, "Проверка лога"));
        host.idle();

        assertTrue(((TextView) screen.get().findViewById(R.id.LogsArea)).getText().toString().contains("Проверка лога"));
        // If the old view got the line, the destroyed screen would still be listening.
        assertFalse(oldLogs.getText().toString().contains("Проверка лога"));
    }

    @Test
    public void asksForNotificationsAndShowsAToastWhenRefused() {
        host.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The request code is taken from the recorded request, so the result matches what the
        // activity asked for.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Разрешите приложению показывать уведомления!", ShadowToast.getTextOfLatestToast());
    }
}
