/*
 * Foreground service that runs the embedded web server on port 19289 and reports its start and
 * stop as local log broadcasts. onCreate posts a persistent notification that reopens the main
 * screen, onStartCommand launches the server in a background AsyncTask, and onDestroy stops it and
 * broadcasts the stack trace if stopping fails. Binding is not supported, so the service is
 * controlled only through startService and stopService.
 */
package ru.dortatro.msposWebServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dortatro.msposWebServer.androidhttpweb.TinyWebServer;

public class MyService extends Service {
    /**
     * Intent extra key that carries the log text. MainActivity reads its messages under the same
     * key.
     */
    public final static String LOGS_MESSAGE = "Default log";
    /**
     * Built from the class name, so the action stays distinct from the other log actions
     * MainActivity listens for.
     */
    public final static String ACTION_LOGS_MESSAGE = MyService.class.getName() + "LogsBroadcast";

    private void sendBroadcastMessage(String msg) {
        // Empty messages are dropped and never broadcast.
        if (!msg.isEmpty()) {
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. A mutability flag must be given from API 31
        // on.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_MUTABLE);
        Notification notification = null;
        // Channels exist only from API 26 (O), and the channel must exist before a notification
        // that uses its id is posted. Creating a channel that already exists leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = ApiHelper.createNotificationChannel("my_channel_01","Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, "my_channel_01")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent).build();
        } else {
            // Before O the channel id is ignored, so an empty id is passed.
            notification = new NotificationCompat.Builder(this, "")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(pendingIntent).build();
        }
        // Promotes the service to the foreground with notification id 9000, so it keeps running
        // while the server is up.
        startForeground(9000, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcastMessage("Демо веб-сервер MSPOS - к запуску, порт 19289");
        // Runs startServer on a background thread instead of in this main-thread callback. Each
        // start command, including repeated startService calls, launches another startServer call.
        new AsyncRequest().execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcastMessage("Демо веб-сервер MSPOS - к остановке");
        try {
            // Static call, so this service keeps no reference to the running server.
            TinyWebServer.stopServer();
        } catch (Exception e) {
            // The full stack trace is sent as one multi-line log message.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sendBroadcastMessage(sw.toString());
        }
    }

    class AsyncRequest extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Listens on all network interfaces at port 19289, the port announced in
            // onStartCommand.
            TinyWebServer.startServer("0.0.0.0", 19289, "");
            return "KU";
        }
    }

}
