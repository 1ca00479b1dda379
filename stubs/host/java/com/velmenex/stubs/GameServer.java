/*
 * Stand-in for the game's server, not a rebuilt one: a small HTTP server on 127.0.0.1 that serves
 * the files of a folder (404 for a missing one) and answers an order, a request to a path under
 * /order, with the order's form params as a JSON object. Used by the start (AndroidHost) and by
 * the tests, on a port of their own.
 */
package com.velmenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GameServer {
    private final HttpServer mServer;
    private final Map<String, Map<String, String>> mForms = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Port 0 takes a free port.
     */
    public GameServer(int port, final File root) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                mForms.put(path, form);
                File file = new File(root, path);
                int status = 200;
                byte[] reply;
                if (path.startsWith("/order")) {
                    reply = new JSONObject(form).toString().getBytes(StandardCharsets.UTF_8);
                } else if (file.isFile()) {
                    reply = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    reply = "not found".getBytes(StandardCharsets.UTF_8);
                }
                System.out.println("GameServer: " + exchange.getRequestMethod() + " " + path + " " + status);
                exchange.sendResponseHeaders(status, reply.length);
                OutputStream os = exchange.getResponseBody();
                os.write(reply);
                os.close();
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * The form last posted to the path, null when none was.
     */
    public Map<String, String> lastForm(String path) {
        return mForms.get(path);
    }

    public void stop() {
        mServer.stop(0);
    }

    static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
