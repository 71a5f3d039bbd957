/*
 * Runs an Android application object that binds to an external fiscal-core service over AIDL and
 * offers that service through a queue of JSON jobs stored in SQLite. initFiscalCore runs a
 * background loop that calls bindService every ten seconds until the ServiceConnection stores the
 * IFiscalCore proxy in a static field; a disconnect clears that field and starts the loop again.
 * MSPOSWork takes a POST job, records its uuid with a wait status, and gives the command list to a
 * new thread. That thread calls the proxy once per command and then overwrites the row with a
 * ready or an error document, and a later non-POST call reads the row back by uuid. Progress and
 * failures go out as local broadcasts, and the static context and DBHelper set in onCreate must
 * exist before any static method here is used.
 */
package ru.dortatro;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.multisoft.drivers.fiscalcore.IFiscalCore;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dortatro.msposWebServer.ExceptionCallback;
import ru.dortatro.msposWebServer.OismResultCallback;

/**
 * Holds process-wide state in static fields so that static callers such as MSPOSWork can reach the
 * database and the service proxy without a reference to this object. Those fields are only usable
 * after onCreate has run on this instance. Until then context and dbHelper are null, and both
 * sendBroadcastMessage and the db helpers would fail.
 */
public class MSPOSconnect extends Application {
    //Имена сообщений для локального броадкаста
    public static final String LOGS_MESSAGE = "Default log";
    /**
     * The action is the fully qualified class name with the suffix appended directly, with no dot
     * between them. Receivers must register a filter for exactly this string with
     * LocalBroadcastManager, because these messages never leave the process and a system-wide
     * registerReceiver would not see them.
     */
    public static final String ACTION_LOGS_MESSAGE = MSPOSconnect.class.getName() + "LogsBroadcast";

    /**
     * Set once in onCreate from getApplicationContext. It is null before that, and
     * LocalBroadcastManager.getInstance needs a real context, so any broadcast sent earlier would
     * throw instead of being dropped.
     */
    private static Context context;
    /**
     * One helper shared by every job thread and every request handler. Each db method asks it for
     * a database per call, and SQLiteOpenHelper keeps returning the same open database, so no
     * method here closes it.
     */
    private static DBHelper dbHelper;

    /**
     * Null means "not connected". Only onServiceConnected sets it to a proxy, while onCreate and
     * onServiceDisconnected reset it. Job threads read the field again on every driver call, so a
     * disconnect in the middle of a job turns the next call into a NullPointerException, which the
     * per-command handler reports as a failed command.
     */
    public static IFiscalCore iFiscalCore = null;
    /**
     * Rebuilt on every pass of the connection loop. After the loop ends it holds the intent from
     * the last bindService call that was issued.
     */
    public  Intent intentService = null;

    //Функция для отправки сообщения броадкастом
    private static void sendBroadcastMessage(String s) {

        // Empty strings are skipped instead of being broadcast. A null argument would throw from
        // isEmpty, so every caller passes a literal or a string built by concatenation.
        if (!s.isEmpty())
        {
            // A new Intent is built for each message, so concurrent job threads never share or
            // overwrite each other's extras.
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, s);
            // LocalBroadcastManager.sendBroadcast only queues the intent and returns at once, and
            // receivers run later on the main thread. That is why the worker threads in this class
            // can log through it without posting to the UI thread themselves.
            LocalBroadcastManager.getInstance(MSPOSconnect.getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        // The superclass call comes first, as Application.onCreate requires, before any state of
        // this class is set up.
        super.onCreate();
        // The application context is stored rather than this, so the static reference stays valid
        // for the whole process and is the context LocalBroadcastManager and the database helper
        // expect.
        MSPOSconnect.context = getApplicationContext();
        // The helper is created before the connection loop starts, so a request arriving while the
        // core is still unbound can already be written to and read from the queue.
        // SQLiteOpenHelper opens or creates the file lazily on the first getWritableDatabase or
        // getReadableDatabase call, not here.
        dbHelper = new DBHelper(this);
        // Forcing null here guarantees that the loop condition in initFiscalCore holds and that at
        // least one bind attempt is made.
        iFiscalCore = null;
        // Returns at once because the binding work runs on its own thread, so application start-up
        // does not wait for the fiscal-core service.
        initFiscalCore();
    }

    /**
     * Each call starts a separate loop thread. It is called from onCreate and again from
     * onServiceDisconnected, and every loop stops on its next check once any successful connection
     * has set iFiscalCore.
     */
    public void initFiscalCore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Пытаемся устанавливать соединение с AIDL-интерфесом.
                //Если приложение с сервисом еще не установлено в устройстве, то не получится
                //инициализировать AIDL сервис и установить с ним соединение.
                int i = 0;
                // The exit depends entirely on onServiceConnected, which Android runs on the main
                // thread. Until that callback fires, this thread keeps re-issuing bindService with
                // a ten-second pause between attempts.
                while(iFiscalCore == null)
                {
                    sendBroadcastMessage("Подключаемся к фискальному ядру MSPOS");
                    // A fresh Intent is built on every pass instead of reusing the field's
                    // previous value, so the extras added below are not stacked onto an older
                    // bundle.
                    intentService = new Intent();
                    intentService.setAction("com.multisoft.drivers.fiscalcore.IFiscalCore");
                    // setPackage makes the intent explicit, which bindService requires on current
                    // Android versions. The ComponentName set right after this also names the
                    // target service class directly.
                    intentService.setPackage("com.multisoft.drivers.fiscalcore");
                    ComponentName comp = new ComponentName("com.multisoft.drivers.fiscalcore", "com.multisoft.fiscalcore");
                    intentService.setComponent(comp);
                    // These two string extras ride on the binding intent and are delivered to the
                    // service along with it. Nothing in this class reads them back.
                    Bundle b = new Bundle();
                    b.putString("lang","Ru-ru");
                    b.putString("env","");
                    intentService.putExtras(b);
                    // BIND_AUTO_CREATE asks Android to start the service if it is not already
                    // running. The boolean that bindService returns is ignored, so the only sign
                    // of success is the onServiceConnected callback setting the field.
                    bindService(intentService, serviceConnection, BIND_AUTO_CREATE);
                    //Раз в 10 секунд пишем в лог сообщение
                    if(i>5) sendBroadcastMessage("Вероятно приложение MSPOS Expert не установлено, слишком много неуспешных попыток подключения");
                    // i is checked before it is incremented, so the too-many-attempts warning
                    // first goes out on the seventh pass (i == 6), about sixty seconds after the
                    // first attempt. It is then sent again on every later pass until a connection
                    // succeeds.
                    i++;
                    try {
                        // Ten seconds between bind attempts. An interruption is swallowed, so the
                        // loop simply continues with the next attempt instead of ending.
                        Thread.sleep(10000);
                    } catch (Exception e){}
                }
            }
        }).start();
    }

    /**
     * Static access to the stored application context. It returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return MSPOSconnect.context;
    }

    /**
     * Both callbacks run on the main thread. The same final instance is passed to bindService and
     * to unbindService, and Android matches a binding by this object, so replacing it would make
     * unbinding fail.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // The proxy is cleared first so that new jobs take the "core not initialised" path,
            // and running jobs fail on their next call instead of talking to a dead binder.
            iFiscalCore =  null;
            // Drops the old binding before the connection loop starts binding again, so the fresh
            // attempts are not added on top of the stale connection.
            Uninitialize();
            // The disconnect is reported to listeners before the retry loop sends its own
            // "connecting" messages, so the log shows the events in their real order.
            sendBroadcastMessage("Потеряно соединение с фискальным ядром MSPOS");
            // Starts a new connection loop thread. The thread that made the original connection
            // has already ended, because its loop saw a non-null proxy.
            initFiscalCore();
        }
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // asInterface wraps the remote binder in a generated proxy, or returns the local
            // object when the service lives in the same process. Once this line runs, every
            // waiting loop thread and every new job sees a connected core.
            iFiscalCore = IFiscalCore.Stub.asInterface(boundService);
            // This message is sent only after the field is set, so a listener that reacts to it
            // can already submit jobs that will find the proxy.
            sendBroadcastMessage("Успешное подключение к фискальному ядру MSPOS");
        }
    };

    /**
     * Unbinds the shared connection. Android throws IllegalArgumentException if that connection is
     * not currently bound, so this call relies on a bindService having been made with the same
     * ServiceConnection.
     */
    public void Uninitialize()
    {
        // After unbinding, no further callbacks arrive on serviceConnection until bindService is
        // called again.
        unbindService(serviceConnection);
    }

    /**
     * Sixteen uppercase hex digits, indexed 0 to 15 by the value of a four-bit nibble.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns a byte array into an uppercase hex string with two characters per byte and no
     * separators. For example, {0x0A, (byte) 0xFF} becomes "0AFF". A null array throws, and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        // The output length is exactly twice the input length, so each byte j fills positions 2j
        // and 2j + 1.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes Java's sign extension. For example, byte -1 would be int -1
            // without it, but becomes 255 with it, and that value then maps to "FF".
            int v = bytes[j] & 0xFF;
            // The unsigned shift takes the high nibble. For example, 0xAB is 171, and 171 >>> 4 is
            // 10, which gives 'A'.
            hexChars[j * 2] = hexArray[v >>> 4];
            // The mask keeps the low nibble. For example, 171 & 0x0F is 11, which gives 'B', so
            // 0xAB becomes "AB".
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Routes a request by its HTTP-style method and path part and always returns a string body. A
     * POST to "requests" queues a job and returns {"uuid": ...}. Any other method on "requests"
     * returns the stored row for the uuid passed in data. Every other combination, and every
     * rejected POST, returns "". Both strings are compared case-sensitively, and a null method or
     * part would throw.
     */
    public static String MSPOSWork(String method, String part, String data) {
        // The match is exact, so "post" or "Post" falls through to the read branch.
        if(method.equals("POST")) {
            if(part.equals("requests")) {

                // jobj and uuid are declared outside the try so that the later steps, and the job
                // thread that captures uuid, can use the values parsed here.
                JSONObject jobj;
                String uuid;
                try {
                    // A body that is not a JSON object ends the request with "" and a broadcast.
                    // No row is written, so the client has no uuid to poll.
                    jobj = new JSONObject(data);
                    // uuid must be present. org.json's getString also turns a number into its
                    // text, so {"uuid": 12} is accepted as "12". A missing key lands in the catch
                    // below.
                    uuid = jobj.getString("uuid");
                } catch (Exception e) {
                    sendBroadcastMessage("Не смогли разобрать JSON. " + e.getMessage());
                    return "";
                }

                //Записываем UUID в базу. Необходимо проверить на возвращаемое значение, если запись уже есть, то просто не добавлять.
                if(-1 == dbInsert(uuid, "{\"results\":[{\"error\":{\"code\": 0,\"description\":\"NoErrors\"},\"status\":\"wait\"}]}"))
                {
                    // The row is inserted with a wait status before the command list is validated,
                    // so even a malformed job leaves a row the client can poll. Because the uuid
                    // column is unique, a repeated uuid makes dbInsert return -1. The request is
                    // then refused with "", and the earlier job's row is left untouched.
                    sendBroadcastMessage("Невозможно добавить задание. Скорее всего задание с указанным UUID уже было добавлено.");
                    return "";
                }

                // Declared before the try so the job thread below can capture it once it has been
                // validated.
                JSONArray request;
                try {
                    // optJSONArray returns null both when the key is missing and when its value is
                    // not an array. For example, "request": "X" and an absent key both reach this
                    // branch and store error 998 over the wait row.
                    if(jobj.optJSONArray("request") == null)
                    {
                        sendBroadcastMessage("Ошибка. Отсутствует поле request в запросе.");
                        //Записываем ошибку обратно в базу
                        dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":998,\"description\":\"Поле request в запросе должно быть массивом\"},\"status\":\"error\"}]}");
                        //Больше сеням здесь делать нечего
                        return "";
                    }
                    // When this line is reached, the opt check above has already confirmed that
                    // the value is an array.
                    request = jobj.getJSONArray("request");
                } catch (Exception e) {
                    // If reading the array throws, the row is overwritten with error 997 instead,
                    // and the request again returns "".
                    sendBroadcastMessage("Ошибка. Отсутствует поле request в запросе.");
                    //Записываем ошибку обратно в базу
                    dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":997,\"description\":\"Отсутствует поле request в запросе\"},\"status\":\"error\"}]}");
                    //Больше сеням здесь делать нечего
                    return "";
                }

                    // Each accepted job gets its own thread, and this method returns the uuid
                    // before any command has run. The client therefore has to poll with a non-POST
                    // request until the status leaves wait. Several jobs can run against the same
                    // proxy at the same time.
                    new Thread(new Runnable() {
                        //У каждого задания свои колбэки: задания идут в своих потоках одновременно
                        final ExceptionCallback _callback = new ExceptionCallback();
                        // These field initialisers run once per job, so the commands inside one
                        // job share these callback objects in sequence, while other jobs have
                        // their own. _oismresult is only passed to the driver by the
                        // GetMarkupCodeOismResult command.
                        final OismResultCallback _oismresult = new OismResultCallback();

                        @Override
                        public void run() {
                            // Set when a failure record has already been written to the row. The
                            // final success write is then skipped, so the error is not overwritten
                            // by a ready status.
                            boolean errors = false;
                            // Collects one entry per processed command, in the order the commands
                            // appear in the request. It only reaches the database if every command
                            // got through without an exception.
                            JSONArray jresult = new JSONArray();
                            try {
                                // Checked once when the job starts. If the core is not bound yet,
                                // the whole job is answered with error 995 and no command is
                                // attempted.
                                if(iFiscalCore == null)
                                {
                                    // The client sees the same condition in the stored row,
                                    // because error 995 is written to the database right after
                                    // this broadcast.
                                    sendBroadcastMessage("Не удалось инициализировать фискальное ядро IFiscalCore");
                                    //Ошибка. Нечего сразу выходим.
                                    dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":995,\"description\":\"Не удалось инициализировать фискальное ядро IFiscalCore\"},\"status\":\"error\"}]}");
                                    errors = true;
                                }
                                else
                                {
                                    // Polls IsReady every 500 ms with no time limit, and the row
                                    // keeps its wait status while it waits. A RemoteException or
                                    // an interruption here skips the per-command handling and
                                    // reaches the outer catch, which stores error 994.
                                    while(!iFiscalCore.IsReady())
                                    {
                                        //Драйвер еще не проинициализировался.
                                        //Подождем...
                                        Thread.sleep(500);
                                    }

                                    // Commands run strictly one after another in array order. i is
                                    // zero-based and appears in the failure text, so the first
                                    // command is reported as number 0.
                                    for (int i = 0; i < request.length(); i++) {
                                        try {
                                            // Each command must itself be a JSON array. A bare
                                            // string such as "GetDayState" instead of
                                            // ["GetDayState"] throws here and fails the job at
                                            // that index.
                                            JSONArray element = request.getJSONArray(i);
                                    // Index 0 holds the command name, and the switch matches it
                                    // exactly and case-sensitively. Indexes 1 and up are the
                                    // positional arguments passed to the driver call.
                                    switch (element.getString(0)) {
                                    // Typical read command: call the driver with the job's
                                    // callback, call _callback.Complete(), then put the returned
                                    // value into the result array. For example, an int return
                                    // becomes a JSON number in the result.
                                    case "GetKktFfdVersion":
                                        // The local catch in every case only rethrows the
                                        // exception unchanged, so any failure, from a JSON getter
                                        // or from the driver, ends in the per-command handler at
                                        // the end of the loop.
                                        try {
                                        int r = iFiscalCore.GetKktFfdVersion(_callback);
                                        // Complete runs only after the driver call returns
                                        // normally. If Complete throws, that too counts as a
                                        // failed command and stops the job.
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetKktVersion":
                                        try {
                                        // A String return is put as is, so it appears as a JSON
                                        // string in the result array.
                                        String r = iFiscalCore.GetKktVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetCurrentFfdVersion":
                                        try {
                                        int r = iFiscalCore.GetCurrentFfdVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    // Write commands that return nothing put the literal "ok", so
                                    // every command still fills exactly one slot of the result
                                    // array.
                                    case "ClearAllMarkupCodeCheckResult":
                                        try {
                                        iFiscalCore.ClearAllMarkupCodeCheckResult(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SaveMarkupCodeCheckResult":
                                        try {
                                        // The argument comes from index 1 through getBoolean,
                                        // which also accepts the strings "true" and "false" but
                                        // throws on anything else, such as 1.
                                        int r = iFiscalCore.SaveMarkupCodeCheckResult(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SendMarkupCodeFnCheck":
                                        try {
                                        // Argument layout: index 1 is a string, and indexes 2, 3
                                        // and 4 are ints. The element therefore needs at least
                                        // five entries, or getInt throws and the job fails at this
                                        // command's index.
                                        byte[] r = iFiscalCore.SendMarkupCodeFnCheck(element.getString(1),element.getInt(2),element.getInt(3),element.getInt(4),_callback);
                                        _callback.Complete();
                                        // The returned byte array is sent as hex text. For
                                        // example, bytes {0x01, 0xA0} become "01A0". A null array
                                        // would throw inside bytesToHex and fail the command.
                                        jresult.put(bytesToHex(r));
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SendMarkupCodeOismCheck":
                                        try {
                                        // Argument layout: indexes 1 and 2 are ints, and indexes 3
                                        // to 6 are strings. org.json's getString turns numbers
                                        // into text, so a number at indexes 3 to 6 is also
                                        // accepted.
                                        iFiscalCore.SendMarkupCodeOismCheck(element.getInt(1),element.getInt(2),element.getString(3),element.getString(4),element.getString(5),element.getString(6),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetMarkupCodeOismResult":
                                        try {
                                        // This is the only command that passes the second
                                        // callback. The driver is given both objects, and the
                                        // result is read back from _oismresult afterwards.
                                        iFiscalCore.GetMarkupCodeOismResult(_callback,_oismresult);
                                        _callback.Complete();
                                        // Result() is read only after Complete has returned, and
                                        // whatever it returns fills this command's slot in the
                                        // result array.
                                        jresult.put(_oismresult.Result());
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetKeyServerPort":
                                        try {
                                        int r = iFiscalCore.GetKeyServerPort(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetKeyServerPort":
                                        try {
                                        iFiscalCore.SetKeyServerPort(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetKeyServerHost":
                                        try {
                                        String r = iFiscalCore.GetKeyServerHost(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetKeyServerHost":
                                        try {
                                        iFiscalCore.SetKeyServerHost(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOismPort":
                                        try {
                                        int r = iFiscalCore.GetOismPort(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOismPort":
                                        try {
                                        iFiscalCore.SetOismPort(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOismHost":
                                        try {
                                        String r = iFiscalCore.GetOismHost(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOismHost":
                                        try {
                                        iFiscalCore.SetOismHost(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CorrectRegistration1_2":
                                        try {
                                        // Thirteen entries are needed: index 1 int; indexes 2, 3
                                        // and 4 strings; indexes 5 and 6 ints; indexes 7 to 12
                                        // booleans. getInt accepts a numeric string such as "3",
                                        // but getBoolean refuses 0 or 1.
                                        iFiscalCore.CorrectRegistration1_2(element.getInt(1),element.getString(2),element.getString(3),element.getString(4),element.getInt(5),element.getInt(6),element.getBoolean(7),element.getBoolean(8),element.getBoolean(9),element.getBoolean(10),element.getBoolean(11),element.getBoolean(12),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "Register1_2":
                                        try {
                                        // Twelve entries are needed: indexes 1 to 3 strings,
                                        // indexes 4 and 5 ints, and indexes 6 to 11 booleans.
                                        iFiscalCore.Register1_2(element.getString(1),element.getString(2),element.getString(3),element.getInt(4),element.getInt(5),element.getBoolean(6),element.getBoolean(7),element.getBoolean(8),element.getBoolean(9),element.getBoolean(10),element.getBoolean(11),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CloseDayWithDateTime":
                                        try {
                                        // Two string arguments, at indexes 1 and 2, are passed in
                                        // that order.
                                        iFiscalCore.CloseDayWithDateTime(element.getString(1),element.getString(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CloseFiscalModeWithDateTime":
                                        try {
                                        iFiscalCore.CloseFiscalModeWithDateTime(element.getString(1),element.getString(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetFnFfdVersion":
                                        try {
                                        int r = iFiscalCore.FNGetFnFfdVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetUserName":
                                        try {
                                        String r = iFiscalCore.GetUserName(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetBroadcastMode":
                                        try {
                                        boolean r = iFiscalCore.GetBroadcastMode(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetBroadcastMode":
                                        try {
                                        iFiscalCore.SetBroadcastMode(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "AddCorrectionRecItem1_1":
                                        try {
                                        iFiscalCore.AddCorrectionRecItem1_1(element.getInt(1),element.getString(2),element.getString(3),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CorrectRegistration1_1":
                                        try {
                                        // Same shape as the call without a suffix: index 1 int,
                                        // indexes 2 to 4 strings, indexes 5 and 6 ints, indexes 7
                                        // and 8 booleans, and index 9 int.
                                        iFiscalCore.CorrectRegistration1_1(element.getInt(1),element.getString(2),element.getString(3),element.getString(4),element.getInt(5),element.getInt(6),element.getBoolean(7),element.getBoolean(8),element.getInt(9),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "Register1_1":
                                        try {
                                        // Index 1 to 3 strings, indexes 4 and 5 ints, indexes 6
                                        // and 7 booleans, and index 8 int, so the element needs
                                        // nine entries.
                                        iFiscalCore.Register1_1(element.getString(1),element.getString(2),element.getString(3),element.getInt(4),element.getInt(5),element.getBoolean(6),element.getBoolean(7),element.getInt(8),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetLastQRCodeValue":
                                        try {
                                        String r = iFiscalCore.GetLastQRCodeValue(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintRecCopy":
                                        try {
                                        boolean r = iFiscalCore.PrintRecCopy(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetCompactMode":
                                        try {
                                        int r = iFiscalCore.GetCompactMode(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetCompactMode":
                                        try {
                                        iFiscalCore.SetCompactMode(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetFLC":
                                        try {
                                        // This call takes no callback, so Complete is not called.
                                        // The returned boolean goes straight into the result
                                        // array.
                                        boolean r = iFiscalCore.GetFLC();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetFLC":
                                        try {
                                        // Also callback-free: the boolean at index 1 is passed on,
                                        // and success is reported as "ok".
                                        iFiscalCore.SetFLC(element.getBoolean(1));
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRegistrationParameter":
                                        try {
                                        String r = iFiscalCore.GetRegistrationParameter(element.getInt(1),element.getInt(2),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetGrandTotalsSalesGross":
                                        try {
                                        String r = iFiscalCore.GetGrandTotalsSalesGross(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetPaperWidth":
                                        try {
                                        iFiscalCore.SetPaperWidth(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OpenDrawer":
                                        try {
                                        iFiscalCore.OpenDrawer(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetFiscalMemoryFiscalized":
                                        try {
                                        boolean r = iFiscalCore.GetFiscalMemoryFiscalized(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintRecTotalRound":
                                        try {
                                        iFiscalCore.PrintRecTotalRound(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "ContinueDateTime":
                                        try {
                                        // Takes neither arguments nor a callback, so any extra
                                        // entries in the element are ignored.
                                        iFiscalCore.ContinueDateTime();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FreezeDateTime":
                                        try {
                                        // Single string argument at index 1, passed to the driver
                                        // together with the callback.
                                        iFiscalCore.FreezeDateTime(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTagPrintForm":
                                        try {
                                        iFiscalCore.SetTagPrintForm(element.getInt(1),element.getInt(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintLineAligned":
                                        try {
                                        iFiscalCore.PrintLineAligned(element.getString(1),element.getString(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetFont":
                                        try {
                                        iFiscalCore.SetFont(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetAgentTag":
                                        try {
                                        int r = iFiscalCore.GetAgentTag(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetAgentTagUsing":
                                        try {
                                        iFiscalCore.SetAgentTagUsing(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "LoggerControl":
                                        try {
                                        iFiscalCore.LoggerControl(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetDocJSON":
                                        try {
                                        // The FDI getters in this group take no callback. The
                                        // string they return goes straight into the results,
                                        // without a Complete call.
                                        String r = iFiscalCore.FDI_GetDocJSON();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetDate":
                                        try {
                                        String r = iFiscalCore.FDI_GetDate();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetFiscalSign":
                                        try {
                                        String r = iFiscalCore.FDI_GetFiscalSign();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNResetDebug":
                                        try {
                                        iFiscalCore.FNResetDebug(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRecPayTotal":
                                        try {
                                        String r = iFiscalCore.GetRecPayTotal(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayPayTotalByDocType":
                                        try {
                                        String r = iFiscalCore.GetDayPayTotalByDocType(element.getInt(1),element.getInt(2),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegFDByNum":
                                        try {
                                        int r = iFiscalCore.FNGetRegFDByNum(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTagAttribute":
                                        try {
                                        iFiscalCore.SetTagAttribute(element.getInt(1),element.getString(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "Feed":
                                        try {
                                        iFiscalCore.Feed(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintBarCode":
                                        try {
                                        iFiscalCore.PrintBarCode(element.getInt(1),element.getInt(2),element.getString(3),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetPayTotal":
                                        try {
                                        String r = iFiscalCore.GetPayTotal(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetOpModeByNum":
                                        try {
                                        int r = iFiscalCore.FNGetOpModeByNum(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegTaxSystemByNum":
                                        try {
                                        int r = iFiscalCore.FNGetRegTaxSystemByNum(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "ForcePrintForm":
                                        try {
                                        iFiscalCore.ForcePrintForm(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetKKTRegisteredName":
                                        try {
                                        String r = iFiscalCore.GetKKTRegisteredName();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetLastFiscalSign":
                                        try {
                                        // A long return becomes a JSON number. JSONArray keeps it
                                        // as a long, so large values are not truncated to int.
                                        long r = iFiscalCore.FNGetLastFiscalSign(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetLastFDNum":
                                        try {
                                        long r = iFiscalCore.FNGetLastFDNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintQRCode":
                                        try {
                                        iFiscalCore.PrintQRCode(element.getString(1),element.getInt(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetDayCloseAutoPayOut":
                                        try {
                                        iFiscalCore.SetDayCloseAutoPayOut(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetPrePrintHeaderLines":
                                        try {
                                        iFiscalCore.SetPrePrintHeaderLines(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SendClientAddress":
                                        try {
                                        iFiscalCore.SendClientAddress(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetCutType":
                                        try {
                                        iFiscalCore.SetCutType(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetUserName":
                                        try {
                                        iFiscalCore.SetUserName(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetSerial":
                                        try {
                                        iFiscalCore.SetSerial(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetDateTime":
                                        try {
                                        iFiscalCore.SetDateTime(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetContractorTelNum":
                                        try {
                                        iFiscalCore.SetContractorTelNum(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetCommissionAgentTelNum":
                                        try {
                                        iFiscalCore.SetCommissionAgentTelNum(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetPaymentAgentOperation":
                                        try {
                                        iFiscalCore.SetPaymentAgentOperation(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetPaymentAgentTelNum":
                                        try {
                                        iFiscalCore.SetPaymentAgentTelNum(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTransferOperatorAddress":
                                        try {
                                        iFiscalCore.SetTransferOperatorAddress(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTransferOperatorTelNum":
                                        try {
                                        iFiscalCore.SetTransferOperatorTelNum(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTransferOperatorTaxId":
                                        try {
                                        iFiscalCore.SetTransferOperatorTaxId(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTransferOperatorName":
                                        try {
                                        iFiscalCore.SetTransferOperatorName(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetVendingSerial":
                                        try {
                                        iFiscalCore.SetVendingSerial(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetExtendedAutotest":
                                        try {
                                        iFiscalCore.SetExtendedAutotest(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetCashierTaxId":
                                        try {
                                        iFiscalCore.SetCashierTaxId(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetFnsServerAddress":
                                        try {
                                        iFiscalCore.SetFnsServerAddress(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetReceiptCheckURI":
                                        try {
                                        iFiscalCore.SetReceiptCheckURI(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetSenderEmail":
                                        try {
                                        iFiscalCore.SetSenderEmail(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetPhysicalAddress":
                                        try {
                                        iFiscalCore.SetPhysicalAddress(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOrgAddress":
                                        try {
                                        iFiscalCore.SetOrgAddress(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOrgName":
                                        try {
                                        iFiscalCore.SetOrgName(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOfdTaxId":
                                        try {
                                        iFiscalCore.SetOfdTaxId(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOfdName":
                                        try {
                                        iFiscalCore.SetOfdName(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOfdPort":
                                        try {
                                        iFiscalCore.SetOfdPort(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetOfdHost":
                                        try {
                                        iFiscalCore.SetOfdHost(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SaveOptions":
                                        try {
                                        iFiscalCore.SaveOptions(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetContractorTelNum":
                                        try {
                                        String r = iFiscalCore.GetContractorTelNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetCommissionAgentTelNum":
                                        try {
                                        String r = iFiscalCore.GetCommissionAgentTelNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetPaymentAgentOperation":
                                        try {
                                        String r = iFiscalCore.GetPaymentAgentOperation(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetPaymentAgentTelNum":
                                        try {
                                        String r = iFiscalCore.GetPaymentAgentTelNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTransferOperatorAddress":
                                        try {
                                        String r = iFiscalCore.GetTransferOperatorAddress(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTransferOperatorTelNum":
                                        try {
                                        String r = iFiscalCore.GetTransferOperatorTelNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTransferOperatorTaxId":
                                        try {
                                        String r = iFiscalCore.GetTransferOperatorTaxId(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTransferOperatorName":
                                        try {
                                        String r = iFiscalCore.GetTransferOperatorName(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetVendingSerial":
                                        try {
                                        String r = iFiscalCore.GetVendingSerial(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetExtendedAutotest":
                                        try {
                                        boolean r = iFiscalCore.GetExtendedAutotest(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetCashierTaxId":
                                        try {
                                        String r = iFiscalCore.GetCashierTaxId(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetFNSServerAddress":
                                        try {
                                        String r = iFiscalCore.GetFNSServerAddress(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetReceiptCheckURI":
                                        try {
                                        String r = iFiscalCore.GetReceiptCheckURI(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetSenderEmail":
                                        try {
                                        String r = iFiscalCore.GetSenderEmail(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetPhysicalAddress":
                                        try {
                                        String r = iFiscalCore.GetPhysicalAddress(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOrgAddress":
                                        try {
                                        String r = iFiscalCore.GetOrgAddress(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOrgName":
                                        try {
                                        String r = iFiscalCore.GetOrgName(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOfdTaxId":
                                        try {
                                        String r = iFiscalCore.GetOfdTaxId(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOfdName":
                                        try {
                                        String r = iFiscalCore.GetOfdName(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOfdPort":
                                        try {
                                        int r = iFiscalCore.GetOfdPort(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetOfdHost":
                                        try {
                                        String r = iFiscalCore.GetOfdHost(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNPrintDocFromArchive":
                                        try {
                                        iFiscalCore.FNPrintDocFromArchive(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetDataArray":
                                        try {
                                        String r = iFiscalCore.FDI_GetDataArray(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetConfirmFromOFD":
                                        try {
                                        boolean r = iFiscalCore.FDI_GetConfirmFromOFD(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FDI_GetDocType":
                                        try {
                                        int r = iFiscalCore.FDI_GetDocType(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "QueryFiscalDocInfo":
                                        try {
                                        iFiscalCore.QueryFiscalDocInfo(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OfdOut_GetSize":
                                        try {
                                        int r = iFiscalCore.OfdOut_GetSize(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OfdOut_GetFiscalSign":
                                        try {
                                        String r = iFiscalCore.OfdOut_GetFiscalSign(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OfdOut_GetFDNumber":
                                        try {
                                        long r = iFiscalCore.OfdOut_GetFDNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OfdOut_GetTime":
                                        try {
                                        String r = iFiscalCore.OfdOut_GetTime(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "QueryOFDReceiptByNum":
                                        try {
                                        iFiscalCore.QueryOFDReceiptByNum(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNMakeCorrectionRec":
                                        try {
                                        // Twelve entries are needed: index 1 int, indexes 2 to 6
                                        // strings, indexes 7 and 8 ints, and indexes 9 to 11
                                        // strings.
                                        iFiscalCore.FNMakeCorrectionRec(element.getInt(1),element.getString(2),element.getString(3),element.getString(4),element.getString(5),element.getString(6),element.getInt(7),element.getInt(8),element.getString(9),element.getString(10),element.getString(11),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintRecItem":
                                        try {
                                        // Four string arguments, at indexes 1 to 4. Numbers sent
                                        // here arrive at the driver as their text form.
                                        iFiscalCore.PrintRecItem(element.getString(1),element.getString(2),element.getString(3),element.getString(4),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetShowTaxes":
                                        try {
                                        iFiscalCore.SetShowTaxes(element.getBoolean(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetItemTaxes":
                                        try {
                                        iFiscalCore.SetItemTaxes(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintRecTotal":
                                        try {
                                        iFiscalCore.PrintRecTotal(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CheckDrawerCash":
                                        try {
                                        iFiscalCore.CheckDrawerCash(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRecTotal":
                                        try {
                                        String r = iFiscalCore.GetRecTotal(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintLine":
                                        try {
                                        // Argument order is int at index 1, then string at index
                                        // 2. Swapping them makes getInt fail on the text and stops
                                        // the job.
                                        iFiscalCore.PrintLine(element.getInt(1),element.getString(2),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintRecItemPay":
                                        try {
                                        // Index 1 is an int, and indexes 2 and 3 are strings.
                                        iFiscalCore.PrintRecItemPay(element.getInt(1),element.getString(2),element.getString(3),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CloseRec":
                                        try {
                                        // Closes with only the callback. Like the other void
                                        // commands, its slot in the results is "ok".
                                        iFiscalCore.CloseRec(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTaxation":
                                        try {
                                        int r = iFiscalCore.GetTaxation(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SetTaxationUsing":
                                        try {
                                        iFiscalCore.SetTaxationUsing(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRecState":
                                        try {
                                        int r = iFiscalCore.GetRecState(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRecType":
                                        try {
                                        int r = iFiscalCore.GetRecType(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OpenRec":
                                        try {
                                        // The single int argument at index 1 is passed to the
                                        // driver, and the result slot gets "ok".
                                        iFiscalCore.OpenRec(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintCalculationsReport":
                                        try {
                                        iFiscalCore.PrintCalculationsReport(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CloseFiscalMode":
                                        try {
                                        iFiscalCore.CloseFiscalMode(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CorrectRegistration":
                                        try {
                                        // Argument layout matches the 1_1 variant exactly, so a
                                        // client can switch between the two by changing only the
                                        // name at index 0.
                                        iFiscalCore.CorrectRegistration(element.getInt(1),element.getString(2),element.getString(3),element.getString(4),element.getInt(5),element.getInt(6),element.getBoolean(7),element.getBoolean(8),element.getInt(9),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "Register":
                                        try {
                                        // Argument layout matches Register1_1: three strings, two
                                        // ints, two booleans and a final int at index 8.
                                        iFiscalCore.Register(element.getString(1),element.getString(2),element.getString(3),element.getInt(4),element.getInt(5),element.getBoolean(6),element.getBoolean(7),element.getInt(8),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayPayTotal":
                                        try {
                                        String r = iFiscalCore.GetDayPayTotal(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayOpenDateTime":
                                        try {
                                        String r = iFiscalCore.GetDayOpenDateTime(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayPayCount":
                                        try {
                                        int r = iFiscalCore.GetDayPayCount(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayCanceledTotal":
                                        try {
                                        String r = iFiscalCore.GetDayCanceledTotal(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "PrintXReport":
                                        try {
                                        iFiscalCore.PrintXReport(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayLastReceiptNumber":
                                        try {
                                        int r = iFiscalCore.GetDayLastReceiptNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayNumber":
                                        try {
                                        int r = iFiscalCore.GetDayNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetDayState":
                                        try {
                                        int r = iFiscalCore.GetDayState(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OFDGetLastNotSentDocTime":
                                        try {
                                        String r = iFiscalCore.OFDGetLastNotSentDocTime(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OFDGetFirstQueuedDocNumber":
                                        try {
                                        int r = iFiscalCore.OFDGetFirstQueuedDocNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OFDGetMessageStatus":
                                        try {
                                        boolean r = iFiscalCore.OFDGetMessageStatus(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OFDGetQueuedMessagesCount":
                                        try {
                                        int r = iFiscalCore.OFDGetQueuedMessagesCount(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OFDGetConnectionStatus":
                                        try {
                                        int r = iFiscalCore.OFDGetConnectionStatus(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegTimeByNum":
                                        try {
                                        String r = iFiscalCore.FNGetRegTimeByNum(element.getInt(1),_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegTimeFirst":
                                        try {
                                        String r = iFiscalCore.FNGetRegTimeFirst(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegistrationsLeft":
                                        try {
                                        int r = iFiscalCore.FNGetRegistrationsLeft(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetRegistrationsMade":
                                        try {
                                        int r = iFiscalCore.FNGetRegistrationsMade(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetLifetime":
                                        try {
                                        String r = iFiscalCore.FNGetLifetime(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetLastFDNumber":
                                        try {
                                        int r = iFiscalCore.FNGetLastFDNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetFirmwareType":
                                        try {
                                        int r = iFiscalCore.FNGetFirmwareType(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetSoftwareVersion":
                                        try {
                                        String r = iFiscalCore.FNGetSoftwareVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetLastDocDateTime":
                                        try {
                                        String r = iFiscalCore.FNGetLastDocDateTime(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetDocDataStatus":
                                        try {
                                        int r = iFiscalCore.FNGetDocDataStatus(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetCurrentDocType":
                                        try {
                                        int r = iFiscalCore.FNGetCurrentDocType(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetWarningFlags":
                                        try {
                                        int r = iFiscalCore.FNGetWarningFlags(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetState":
                                        try {
                                        int r = iFiscalCore.FNGetState(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "FNGetNumber":
                                        try {
                                        String r = iFiscalCore.FNGetNumber(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetTaxId":
                                        try {
                                        String r = iFiscalCore.GetTaxId(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetAppVersion":
                                        try {
                                        String r = iFiscalCore.GetAppVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetSerial":
                                        try {
                                        String r = iFiscalCore.GetSerial(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetRegNum":
                                        try {
                                        String r = iFiscalCore.GetRegNum(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetLang":
                                        try {
                                        String r = iFiscalCore.GetLang(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetFiscalModuleVersion":
                                        try {
                                        String r = iFiscalCore.GetFiscalModuleVersion(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetAidlVersion":
                                        try {
                                        // Callback-free call returning a string. It answers even
                                        // without a Complete step.
                                        String r = iFiscalCore.GetAidlVersion();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "SelfTest":
                                        try {
                                        iFiscalCore.SelfTest(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "GetUUID":
                                        try {
                                        String r = iFiscalCore.GetUUID(_callback);
                                        _callback.Complete();
                                        jresult.put(r);
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "RecVoid":
                                        try {
                                        // No arguments beyond the name. Extra entries in the
                                        // element are not read.
                                        iFiscalCore.RecVoid(_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "OpenDay":
                                        try {
                                        // The string at index 1 is the only argument. A missing
                                        // index 1 makes getString throw and fails the job.
                                        iFiscalCore.OpenDay(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                    case "CloseDay":
                                        try {
                                        // Same shape as OpenDay: one string at index 1.
                                        iFiscalCore.CloseDay(element.getString(1),_callback);
                                        _callback.Complete();
                                        jresult.put("ok");
                                        } catch (Exception e) {
                                            throw e;
                                        }
                                        break;
                                        // An unknown name does not stop the job and does not set
                                        // errors.
                                        default:
                                            //Для остальных заданий выдаем ошибку
                                            sendBroadcastMessage("Команда не распознана: " + element.getString(0) + "\n");
                                            // The unrecognised name is stored as text in its slot,
                                            // so the result array keeps one entry per command. For
                                            // example, [["GetDayState"],["Foo"]] gives a number
                                            // followed by this message.
                                            jresult.put("Команда не распознана: " + element.getString(0));
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Builds the failure text with the zero-based command index
                                    // and the exception message. For example, a third command
                                    // ["PrintLine","x"] fails in getInt and is reported as number
                                    // 2.
                                    String errorDescription = "Ошибка задания №" + i + ": " + e.getMessage();
                                    sendBroadcastMessage(errorDescription + "\n");
                                    //Записываем ошибку обратно в базу
                                    dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":996,\"description\":" + JSONObject.quote(errorDescription) + "},\"status\":\"error\"}]}");
                                    //И выходим
                                    errors=true;
                                    // Leaves the command loop at the first failure. The results
                                    // already collected in jresult are never stored, because the
                                    // row now holds error 996 and errors stops the success write.
                                    break;
                                }
                            }
                                }

                                // Reached after the loop ends normally or stops at a failure. The
                                // flag decides whether the ready document may replace the wait
                                // row.
                                if(errors == false) {
                                    //Записываем error, ready, и результат обратно в базу
                                    String result = "{\"results\":[{\"error\":{\"code\":0,\"description\":\"\"},\"status\":\"ready\",\"result\":" + jresult.toString() + "}]}";
                                    // The result array is embedded as serialised JSON. For
                                    // example, two successful void commands give
                                    // "result":["ok","ok"] with status ready and error code 0.
                                    dbUpdate(uuid, result);
                                }

                            } catch (Exception e) {
                                // Catches failures outside the per-command handler, such as from
                                // IsReady or the sleep. The full stack trace is broadcast for the
                                // log, and only the message goes into the stored error.
                                final StringWriter sw = new StringWriter();
                                final PrintWriter pw = new PrintWriter(sw);
                                e.printStackTrace(pw);
                                sendBroadcastMessage(sw.toString());
                                //Записываем ошибку обратно в базу
                                dbUpdate(uuid, "{\"results\":[{\"error\":{\"code\":994,\"description\":" + JSONObject.quote("Ошибка при работе с драйвером MSPOS: " + e.getMessage()) + "},\"status\":\"error\"}]}");
                            }
                        }
                    }
                    ).start();

                // The uuid is echoed back inside a small JSON object so the client knows which key
                // to poll. No command has run yet at this point.
                return "{\"uuid\": \"" + uuid + "\"}";
            }
        } else {
            // Any method other than POST reads the queue. Here data is taken as the uuid itself,
            // not as a JSON body.
            if(part.equals("requests")) {
                return dbRead(data);
            }
        }

        // Any part other than "requests", under either method, gets an empty body.
        return "";
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row. The unique uuid column makes a
     * repeated uuid one such rejection, and MSPOSWork relies on that to refuse duplicate jobs.
     */
    public static Long dbInsert(String uuid, String data)
    {
        // Asks the shared helper for the database on every call. SQLiteOpenHelper returns its
        // already open instance after the first time, so repeated calls are cheap.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("data", data);

        //Если в базе уже есть запись с таким UUID, то она не добавиться.
        return db.insert("queue", null, cv);
    }

    /**
     * Replaces the data text of the row with this uuid. If no such row exists, nothing is changed
     * and nothing is reported.
     */
    public static void dbUpdate(String uuid, String data)
    {
        // Uses the same shared writable database as dbInsert, so a job thread's update and a
        // request's insert go through one connection.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("data", data);

        //Обновляем по UUID задания
        db.update("queue", cv, "uuid = ?", new String[] { uuid });
    }

    /**
     * Returns the stored status document for one uuid, or "" when no row has that uuid. A client
     * cannot tell an unknown uuid from an empty document.
     */
    public static String dbRead(String uuid)
    {
        // Reading only needs the readable database. With SQLiteOpenHelper this is normally the
        // same open instance that the writers use.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // выполняем запрос. результатом будет набор строк в виде
        // курсора
        Cursor cursor = db.query("queue", new String[] { "data"},
                "uuid = ?", new String[] {
                        uuid }, null, null, null, "1");

        //Из объекта класса Cursor нам необходимо считать данные
        if (cursor.moveToFirst()) { //пытаемся перейти на первую строку
            //перешли, читаем значения
            int idData = cursor.getColumnIndex("data");
            // Only the data column is selected, so its index is 0. The query limit of "1" and the
            // unique uuid column both mean there is at most one row.
            String data = cursor.getString(idData);
            // The cursor is closed on both branches before returning, so no cursor stays open
            // between polls.
            cursor.close();
            return data;
        } else {
            //ноль строк, нечего возвращать
            cursor.close();
            // An empty body means no row with this uuid, for example a uuid that was refused as
            // malformed JSON before any insert.
            return "";
        }
    }


    // DBHelper - класс, наследник SQLiteOpenHelper, он же помощник в управлении базами данных
    // Для управления базами данных используются методы
    // getReadableDatabase() и getWritableDatabase().
    // Каждый из этих методов открывает существующую или создает новую БД
    // Их используем, в зависимости от того, нужно ли нам вносить изменения в базу
    class DBHelper extends SQLiteOpenHelper {

        /**
         * The database file name and schema version 1 are fixed here. Raising the version number
         * would make SQLiteOpenHelper call onUpgrade on existing installs.
         */
        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "MSPOSQueue", null, 1);
        }

        /**
         * Runs only when the database file does not exist yet. The unique constraint on uuid is
         * what lets dbInsert report duplicates by returning -1.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            //В версии 1, мы создаем базовую структуру таблицы.
            db.execSQL("create table queue ("
                    + "id integer primary key autoincrement,"
                    + "uuid text unique,"
                    + "data text"
                    + ");");
        }

        /**
         * Does nothing, so a version increase would keep the existing queue table exactly as it
         * is, with no data migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
