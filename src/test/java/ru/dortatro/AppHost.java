package ru.dortatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.multisoft.drivers.fiscalcore.FiscalCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import ru.dortatro.msposWebServer.MainActivity;
import ru.dortatro.msposWebServer.R;

/**
 * Starts the app with Robolectric as its host, which does the Android system's part and no more: the fiscal
 * core's service (a stand-in) for the app to bind to, the main looper, and the services that the app starts.
 * Left out of the default test run; start it with: mvn test -Dtest=AppHost -Dseconds=60
 * The tests start the app through it too, the lazy application letting the service be there before the app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {
    static final ComponentName FISCAL_CORE = new ComponentName("com.multisoft.drivers.fiscalcore", "com.multisoft.fiscalcore");

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MSPOSconnect app;

    /** Installs the fiscal core's service, then creates the application, which binds to it at once. */
    public MSPOSconnect start() {
        // the application is not created yet: the shadow of any application reaches the system's table of services
        ShadowApplication system = shadowOf(new Application());
        system.setComponentNameAndServiceForBindService(FISCAL_CORE, FiscalCoreStandIn.binder());
        system.setUnbindServiceCallsOnServiceDisconnected(false);
        app = (MSPOSconnect) RuntimeEnvironment.getApplication();
        return app;
    }

    /** Delivers what waits on the main looper: broadcasts, the service connection. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service that the app asked to start, and destroys each that it asked to stop. */
    public void runServices() throws ClassNotFoundException {
        ShadowApplication system = shadowOf(app);
        for (Intent intent = system.getNextStartedService(); intent != null; intent = system.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FISCAL_CORE.getClassName())) continue; // a bind, recorded among the starts
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        for (Intent intent = system.getNextStoppedService(); intent != null; intent = system.getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        idle();
    }

    @Test
    public void serve() throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView logs = activity.findViewById(R.id.LogsArea);
        Switch serverSwitch = activity.findViewById(R.id.switch1);
        serverSwitch.performClick();
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            runServices();
            printed = print(logs, printed);
            Thread.sleep(100);
        }
        serverSwitch.performClick();
        runServices();
        print(logs, printed);
    }

    private static int print(TextView logs, int printed) {
        String text = logs.getText().toString();
        System.out.print(text.substring(printed));
        return text.length();
    }
}
