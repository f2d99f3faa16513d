/*
 * Sends signed JSON POST requests to a lock-management server through one shared OkHttp client and
 * delivers the answers on the main thread. initialize stores the app id, base URL and cache
 * directory in static fields. getInstance lazily builds the single instance, and its constructor
 * reads cacheDir, so initialize must run first for the cache to apply. Each public request method
 * puts app_id and its parameters into a JSONObject, adds a sign from getSign, which sorts the keys
 * and renders them through toJsonString, and then calls postRequest with baseUrl plus a fixed
 * path. postRequest enqueues the call asynchronously and returns it, so callers can cancel it.
 */
package com.velderen.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velderen.encryption.Encryption;
import com.velderen.sdk.utils.MyLog;
import com.velderen.sdk.utils.ImageBase64Encoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelderenHttp {
    private static final MediaType jsonMediaType;

    /**
     * These are read on every request. A later initialize call therefore changes the host and app
     * id for requests made after it, but not the cache chosen when the instance was built.
     */
    private static String baseUrl;
    private static String cacheDir;
    private static String appId;

    /**
     * volatile so the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile VelderenHttp instance = null;
    /**
     * Serves only as the monitor guarding creation of instance.
     */
    private static final Object lock = new byte[1];
    private OkHttpClient client;
    /**
     * Both callback paths post to this handler, so VelderenHttpCallback methods always run on the
     * main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Only stores values and builds nothing. Calling it after getInstance has run leaves the
     * existing client's cache setting as it was.
     */
    public static void initialize(String appId_, String baseUrl_, String cacheDir_, boolean debug) {
        MyLog.setDebug(debug);
        appId = appId_;
        baseUrl = baseUrl_;
        cacheDir = cacheDir_;
    }

    public static VelderenHttp getInstance() {
        // The outer check skips locking once the instance exists. The inner check, inside the
        // lock, stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new VelderenHttp();
            }
        }
        return instance;
    }

    private VelderenHttp() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);

        //cookie enabled
        builder.cookieJar(new CookieJar() {
            // Keyed by the full request URL, so cookies set by one endpoint are sent back only to
            // that exact URL, not to other paths on the same host. Each saved list replaces the
            // previous one for that URL.
            private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                cookieStore.put(url, cookies);
            }

            @Override
            public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieStore.get(url);
                // OkHttp uses this list directly, so a URL with nothing saved gets an empty list
                // rather than null.
                return cookies != null ? cookies : new ArrayList<Cookie>();
            }
        });

        // A cache is attached only when the path is absolute and names a writable directory.
        // Otherwise the client is built without one and every request goes to the network.
        if (!TextUtils.isEmpty(cacheDir)) {
            File cacheDirFile = new File(cacheDir);
            if (cacheDirFile.isAbsolute()) {
                boolean cacheUsable = false;

                if (cacheDirFile.canWrite()) {
                    if (cacheDirFile.isDirectory()) {
                        if (cacheDirFile.exists()) {
                            cacheUsable = true;
                        } else {
                            cacheUsable = cacheDirFile.mkdirs();
                        }
                    }
                }

                if (cacheUsable) {
                    // 10 MB
                    Cache cache = new Cache(cacheDirFile, 10485760L);
                    builder.cache(cache);
                }
            }
        }
        client = builder.build();
    }

    /**
     * Logs the URL and full body, builds a JSON POST and enqueues it on OkHttp's dispatcher, so it
     * returns at once. callback may be null: the request still runs and only the logging happens.
     */
    private Call postRequest(String url, String json, final VelderenHttpCallback callback) {
        MyLog.i("request url = " + url);
        MyLog.i("request params = " + json);
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request request = new Request.Builder().url(url).post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // OkHttp reports timeouts, unreachable hosts and cancelled calls here. Each
                // reaches the callback on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        e.printStackTrace();
                        if (callback != null)
                            callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read on the OkHttp thread. string() blocks and consumes a body that can be read
                // only once, so it cannot wait for the main-thread runnable. A body that breaks off
                // is a transport error, which OkHttp would only log once onResponse is called.
                final String resJson;
                try {
                    resJson = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Status and message are captured on the OkHttp thread together with the body, so
                // the posted runnable works from plain values.
                final int code = response.code();
                final String message = response.message();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MyLog.e("response = " + response);
                        MyLog.e("code = " + code);
                        MyLog.e("message = " + message);
                        MyLog.e("resJson = " + resJson);
                        if (callback != null)
                            callback.onResponse(code, message, resJson);
                    }
                });
            }
        });
        return call;
    }

    /**
     * Builds the signed text from the fields already in jsonObject, with keys sorted by
     * String.compareTo and rendered by toJsonString. Callers call it before putting sign, so only
     * fields put earlier are covered, and the order of their puts does not change the sign.
     * Example: keys app_id, lock_id, effective_at, expire are signed as app_id, effective_at,
     * expire, lock_id. If a JSONException occurs, params keeps the unsorted jsonObject.toString()
     * and that text is signed.
     */
    private String getSign(JSONObject jsonObject) {
        String params = jsonObject.toString();
        MyLog.i("getSign params = " + params);

        //begin sort
        try {
            Iterator<String> it = jsonObject.keys();
            ArrayList<String> keys = new ArrayList<>();
            LinkedHashMap<String, Object> sortMap = new LinkedHashMap<String, Object>();
            while (it.hasNext()) {
                String key = it.next();
                keys.add(key);
            }
            // compareTo orders by UTF-16 code unit. effective_at therefore precedes expire,
            // because 'f' is below 'x'.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            MyLog.i("keys = " + keys);
            for (String key : keys) {
                // Ints put by the request methods come back as Integer and strings as String, the
                // two types toJsonString renders.
                sortMap.put(key, jsonObject.get(key));
            }

            //transfer to sort string
            params = toJsonString(sortMap);
            MyLog.i("sort params = " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // appId is also passed in, so the result depends on both the sorted text and the id set by
        // initialize.
        String sign = Encryption.Sign(params, appId);
        MyLog.i("getSign sign = " + sign);
        return sign;
    }

    /**
     * Renders a flat map as compact JSON text in the map's iteration order. Integer, Boolean,
     * Long, Short and Byte values are written bare and Strings inside quotes. Any other value,
     * such as a Double or a JSONArray, makes the method log and return an empty string.
     */
    private static String toJsonString(Map<String, ?> data) {
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");
        for (Map.Entry<String, ?> item : data.entrySet()) {
            String key = item.getKey();
            Object value = item.getValue();
            jsonBuilder.append("\"").append(key).append("\":");
            if (value instanceof Integer || value instanceof Boolean || value instanceof Long || value instanceof Short || value instanceof Byte) {
                jsonBuilder.append(value).append(",");
            } else if (value instanceof String) {
                jsonBuilder.append("\"").append(value).append("\",");
            } else {
                MyLog.e("value 必须为基本类型");
                return "";
            }

        }
        // After the loop the text ends with a comma from the last entry, e.g.
        // {"app_id":"a","lock_id":5, which becomes {"app_id":"a","lock_id":5,} here. The next step
        // removes the character at length-2, the comma, giving {"app_id":"a","lock_id":5}.
        jsonBuilder.append("}");
        // drop the trailing comma before the closing brace
        jsonBuilder.replace(jsonBuilder.length()-2, jsonBuilder.length()-1, "");
        return jsonBuilder.toString();
    }

    /**
     * 生成（或重新生成）密码
     *
     * @param lockId
     * @param effectiveAt
     * @param expire
     * @param callback
     */
    public Call faLockGetLockPassword(int lockId, int effectiveAt, int expire, final VelderenHttpCallback callback) {
        // The signature covers app_id, effective_at, expire and lock_id. In this and every request
        // method below, a JSONException only prints, and the request still goes out with the
        // fields put so far.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("effective_at", effectiveAt);
            jsonObject.put("expire", expire);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/pwd/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 初始化一把新锁
     *
     * @param macStr
     * @param callback
     */
    public Call faLockInitLock(String macStr, final VelderenHttpCallback callback) {
        // The signed fields are app_id and lock_mac. This endpoint names the MAC lock_mac, while
        // faLockGetLockInfoByMac sends mac and faLockGetLocksInfoByMac sends macs.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_mac", macStr);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/init";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 激活锁
     * @param lockId
     * @param callback
     */
    public Call faLockForceInitLock(int lockId, final VelderenHttpCallback callback) {
        // Same signed fields as faLockGetLockInfo, posted to a different path.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/init/forth";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 根据Id获取联网后的锁数据
     *
     * @param lockId
     * @param callback
     */
    public Call faLockGetLockInfo(int lockId, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 批量获取联网后的锁数据
     * @param ids
     * @param callback
     */
    public Call faLockGetLocksInfo(int[] ids, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Returns null before any request when ids is null or empty. The callback is then
            // never called, and callers must check the returned Call for null.
            if (ids == null || ids.length == 0) {
                return null;
            }
            jsonObject.put("app_id", appId);
            // sign is put before locks, so the signature covers only app_id and the id array is
            // sent outside it.
            jsonObject.put("sign", getSign(jsonObject));
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < ids.length; i++) {
                jsonArray.put(ids[i]);
            }
            jsonObject.put("locks", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/locks/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 根据Mac获取联网后的锁数据
     *
     * @param macStr
     * @param callback
     */
    public Call faLockGetLockInfoByMac(String macStr, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("mac", macStr);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String url = baseUrl + "/third/lock/by_mac/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 批量获取联网后的锁数据
     * @param macStr
     * @param callback
     */
    public Call faLockGetLocksInfoByMac(String[] macStr, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // macStr must not be null: its length is read without a check, and the resulting
            // NullPointerException is not a JSONException, so this handler does not catch it. An
            // empty array sends macs as []. As in faLockGetLocksInfo, only app_id is signed.
            jsonObject.put("app_id", appId);
            jsonObject.put("sign", getSign(jsonObject));
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < macStr.length; i++) {
                jsonArray.put(macStr[i]);
            }
            jsonObject.put("macs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/locks/by_macs/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 远程开门
     *
     * @param lockId
     * @param callback
     */
    public Call faLockOpenLock(int lockId, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            // attach always carries "velderen" and is part of the signed fields.
            jsonObject.put("attach", "velderen");
            // Sorted, the signed text lists app_id, attach, lock_id.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/open";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 刷脸开锁
     *
     * @param lockId
     * @param name
     * @param idNum
     * @param imgZipPath
     * @param callback
     */
    public Call faLockOpenLockByFace(int lockId, String name, String idNum, String imgZipPath, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("id_num", idNum);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("name", name);
            // img_code is put after sign, so the signature covers only app_id, id_num, lock_id and
            // name. postRequest logs the whole body, image string included.
            jsonObject.put("sign", getSign(jsonObject));
            jsonObject.put("img_code", ImageBase64Encoder.encodeToBase64(imgZipPath));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/open/face";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 人脸识别
     *
     * @param name
     * @param idNum
     * @param imgZipPath
     * @param callback
     */
    public Call faLockFaceIdentify(String name, String idNum, String imgZipPath, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("id_num", idNum);
            jsonObject.put("name", name);
            // As in faLockOpenLockByFace, img_code comes after sign, so only app_id, id_num and
            // name are signed.
            jsonObject.put("sign", getSign(jsonObject));
            jsonObject.put("img_code", ImageBase64Encoder.encodeToBase64(imgZipPath));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/face/identity";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 远程开锁后回调
     *
     * @param lockId
     * @param seq
     * @param state
     * @param callback
     */
    public Call faLockPushLockOpenResult(int lockId, int seq, int state, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("seq", seq);
            jsonObject.put("state", state);
            // Signed fields, sorted: app_id, lock_id, seq, state. faLockPushLockTimeSyncResult
            // sends the same four fields to another path.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/open/result";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 查询锁的状态
     *
     * @param lockId
     * @param callback
     */
    public Call faLockGetLockState(int lockId, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/state/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 获得锁远程执行日志
     *
     * @param lockId
     * @param offset
     * @param limit
     * @param callback
     */
    public Call faLockGetLockOptLogs(int lockId, int offset, int limit, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("limit", limit);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("offset", offset);
            // offset and limit are passed through without a range check. Signed order: app_id,
            // limit, lock_id, offset.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/opt/log/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 分享密码
     *
     * @param lockId
     * @param effectiveAt
     * @param expire
     * @param tel
     * @param callback
     */
    public Call faLockShareLockPassword(int lockId, int effectiveAt, int expire, String tel, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("effective_at", effectiveAt);
            jsonObject.put("expire", expire);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("tel", tel);
            // Signed order: app_id, effective_at, expire, lock_id, tel.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/pwd/share";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 获取锁状态管理请求号（校准时间）
     *
     * @param lockId
     * @param callback
     */
    public Call faLockGetLockSeq(int lockId, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/time_sync/seq/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 远程设置锁状态回调(校准时间)
     *
     * @param lockId
     * @param seq
     * @param state
     * @param callback
     */
    public Call faLockPushLockTimeSyncResult(int lockId, int seq, int state, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("seq", seq);
            jsonObject.put("state", state);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/lock/time_sync/result";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 第三方到云端获取临时有效/永久有效密码
     */
    public Call faLockGetAndSetPwd(int effectiveAt, int expire, int lockId, int uid, final VelderenHttpCallback callback) {
        // Takes effectiveAt, expire, lockId, uid in that order, unlike faLockGetLockPassword,
        // which puts lockId first. Swapped int arguments still compile. uid is among the signed
        // fields.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("effective_at", effectiveAt);
            jsonObject.put("expire", expire);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("uid", uid);
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/v2/lock/pwd/get";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 远程密码开锁
     */
    public Call faLockOpenLockRemoteByPwd(int lockId, String passwd, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("password", passwd);
            // Signed fields, sorted: app_id, lock_id, password.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/v2/lock/open";
        return postRequest(url, jsonObject.toString(), callback);
    }

    /**
     * 删除密码
     */
    public Call faLockDelPwd(int lockId, int uid, final VelderenHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId);
            jsonObject.put("lock_id", lockId);
            jsonObject.put("uid", uid);
            // Signed fields, sorted: app_id, lock_id, uid.
            jsonObject.put("sign", getSign(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = baseUrl + "/third/v2/lock/pwd/del";
        return postRequest(url, jsonObject.toString(), callback);
    }
}
