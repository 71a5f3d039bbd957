/*
 * Runs a blocking HTTP server that handles one connection at a time. startServer binds and then
 * loops on accept. answer parses the request line, the headers and a body sized by Content-Length.
 * It passes POST /requests bodies and GET /requests/<id> suffixes to MSPOSconnect.MSPOSWork and
 * writes the string it returns back as JSON. Every connection closes after its answer. stopServer
 * closes the shared socket, which makes the blocked accept fail and ends the loop.
 */
package ru.dortatro.msposWebServer.androidhttpweb;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.dortatro.MSPOSconnect;
import ru.dortatro.msposWebServer.MyService;

//Маленький HTTP-сервер: передает запросы к /requests в MSPOSconnect.MSPOSWork и отдает его ответ как JSON
public class TinyWebServer {
    /**
     * Receivers of the log lines must register for this exact action: the class's full name
     * followed by "LogsBroadcast".
     */
    public final static String ACTION_LOGS_MESSAGE = TinyWebServer.class.getName() + "LogsBroadcast";

    /**
     * Shared with stopServer, which must run on another thread because startServer blocks. It is
     * null before the first start, so an early stop does nothing.
     */
    private static ServerSocket serverSocket;

    private static void sendBroadcastMessage(String msg) {
        Intent intent = new Intent(ACTION_LOGS_MESSAGE);
        intent.putExtra(MyService.LOGS_MESSAGE, msg);
        LocalBroadcastManager.getInstance(MSPOSconnect.getAppContext()).sendBroadcast(intent);
    }

    //Принимает соединения, пока stopServer не закроет сокет
    public static void startServer(String ip, int port, String publicDir) {
        try (ServerSocket server = new ServerSocket()) {
            serverSocket = server;
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, port));
            sendBroadcastMessage("Веб-сервер принимает запросы на " + ip + ":" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // A stop shows up here as a failed accept, and only then does the loop end.
                    // Any other failed request is just logged, and the next connection is
                    // accepted.
                    if (server.isClosed()) break;
                    sendBroadcastMessage("Ошибка обработки запроса: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            sendBroadcastMessage("Не удалось запустить веб-сервер: " + e.getMessage());
        }
    }

    public static void stopServer() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static void answer(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        String method = requestLine[0];
        String path = requestLine.length > 1 ? requestLine[1] : "";
        int length = 0;
        // Stops at the blank line, and also at the end of the stream, because readLine then
        // returns an empty string. The header name match ignores case. Without a Content-Length
        // header the body is 0 bytes.
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring("content-length:".length()).trim());
            }
        }
        byte[] body = new byte[length];
        // A body shorter than Content-Length ends in an EOFException, which the accept loop logs.
        new DataInputStream(in).readFully(body);
        sendBroadcastMessage(method + " " + path);

        String status = "200 OK";
        String result = "";
        if (method.equals("POST") && path.equals("/requests")) {
            result = MSPOSconnect.MSPOSWork(method, "requests", new String(body, StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/requests/")) {
            // GET /requests/t1 passes "t1". GET /requests without the slash, like any other method
            // or path, gets 404 with an empty body.
            result = MSPOSconnect.MSPOSWork(method, "requests", path.substring("/requests/".length()));
        } else {
            status = "404 Not Found";
        }

        // Content-Length counts bytes, not characters: "Хлеб" is 4 characters but 8 UTF-8 bytes.
        byte[] content = result.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    //Строка заголовка HTTP без \r\n; пустая в конце заголовков или потока
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
