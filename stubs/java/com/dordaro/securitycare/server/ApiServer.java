// Stand-in for the app's cloud functions server (the HTTP API named in api.APIService): a small
// HTTP server on 127.0.0.1, in the app's process, that answers the four GET endpoints from the
// database stand-in. It checks access codes and finds users, but sends no pushes: the
// notifications the real server would send are only logged (tag "ApiServer" and System.out).
package com.dordaro.securitycare.server;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ApiServer {

    private static final String TAG = "ApiServer";

    private static HttpServer server;
    private static ExecutorService executor;

    /**
     * Binds 127.0.0.1 on the port of the app's api_base_url setting. Does nothing while already
     * running.
     */
    public static synchronized void start(Context context) {
        if (server != null) {
            return;
        }
        int id = context.getResources().getIdentifier("api_base_url", "string", context.getPackageName());
        int port = URI.create(context.getString(id)).getPort();

        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/code_verify", ApiServer::codeVerify);
        server.createContext("/userIsOkayAlert", ApiServer::userIsOkayAlert);
        server.createContext("/update_location_user", ApiServer::updateLocationUser);
        server.createContext("/notify_gps_off", ApiServer::notifyGpsOff);
        server.start();
        log("listening on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private static void codeVerify(HttpExchange exchange) throws IOException {
        String code = params(exchange).get("activationcode");
        DataSnapshot snapshot = isKey(code)
                ? read(FirebaseDatabase.getInstance().getReference().child("accessCodes").child(code))
                : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        if (snapshot == null || snapshot.getValue() == null) {
            answer.put("error", 1);
            answer.put("errorMessage", "El código de acceso no es válido.");
        } else {
            answer.put("error", 0);
            answer.put("code", code);
            Object activation = snapshot.child("activation").getValue();
            answer.put("activation", activation == null ? null : String.valueOf(activation));
        }
        reply(exchange, answer);
    }

    private static void userIsOkayAlert(HttpExchange exchange) throws IOException {
        DataSnapshot user = userById(params(exchange).get("user"));
        if (user != null) {
            notifyProtectors(user, "is okay");
        }
        reply(exchange, userAnswer(user));
    }

    private static void updateLocationUser(HttpExchange exchange) throws IOException {
        String token = params(exchange).get("tokenId");
        DataSnapshot user = null;
        if (token != null) {
            DataSnapshot found = read(FirebaseDatabase.getInstance().getReference().child("users")
                    .orderByChild("tokenId").equalTo(token).limitToFirst(1));
            if (found != null && found.getChildrenCount() > 0) {
                user = found.getChildren().iterator().next();
            }
        }
        if (user != null) {
            log("would send a data push to device " + token + " (user " + user.getKey()
                    + ") asking for a fresh location");
        }
        reply(exchange, userAnswer(user));
    }

    private static void notifyGpsOff(HttpExchange exchange) throws IOException {
        DataSnapshot user = userById(params(exchange).get("uid"));
        if (user != null) {
            notifyProtectors(user, "has the GPS off");
        }
        reply(exchange, userAnswer(user));
    }

    /** Logs the notification the server would send to each protector (users/<uid>/friends/<phone>). */
    private static void notifyProtectors(DataSnapshot user, String news) {
        String who = user.child("name").getValue() + " (" + user.getKey() + ")";
        DataSnapshot friends = user.child("friends");
        if (friends.getChildrenCount() == 0) {
            log("user " + who + " " + news + "; no protectors to notify");
        }
        for (DataSnapshot friend : friends.getChildren()) {
            log("would notify protector " + friend.getKey() + ": user " + who + " " + news);
        }
    }

    private static DataSnapshot userById(String uid) {
        if (!isKey(uid)) {
            return null;
        }
        DataSnapshot snapshot = read(FirebaseDatabase.getInstance().getReference().child("users").child(uid));
        return snapshot == null || snapshot.getValue() == null ? null : snapshot;
    }

    private static Map<String, Object> userAnswer(DataSnapshot user) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (user == null) {
            answer.put("error", 1);
            answer.put("errorMessage", "Usuario no encontrado.");
        } else {
            answer.put("error", 0);
        }
        return answer;
    }

    /** Whether the text can be one database key; anything else is simply unknown. */
    private static boolean isKey(String text) {
        return text != null && !text.isEmpty() && !text.matches(".*[.#$\\[\\]/].*");
    }

    /**
     * One read through the database stand-in. Its answer comes on the main looper, which the host
     * runs, so this thread waits for it (10 s at most); null when it fails or times out.
     */
    private static DataSnapshot read(Query query) {
        CountDownLatch done = new CountDownLatch(1);
        DataSnapshot[] result = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
                done.countDown();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                log("database read failed: " + error.getMessage());
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                log("database read timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, Map<String, Object> answer) throws IOException {
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static void log(String message) {
        Log.i(TAG, message);
        System.out.println(TAG + ": " + message);
    }
}
