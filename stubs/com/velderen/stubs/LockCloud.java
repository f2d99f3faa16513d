/*
 * Each request's whole body is read as JSON, and its sign is recomputed and compared with the one
 * sent. The reply is then chosen by URI path while holding the instance's monitor, because every
 * request shares and changes the in-memory lock list. A Refusal becomes its own code with
 * NetCode's message, and a JSON or runtime failure becomes 400 with the exception's message. When
 * a reply is sent, its HTTP status is 200 even for refusals, so callers must read the code field.
 * Locks are found by MAC or by id, which is the lock's 1-based position in the list. Open and
 * sequence requests bump the lock's seq, and the matching result request must send that same seq
 * back.
 */
package com.velderen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velderen.sdk.net.NetCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the lock cloud server, which can't be had here: a small HTTP server on 127.0.0.1
 * (a free port) that keeps its locks in memory and computes every answer from what it is sent.
 * It checks each request's sign (HMAC-SHA256 keyed by app_id over the sorted, compact JSON of
 * the signed fields) and answers {"code","msg","data"}.
 */
public final class LockCloud {
    private static final int OK = 200, BAD_REQUEST = 400, NO_LOCK = 350, LOCK_EXISTS = 351,
            NO_ALARM = 352, EXPIRED = 357, MISMATCH = 358;

    private static final class Lock {
        int id, privateKey, activeKey, seq, state, alarm;
        String mac;
        final JSONArray logs = new JSONArray();
        final Map<Integer, JSONObject> passwords = new HashMap<>();
    }

    /** An answer other than success. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final List<Lock> locks = new ArrayList<>();

    private LockCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static LockCloud start() throws IOException {
        LockCloud cloud = new LockCloud();
        cloud.server.start();
        return cloud;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!sign(request).equals(request.optString("sign"))) throw new Refusal(BAD_REQUEST);
                Object data;
                synchronized (this) {
                    data = answer(exchange.getRequestURI().getPath(), request);
                }
                answer.put("code", OK).put("msg", "ok").put("data", data);
            } catch (Refusal refusal) {
                answer.put("code", refusal.code).put("msg", NetCode.getMessageForCode(refusal.code));
            } catch (JSONException | RuntimeException e) {
                answer.put("code", BAD_REQUEST).put("msg", String.valueOf(e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Hex HMAC-SHA256, keyed by app_id, over the signed fields as sorted, compact JSON. */
    static String sign(JSONObject request) throws JSONException {
        TreeMap<String, Object> signed = new TreeMap<>();
        for (java.util.Iterator<String> it = request.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("sign") && !key.equals("img_code") && !key.equals("locks") && !key.equals("macs")) {
                signed.put(key, request.get(key));
            }
        }
        StringBuilder params = new StringBuilder("{");
        for (Map.Entry<String, Object> field : signed.entrySet()) {
            if (params.length() > 1) params.append(',');
            Object value = field.getValue();
            params.append('"').append(field.getKey()).append("\":")
                    .append(value instanceof String ? "\"" + value + "\"" : value);
        }
        params.append('}');
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(request.optString("app_id").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(params.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("no sign without an app_id", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Object answer(String path, JSONObject r) throws Refusal, JSONException {
        switch (path) {
            case "/third/lock/init": {
                String mac = r.optString("lock_mac");
                if (mac.isEmpty()) throw new Refusal(BAD_REQUEST);
                if (byMac(mac) != null) throw new Refusal(LOCK_EXISTS);
                Lock lock = new Lock();
                lock.id = locks.size() + 1;
                lock.mac = mac;
                locks.add(lock);
                return newKeys(lock);
            }
            case "/third/lock/init/forth":
                return newKeys(lock(r));
            case "/third/lock/get":
                return info(lock(r));
            case "/third/lock/by_mac/get": {
                Lock lock = byMac(r.optString("mac"));
                if (lock == null) throw new Refusal(NO_LOCK);
                return info(lock);
            }
            case "/third/locks/get":
            case "/third/locks/by_macs/get": {
                boolean byId = path.equals("/third/locks/get");
                JSONArray asked = r.getJSONArray(byId ? "locks" : "macs"), found = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    Lock lock = byId ? byId(asked.getInt(i)) : byMac(asked.getString(i));
                    if (lock != null) found.put(info(lock));
                }
                return found;
            }
            case "/third/lock/open/face":
                if (r.optString("img_code").isEmpty()) throw new Refusal(BAD_REQUEST);
                // fall through: a face open is an open
            case "/third/lock/open":
            case "/third/lock/time_sync/seq/get": {
                Lock lock = lock(r);
                lock.seq++;
                log(lock, path);
                return new JSONObject().put("lock_id", lock.id).put("seq", lock.seq);
            }
            case "/third/face/identity": {
                String image = r.optString("img_code");
                if (image.isEmpty()) throw new Refusal(BAD_REQUEST);
                try {
                    String faceId = hex(MessageDigest.getInstance("SHA-256").digest(image.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
                    return new JSONObject().put("face_id", faceId).put("name", r.optString("name")).put("id_num", r.optString("id_num"));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
            case "/third/lock/open/result":
            case "/third/lock/time_sync/result": {
                Lock lock = lock(r);
                if (r.getInt("seq") != lock.seq) throw new Refusal(MISMATCH);
                int state = r.getInt("state");
                if (path.equals("/third/lock/open/result")) {
                    // 0: the lock reported the open done, so it stands open; else it raises the alarm.
                    if (state != 0) lock.alarm = 1;
                    else lock.state = 1;
                }
                log(lock, path);
                return new JSONObject().put("lock_id", lock.id).put("seq", lock.seq).put("state", state);
            }
            case "/third/lock/state/get": {
                Lock lock = lock(r);
                return new JSONObject().put("lock_id", lock.id).put("state", lock.state).put("alarm", lock.alarm);
            }
            case "/third/lock/alarm/handle": {
                Lock lock = lock(r);
                if (lock.alarm == 0) throw new Refusal(NO_ALARM);
                lock.alarm = 0;
                log(lock, path);
                return new JSONObject().put("lock_id", lock.id).put("alarm", 0);
            }
            case "/third/lock/opt/log/get": {
                Lock lock = lock(r);
                int offset = r.getInt("offset"), end = Math.min(lock.logs.length(), offset + r.getInt("limit"));
                JSONArray page = new JSONArray();
                for (int i = offset; i < end; i++) page.put(lock.logs.get(i));
                return new JSONObject().put("total", lock.logs.length()).put("logs", page);
            }
            case "/third/lock/pwd/get":
            case "/third/lock/pwd/share":
            case "/third/v2/lock/pwd/get": {
                Lock lock = lock(r);
                boolean share = path.equals("/third/lock/pwd/share");
                if (r.getInt("expire") <= r.getInt("effective_at") || share && r.optString("tel").isEmpty()) {
                    throw new Refusal(BAD_REQUEST);
                }
                JSONObject password = new JSONObject().put("lock_id", lock.id)
                        .put("password", String.valueOf(100000 + random.nextInt(900000)))
                        .put("effective_at", r.getInt("effective_at")).put("expire", r.getInt("expire"));
                if (share) password.put("tel", r.getString("tel"));
                if (r.has("uid")) {
                    password.put("uid", r.getInt("uid"));
                    lock.passwords.put(r.getInt("uid"), password);
                }
                log(lock, path);
                return password;
            }
            case "/third/v2/lock/open": {
                Lock lock = lock(r);
                long now = System.currentTimeMillis() / 1000;
                int code = MISMATCH;
                for (JSONObject password : lock.passwords.values()) {
                    if (!password.getString("password").equals(r.optString("password"))) continue;
                    if (now > password.getInt("expire")) {
                        code = EXPIRED;
                    } else if (now >= password.getInt("effective_at")) {
                        log(lock, path);
                        return new JSONObject().put("lock_id", lock.id).put("uid", password.getInt("uid"));
                    }
                }
                throw new Refusal(code);
            }
            case "/third/v2/lock/pwd/del": {
                Lock lock = lock(r);
                if (lock.passwords.remove(r.getInt("uid")) == null) throw new Refusal(MISMATCH);
                log(lock, path);
                return new JSONObject().put("lock_id", lock.id).put("uid", r.getInt("uid"));
            }
            default:
                throw new Refusal(BAD_REQUEST);
        }
    }

    private Lock lock(JSONObject request) throws Refusal {
        Lock lock = byId(request.optInt("lock_id"));
        if (lock == null) throw new Refusal(NO_LOCK);
        return lock;
    }

    private Lock byId(int id) {
        return id >= 1 && id <= locks.size() ? locks.get(id - 1) : null;
    }

    private Lock byMac(String mac) {
        for (Lock lock : locks) {
            if (lock.mac.equals(mac)) return lock;
        }
        return null;
    }

    private JSONObject newKeys(Lock lock) throws JSONException {
        lock.privateKey = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        lock.activeKey = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        lock.seq = 1 + random.nextInt(100000);
        return info(lock);
    }

    private static JSONObject info(Lock lock) throws JSONException {
        return new JSONObject().put("lock_id", lock.id).put("lock_mac", lock.mac)
                .put("private_key", lock.privateKey).put("active_key", lock.activeKey).put("seq", lock.seq);
    }

    private static void log(Lock lock, String path) throws JSONException {
        lock.logs.put(new JSONObject().put("op", path).put("seq", lock.seq).put("at", System.currentTimeMillis() / 1000));
    }
}
