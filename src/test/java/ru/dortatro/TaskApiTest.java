/*
 * Drives the task API end to end. Before each test the switch is turned on, and the host runs the
 * started service until the server logs that it accepts requests and the fiscal core is bound.
 * After each test the switch is turned off again. Tasks are posted as JSON to /requests, and their
 * answers are polled with GET /requests/<uuid> until they stop waiting. The tests cover the
 * switch, a task of many commands, tasks that fail, tasks running side by side with a core that
 * answers late or blocks, and unknown tasks and paths.
 */
package ru.dortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Switch;
import android.widget.TextView;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.dortatro.msposWebServer.MainActivity;
import ru.dortatro.msposWebServer.R;

/** The task API over real HTTP on the loopback, through the switch, the service, the server and MSPOSWork. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TaskApiTest {
    private static final String SERVER = "http://127.0.0.1:19289";

    private final AppHost host = new AppHost();
    private MSPOSconnect app;
    private Switch serverSwitch;
    private TextView logs;

    @Before
    public void switchTheServerOn() throws Exception {
        app = host.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        logs = activity.findViewById(R.id.LogsArea);
        serverSwitch = activity.findViewById(R.id.switch1);
        serverSwitch.performClick();
        // Each round runs the services the switch asked to start, then waits 100 ms. It gives up
        // after about 5 s, or stops once both the server and the fiscal core are up.
        for (int i = 0; i < 50 && !(logged("принимает запросы") && MSPOSconnect.iFiscalCore != null); i++) {
            host.runServices();
            Thread.sleep(100);
        }
        assertTrue(logged("Веб-сервер принимает запросы на 0.0.0.0:19289"));
    }

    @After
    public void switchTheServerOff() throws Exception {
        // The first test already turns the switch off, and clicking again would turn it back on.
        if (serverSwitch.isChecked()) {
            serverSwitch.performClick();
            host.runServices();
        }
    }

    @Test
    public void theSwitchStartsAndStopsTheServerAndIsSaved() throws Exception {
        assertTrue(logged("Демо веб-сервер MSPOS - к запуску, порт 19289"));
        // A notification with id 9000 is posted once the switch is on.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9000));
        assertTrue(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("serviceEnabledSwitch", false));
        // Opening and closing a socket proves the port accepts connections. After the switch is
        // off, the same attempt must fail with ConnectException.
        new Socket("127.0.0.1", 19289).close();

        serverSwitch.performClick();
        host.runServices();

        assertTrue(logged("Демо веб-сервер MSPOS - к остановке"));
        assertFalse(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("serviceEnabledSwitch", true));
        try {
            new Socket("127.0.0.1", 19289).close();
            throw new AssertionError("the port is still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aTaskRunsEachCommandOnTheFiscalCoreAndIsReadBack() throws Exception {
        String posted = http("POST", "/requests", "{\"uuid\":\"t1\",\"request\":["
                + "[\"GetKktVersion\"],"
                + "[\"SetOfdHost\",\"ofd.test\"],[\"GetOfdHost\"],[\"SetOfdPort\",7777],[\"GetOfdPort\"],"
                + "[\"OpenDay\",\"Иванов\"],[\"GetDayState\"],"
                + "[\"OpenRec\",0],[\"PrintRecItem\",\"Хлеб\",\"1\",\"50.00\",\"0\"],[\"PrintLine\",0,\"Спасибо\"],"
                + "[\"GetFiscalMemoryFiscalized\"],"
                + "[\"SendMarkupCodeFnCheck\",\"ABC\",0,0,0],"
                + "[\"SendMarkupCodeOismCheck\",1,2,\"2026-12-17\",\"m\",\"c\",\"r\"],[\"GetMarkupCodeOismResult\"],"
                + "[\"FNGetLastFDNum\"],[\"OFDGetQueuedMessagesCount\"]]}");
        // Posting answers at once with the task's uuid, while the commands run in the background.
        assertEquals("t1", new JSONObject(posted).getString("uuid"));

        JSONObject answer = answer("t1");
        assertEquals("ready", answer.getString("status"));
        assertEquals(0, answer.getJSONObject("error").getInt("code"));
        // There is one result per command, in order, 16 in all. Setters and actions give "ok", and
        // getters give what was set, such as 7777. GetDayState gives 1 after OpenDay. "414243" is
        // the hex of the bytes of "ABC" that SendMarkupCodeFnCheck returns.
        assertEquals("[\"\",\"ok\",\"ofd.test\",\"ok\",7777,\"ok\",1,\"ok\",\"ok\",\"ok\",false,\"414243\",\"ok\","
                + "[1,2,\"2026-12-17\",\"m\",\"c\",\"r\",\"\",\"\"],0,0]", answer.getJSONArray("result").toString());
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor")); // each read closes its cursor
    }

    @Test
    public void tasksThatCannotRunAreAnsweredWithTheirError() throws Exception {
        // A body that is not JSON still gets status 200, with an empty body and a log line.
        assertEquals("", http("POST", "/requests", "{\"uuid\":"));
        assertTrue(logged("Не смогли разобрать JSON"));

        http("POST", "/requests", "{\"uuid\":\"twice\",\"request\":[[\"GetDayState\"]]}");
        // A second task with a uuid already in use is refused, and the first task's answer stays.
        // Its [0] is GetDayState with no shift open.
        assertEquals("", http("POST", "/requests", "{\"uuid\":\"twice\",\"request\":[[\"GetKktVersion\"]]}"));
        assertTrue(logged("Невозможно добавить задание"));
        assertEquals("[0]", answer("twice").getJSONArray("result").toString());

        assertEquals("", http("POST", "/requests", "{\"uuid\":\"no-request\",\"request\":\"GetDayState\"}"));
        assertError(998, "Поле request в запросе должно быть массивом", answer("no-request"));

        // The second OpenDay fails, so the error names command 1, counting from zero, and carries
        // the core's own message.
        http("POST", "/requests", "{\"uuid\":\"refused\",\"request\":[[\"OpenDay\",\"Иванов\"],[\"OpenDay\",\"Иванов\"]]}");
        assertError(996, "Ошибка задания №1: Смена уже открыта", answer("refused"));

        http("POST", "/requests", "{\"uuid\":\"unknown\",\"request\":[[\"Unknown\"]]}");
        // An unknown command is not a task error: its result slot holds a message instead.
        assertEquals("[\"Команда не распознана: Unknown\"]", answer("unknown").getJSONArray("result").toString());

        // With no core bound, the task ends in error 995.
        MSPOSconnect.iFiscalCore = null;
        http("POST", "/requests", "{\"uuid\":\"no-core\",\"request\":[[\"GetDayState\"]]}");
        assertError(995, "Не удалось инициализировать фискальное ядро IFiscalCore", answer("no-core"));
    }

    @Test
    public void eachTaskWaitsForAndKeepsItsOwnAnswersFromTheFiscalCore() throws Exception {
        // The proxy forwards every call to the bound core except two, so the results still come
        // from it.
        IFiscalCore core = MSPOSconnect.iFiscalCore;
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch refused = new CountDownLatch(1), read = new CountDownLatch(1);
        MSPOSconnect.iFiscalCore = (IFiscalCore) Proxy.newProxyInstance(IFiscalCore.class.getClassLoader(),
                new Class<?>[] {IFiscalCore.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "GetMarkupCodeOismResult": // the check's result comes from the core's own thread, later
                            // Calls the real core 3500 ms later on another thread. The task must
                            // wait for this callback, and answer() polls for about 5 s.
                            later.schedule(() -> method.invoke(core, args), 3500, TimeUnit.MILLISECONDS);
                            return null;
                        case "CloseDay": // the core refuses, then holds on while another task runs
                            method.invoke(core, args);
                            refused.countDown();
                            // Blocks the refused task's thread for up to 10 s, until "other" has
                            // been read.
                            read.await(10, TimeUnit.SECONDS);
                            return null;
                    }
                    return method.invoke(core, args);
                });

        http("POST", "/requests", "{\"uuid\":\"check\",\"request\":[[\"SendMarkupCodeOismCheck\",1,2,\"d\",\"m\",\"c\",\"r\"],[\"GetMarkupCodeOismResult\"]]}");
        assertEquals("[\"ok\",[1,2,\"d\",\"m\",\"c\",\"r\",\"\",\"\"]]", answer("check").getJSONArray("result").toString());

        http("POST", "/requests", "{\"uuid\":\"refused\",\"request\":[[\"CloseDay\",\"Иванов\"]]}");
        // Waits until CloseDay has been refused, so "other" is posted while "refused" is still
        // blocked inside the core.
        refused.await(10, TimeUnit.SECONDS);
        http("POST", "/requests", "{\"uuid\":\"other\",\"request\":[[\"GetDayState\"]]}");
        // The blocked task neither holds back "other" nor passes its error to it.
        assertEquals("ready", answer("other").getString("status"));
        read.countDown();
        // Only after the release does "refused" finish, and it keeps its own error for command 0.
        assertError(996, "Ошибка задания №0: Смена не открыта", answer("refused"));
        later.shutdown();
    }

    @Test
    public void unknownTasksAndPathsAreNotFound() throws Exception {
        // An unknown uuid is answered with status 200 and an empty body.
        assertEquals("", http("GET", "/requests/nothing", null));
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor")); // each read closes its cursor
        // Paths outside /requests reach the server's 404 branch.
        assertEquals(404, ((HttpURLConnection) new URL(SERVER + "/other").openConnection()).getResponseCode());
    }

    private boolean logged(String text) {
        // Broadcasts reach the log view only when the main looper is idled.
        host.idle();
        return logs.getText().toString().contains(text);
    }

    private static String http(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Every call through here must get status 200, so a 404 fails the test at this point.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The task's stored answer, once its background run is over. */
    private static JSONObject answer(String uuid) throws Exception {
        for (int i = 0; i < 50; i++) {
            // The first entry of the results array is read, and "wait" means the task is still
            // running.
            JSONObject answer = new JSONObject(http("GET", "/requests/" + uuid, null)).getJSONArray("results").getJSONObject(0);
            if (!answer.getString("status").equals("wait")) return answer;
            Thread.sleep(100);
        }
        throw new AssertionError("the task " + uuid + " still waits");
    }

    private static void assertError(int code, String description, JSONObject answer) throws Exception {
        assertEquals("error", answer.getString("status"));
        assertEquals(code, answer.getJSONObject("error").getInt("code"));
        assertEquals(description, answer.getJSONObject("error").getString("description"));
    }
}
