/*
 * Declares the JNI bridge to native code that the ssl, curl and kxnet libraries supply, loaded
 * when the class is first initialized. Setup methods initialize and uninitialize the library and
 * set the app id, server addresses, certificate path and token. CreateHttpClient returns a handle
 * as a long, every request method takes that handle as its first argument and returns a String,
 * and DestroyHttpClient releases it. The SDK wrapper in this program calls InitLibrary and its
 * setters once, then creates, uses and destroys one handle per request, and calls UninitLibrary at
 * teardown.
 */
package com.velderen.net;

import java.io.UnsupportedEncodingException;

public class VelderenNet {
    static {
        // The three loadLibrary calls run once, in this order, when the class initializes and
        // before any native method can be called; if one fails, an UnsatisfiedLinkError is thrown
        // and the class cannot be used.
        System.loadLibrary("ssl");
        System.loadLibrary("curl");
        System.loadLibrary("kxnet");
    }
    public native String Test();

    /**
     * The SDK wrapper calls InitLibrary once in its constructor before any setter, and calls
     * UninitLibrary from destroyInstance.
     */
    public native void InitLibrary();
    public native void UninitLibrary();

    public native void SetAppId(String appId);

    public native void SetNetAddress(String netAddress);

    public native void SetFaceIdentifyNetAddress(String faceIdentifyNetAddress);

    public native void SetSSLCertPath(String certPath);

    //用户
    public native void SetToken(String token);

    /**
     * The returned long is an opaque native handle. The wrapper creates one per request and passes
     * it to DestroyHttpClient in a finally block, so no handle there is used after it is
     * destroyed.
     */
    public native long CreateHttpClient();

    public native void DestroyHttpClient(long httpClient);
    /**
     * Decodes the bytes as UTF-8. The Java platform must support UTF-8, so the empty-string
     * fallback is only reached if that charset is missing. Malformed sequences are replaced with
     * U+FFFD rather than thrown, and a null array makes the String constructor throw
     * NullPointerException. For example, {0x68, 0x69} becomes "hi".
     */
    public static String convertCStringToJniSafeString(byte[] source) {
        String targetString;
        try {
            targetString = new String(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            targetString = "";
        }
        return targetString;
    }
    //-------------------------------------用户----------------------------------------------
    public native String UserRegister(long httpClient,String tel, String pwd);
    public native String UserLogin(long httpClient, String tel, String pwd);
    public native String UpdateToken(long httpClient);
    public native String ChangeTel(long httpClient, String verificationCode);
    public native String UpdatePassword(long httpClient, String newPwd);
    public native String RetrievePassword(long httpClient, String tel, String newPwd);
    public native String UpdateUserName(long httpClient, String username);
    public native String UpdateDevice(long httpClient, String id, String name, String token);
    //-------------------------------------用户----------------------------------------------

    //-------------------------------------其他----------------------------------------------
    public native String SendCaptcha(long httpClient, String tel, int type);
    public native String SendFeedback(long httpClient, String feedback, String contact);
    //-------------------------------------其他----------------------------------------------

    //-------------------------------------锁----------------------------------------------
    public native String InitLock(long httpClient, String macAddr);
    /**
     * Lock methods name a lock either by a MAC string, as InitLock and GetLockInfoByMac do, or by
     * the int lid, as this force variant and most others do.
     */
    public native String InitLockForce(long httpClient, int lid);
    public native String GetLockInfo(long httpClient, int lid);
    public native String GetLocksInfo(long httpClient, int[] lids);
    public native String GetLockInfoByMac(long httpClient, String macAddr);
    public native String GetLocksInfoByMac(long httpClient, String[] macAddrs);
    public native String UpdateLockInfo(long httpClient, int lid, String name, String addr);
    public native String GetUserLockList(long httpClient, int page, int pagesize, int sort);
    public native String GetUserLockListV2(long httpClient, int page, int pagesize);
    public native String BindLock(long httpClient, int lid);
    public native String UnbindLock(long httpClient, int lid);
    public native String AddLockMember(long httpClient, int lid, String tel, String name, String addr, int utype);
    public native String GetLockMemberList(long httpClient, int lid, int page, int pagesize);
    public native String DeleteLockMember(long httpClient, int lid, String username);
    public native String UpdateLockMemberNickName(long httpClient, int lid, String username, String nickname);
    public native String UpdateLockMemberRoom(long httpClient, int lid, String username, String room);
    public native String OpenLock(long httpClient, int lid);
    public native String OpenLockByFace(long httpClient, int lid, String faceid, String tel, String path);
    public native String GetLockState(long httpClient, int lid);
    public native String GetLockOpenKey(long httpClient, int lid);
    public native String GetLockOpenKeyByFace(long httpClient, int lid, String faceid, String tel, String path);
    public native String PushLockOpenResult(long httpClient, int lid, int seq, int result);
    public native String PushLockOpenByToothResult(long httpClient, int lid, int seq, int result);
    public native String InitLockTempkey(long httpClient, int lid, int count);
    public native String GetLockTempkey(long httpClient, int lid);
    public native String ShareLockTempkey(long httpClient, int lid, String tel);
    public native String DeleteLockTempkey(long httpClient, int lid);
    public native String HandleLockAlarm(long httpClient, int lid);
    /**
     * GetLockOpenLogs pages with page and pagesize and also takes start and end ints;
     * Third_GetLockOptLogs below takes only the paging pair.
     */
    public native String GetLockOpenLogs(long httpClient, int lid, int page, int pagesize, int start, int end);
    public native String GetLockPassword(long httpClient, int lid, int monent,int ttl);
    public native String ShareLockPwd(long httpClient,int lid,int monent,int ttl,String tel);
    public native String GetLockSeq(long httpClient, int lid);
    public native String PushLockTimeSyncResult(long httpClient, int lid, int seq, int result);
    public native String FaceIdentify(long httpClient, String faceId, String idcard, String photo);

    /**
     * The Third_ methods repeat most lock calls with the same handle-first shape and are the only
     * request methods the SDK wrapper calls; Third_OpenLock adds an extrainfo string that OpenLock
     * lacks.
     */
    public native String Third_InitLock(long httpClient, String macAddr);
    public native String Third_ForceInitLock(long httpClient, int lid);
    public native String Third_GetLockInfo(long httpClient, int lid);
    public native String Third_GetLocksInfo(long httpClient, int[] lids);
    public native String Third_GetLockInfoByMac(long httpClient, String macAddr);
    public native String Third_GetGetLocksInfoByMac(long httpClient, String[] macAddrs);
    public native String Third_OpenLock(long httpClient, int lid,String extrainfo);
    public native String Third_OpenLockByFace(long httpClient, int lid, String faceid, String tel, String path);
    public native String Third_PushLockOpenResult(long httpClient, int lid, int seq, int result);
    public native String Third_PushLockOpenByToothResult(long httpClient, int lid, int seq, int result);
    public native String Third_LockAlarmHanlde(long httpClient, int lid);
    public native String Third_GetLockState(long httpClient, int lid);
    public native String Third_HandleLockAlarm(long httpClient, int lid);
    public native String Third_GetLockOptLogs(long httpClient, int lid, int page, int pagesize);
    public native String Third_GetLockPassword(long httpClient, int lid, int monent,int ttl);
    public native String Third_ShareLockPwd(long httpClient,int lid,int monent,int ttl,String tel);
    public native String Third_GetLockSeq(long httpClient, int lid);
    public native String Third_PushLockTimeSyncResult(long httpClient, int lid, int seq, int result);

}
