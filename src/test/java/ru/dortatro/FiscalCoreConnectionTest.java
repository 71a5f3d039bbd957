/*
 * Checks that the app binds to the fiscal core when it starts, and binds again after the
 * connection is lost. The test tells the first bound ServiceConnection that the core disconnected.
 * MSPOSconnect.iFiscalCore must then be null at once, and the log must show the loss, the new
 * attempt and a final success, in that order.
 */
package ru.dortatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.dortatro.msposWebServer.MainActivity;
import ru.dortatro.msposWebServer.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FiscalCoreConnectionTest {
    private final AppHost host = new AppHost();

    @Test
    public void connectsToTheFiscalCoreAndConnectsAgainWhenTheConnectionIsLost() throws Exception {
        MSPOSconnect app = host.start();
        TextView logs = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.LogsArea);
        waitForFiscalCore();
        assertTrue(MSPOSconnect.iFiscalCore.IsReady());
        assertTrue(logs.getText().toString().contains("Успешное подключение к фискальному ядру MSPOS"));

        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(AppHost.FISCAL_CORE);
        assertNull(MSPOSconnect.iFiscalCore);
        waitForFiscalCore();

        String log = logs.getText().toString();
        assertTrue(log.contains("Потеряно соединение с фискальным ядром MSPOS\nПодключаемся к фискальному ядру MSPOS\n"));
        assertTrue(log.endsWith("Успешное подключение к фискальному ядру MSPOS\n"));
    }

    private void waitForFiscalCore() throws InterruptedException {
        // Runs up to 50 rounds of 100 ms, about 5 s in all. Each idle delivers what waits on the
        // main looper, such as the service connection that sets iFiscalCore.
        for (int i = 0; i < 50 && MSPOSconnect.iFiscalCore == null; i++) {
            Thread.sleep(100);
            host.idle();
        }
        assertNotNull(MSPOSconnect.iFiscalCore);
    }
}
