/*
 * Turns lock requests into asynchronous calls on a process-wide singleton that wraps the native
 * bridge. initialize builds the instance once, and its constructor initializes the native library
 * and sets the app id and both server addresses before getInstance can return it. Each faLock
 * method starts a new thread that creates a native HTTP handle, makes one blocking Third_ call,
 * logs, posts the response string to the main thread through the shared Handler, and destroys the
 * handle in finally. An exception in that call goes to fail, which posts a JSON error body the
 * same way. destroyInstance uninitializes the library and clears the singleton.
 */
package com.velderen.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.velderen.sdk.utils.ImageBase64Encoder;
import com.velderen.sdk.utils.MyLog;

import org.json.JSONObject;

public class VelderenNet {
    /**
     * volatile is what makes the double-checked locking in initialize work: a thread that reads a
     * non-null value without the lock also sees the fully constructed object and its bridge.
     */
    private static volatile VelderenNet instance;
    /**
     * One bridge object is shared by all worker threads without locking; requests are kept apart
     * only by each one creating its own handle.
     */
    private com.velderen.net.VelderenNet mVelderenNet;

    /**
     * The Handler is bound to the main looper when the object is built, so posts from any worker
     * thread run on the main thread, in the order they were posted.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs only from initialize, under the class lock. The instance is published after this
     * returns, so InitLibrary and the three setters have all run before any request can use it.
     */
    private VelderenNet(String appKey, String addr, String faceIdentifyAddr)
    {
        mVelderenNet = new com.velderen.net.VelderenNet();
        mVelderenNet.InitLibrary();
        mVelderenNet.SetAppId(appKey);
        mVelderenNet.SetNetAddress(addr);
        mVelderenNet.SetFaceIdentifyNetAddress(faceIdentifyAddr);

        MyLog.e("appId = " + appKey);
        MyLog.e("serverAddress = " + addr);
        MyLog.e("faceNetAddress = " + faceIdentifyAddr);
        MyLog.e("mVelderenNet = " + mVelderenNet);
        MyLog.e("VelderenNet 初始化成功");
    }
    //初始化，在application初始化时调用，只需要调用一次，之后可以用instance创建
    public static void initialize(String appKey, String addr, String faceIdentifyAddr) {
        // The first check, outside the lock, skips synchronization once the instance exists. Calls
        // made later with other arguments are ignored until destroyInstance clears the field.
        if (instance == null) {
            synchronized (VelderenNet.class) {
                // This second check, inside the lock, stops two racing callers from both
                // constructing, so InitLibrary runs once per instance.
                if (instance == null) {
                    instance = new VelderenNet(appKey, addr, faceIdentifyAddr);
                }
            }
        }
    }
    /**设置是否打印日志
     * @param debug   ture打印，反之不打印
     */
    public static void setDebug(boolean debug) {
        // Static and independent of the instance, so it can be set before initialize.
        MyLog.setDebug(debug);
    }
    /**
     * Returns null before initialize and after destroyInstance, so callers must check the result
     * before calling any faLock method.
     */
    public static VelderenNet getInstance() {
        MyLog.d("instance=" + instance);
        return instance;
    }
    /**
     * UninitLibrary runs first, then the field is cleared so getInstance returns null. A later
     * initialize builds a new object and calls InitLibrary again, while the bridge class's static
     * loadLibrary block does not run again.
     */
    public void destroyInstance(){
        if (mVelderenNet != null) {
            mVelderenNet.UninitLibrary();
        }
        instance = null;
    }

    /**
     * A static helper that only reads connectivity state; getActiveNetworkInfo needs the
     * ACCESS_NETWORK_STATE permission. It returns false when the service is missing, no network is
     * active, or the active network is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getSystemService can return null here, and the null check below covers that case.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the callback, on the main thread, that the request threw. The body has the shape of
     * the native library's transport failures: a code under 200 and the error's text.
     */
    private void fail(final NetCallback callback, Exception e) {
        // With a null callback, the error is dropped here, after the caller has already printed
        // the stack trace.
        if (callback != null) {
            // For e = new java.io.IOException("timeout"), String.valueOf gives
            // "java.io.IOException: timeout" and the body is
            // {"code":-1,"msg":"java.io.IOException: timeout"}. quote adds the surrounding quotes
            // and escapes quotes and backslashes, so the text cannot break the JSON.
            final String body = "{\"code\":-1,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
            // fail is called from worker threads, so the error is posted rather than delivered
            // directly, which keeps callbacks on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(body);
                }
            });
        }
    }

    //-------------------------------------锁----------------------------------------------
    public void faLockInitLock(final String macAddr, final NetCallback callback) {
        // Each call starts its own thread with no pool, so concurrent requests run in parallel and
        // nothing limits how many are in flight.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The handle is created before the try, so finally only destroys a handle that
                // exists; if creation throws, the thread ends before any callback.
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_InitLock(lhttpClient, macAddr);
                    MyLog.i("=====锁初始化=====" + body);
                    // With a null callback, the request still runs and its body is only logged.
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    // The stack trace is printed before fail posts the error, so a failure shows
                    // up even when callback is null.
                    e.printStackTrace();
                    // Failures reach the callback through the same main-thread post as successful
                    // bodies, distinguished only by the body's contents.
                    fail(callback, e);
                } finally {
                    // The posted Runnable holds only the String, not the handle, so destroying the
                    // handle here, possibly before the callback runs, leaves the result intact.
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * The lock is named by lid here, while faLockInitLock takes a MAC string; the thread, post and
     * cleanup steps are the same.
     */
    public void faLockForceInitLock(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_ForceInitLock(lhttpClient, lid);
                    MyLog.i("=====强制初始化锁=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * Follows the same pattern: one handle, one Third_ call, one post, and the handle destroyed in
     * finally.
     */
    public void faLockGetLockInfo(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockInfo(lhttpClient, lid);
                    MyLog.i("=====获取锁详情=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * The array is passed as given and read only when the worker thread makes the native call, so
     * changing it after this method returns can change what is sent.
     */
    public void faLockGetLocksInfo(final int[] lids, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLocksInfo(lhttpClient, lids);
                    MyLog.i("=====批量获取锁详情=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * Uses the same log label as faLockGetLockInfo, so log lines alone do not show which lookup
     * ran.
     */
    public void faLockGetLockInfoByMac(final String macAddr, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockInfoByMac(lhttpClient, macAddr);
                    MyLog.i("=====获取锁详情=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * As in faLockGetLocksInfo, the array is read later on the worker thread.
     */
    public void faLockGetLocksInfoByMac(final String[] macAddrs, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetGetLocksInfoByMac(lhttpClient, macAddrs);
                    MyLog.i("=====批量获取锁详情=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    public void faLockOpenLock(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    // extrainfo is always passed as an empty string, so this method gives callers
                    // no way to set it.
                    final String body = mVelderenNet.Third_OpenLock(lhttpClient, lid,"");
                    MyLog.i("=====开锁=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * The Base64 encoding of the image at imgPath happens on the worker thread inside the try, so
     * an exception while encoding also reaches the callback as an error body.
     */
    public void faLockOpenLockByFace(final int lid, final String faceId, final String idcard, final String imgPath, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The handle is created before the image is read and encoded, so it is still
                // destroyed in finally when encoding throws.
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_OpenLockByFace(lhttpClient, lid, faceId, idcard, ImageBase64Encoder.encodeToBase64(imgPath));
                    MyLog.i("=====人脸识别开锁=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * seq and result are forwarded unchanged, with no range check on the Java side.
     */
    public void faLockPushLockOpenResult(final int lid, final int seq, final int result, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_PushLockOpenResult(lhttpClient, lid, seq, result);
                    MyLog.i("=====上报开锁结果=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    public void faLockPushLockOpenByBleResult(final int lid, final int seq, final int result, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_PushLockOpenResult(lhttpClient, lid, seq, result);
                    MyLog.i("=====上报开锁结果=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * Calls Third_LockAlarmHanlde rather than Third_HandleLockAlarm, which has the same signature.
     */
    public void faLockLockAlarmHanlde(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_LockAlarmHanlde(lhttpClient, lid);
                    MyLog.i("=====锁解除警报=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * The state comes back only as the raw body, and nothing is cached on the instance, so each
     * state check makes a new request.
     */
    public void faLockGetLockState(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockState(lhttpClient, lid);
                    MyLog.i("=====获取锁的状态信息=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * page and pagesize go to the native call unchanged; no start or end bounds are sent, unlike
     * the unprefixed open-log request.
     */
    public void faLockGetLockOptLogs(final int lid, final int page, final int pagesize, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockOptLogs(lhttpClient, lid, page, pagesize);
                    MyLog.i("=====获取锁操作日志=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * monent and epxire are passed on as the bridge's monent and ttl arguments, without checks.
     */
    public void faLockGetLockPassword(final int lid, final int monent,final int epxire, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockPassword(lhttpClient, lid, monent,epxire);
                    // the response carries the lock password, so it is not written to the log
                    MyLog.i("=====获取开锁密码=====");
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * tel is not declared final but is captured by the Runnable, which Java 8 and later allow for
     * effectively final parameters; assigning to tel in this method would stop it compiling.
     */
    public void faLockShareLockPassword(final int lid, final int monent,final int epxire,String tel, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    // Unlike faLockGetLockPassword, this method logs the full response body.
                    final String body = mVelderenNet.Third_ShareLockPwd(lhttpClient, lid, monent,epxire,tel);
                    MyLog.i("=====分享开锁密码=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * Any value inside the body is left for the callback to parse, because this class never reads
     * response contents.
     */
    public void faLockGetLockSeq(final int lid, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_GetLockSeq(lhttpClient, lid);
                    MyLog.i("=====获取锁sequence=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    /**
     * As with the other push methods, seq and result are forwarded unchanged and the response is
     * delivered raw.
     */
    public void faLockPushLockTimeSyncResult(final int lid, final int seq, final int result, final NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lhttpClient = mVelderenNet.CreateHttpClient();
                try {
                    final String body = mVelderenNet.Third_PushLockTimeSyncResult(lhttpClient, lid, seq, result);
                    MyLog.i("=====上报时钟锁同步结果=====" + body);
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCallback(body);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail(callback, e);
                } finally {
                    mVelderenNet.DestroyHttpClient(lhttpClient);
                }
            }
        }).start();
    }
    //-------------------------------------锁----------------------------------------------

}
