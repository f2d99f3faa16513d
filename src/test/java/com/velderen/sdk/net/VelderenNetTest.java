/*
 * Runs the same cloud requests through VelderenNet, whose NetCallback hands back only the response
 * body as a string, so even a network failure arrives as a JSON body whose code is below 200.
 * setUp starts a LockCloud, turns debug on and initializes under app-2; tearDown destroys the
 * instance and stops the cloud. Beyond the lookups, the tests cover raising and clearing the
 * alarm, network availability and re-initializing after destroyInstance.
 */
package com.velderen.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.velderen.sdk.Waits;
import com.velderen.stubs.LockCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class VelderenNetTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private LockCloud cloud;
    private VelderenNet net;

    @Before
    public void setUp() throws Exception {
        cloud = LockCloud.start();
        VelderenNet.setDebug(true);
        // Both server URLs point at the same cloud, so a request reaches it whichever URL the
        // client uses.
        VelderenNet.initialize("app-2", cloud.url(), cloud.url());
        net = VelderenNet.getInstance();
    }

    @After
    public void tearDown() {
        // getInstance returns null after destroyInstance, so this check keeps tearDown from
        // calling a method on null.
        if (VelderenNet.getInstance() != null) VelderenNet.getInstance().destroyInstance();
        cloud.stop();
    }

    private JSONObject call(Consumer<NetCallback> request) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        // The callback's one method takes the body string, so a method reference to set is enough.
        request.accept(body::set);
        return new JSONObject(Waits.await(body));
    }

    private JSONObject data(Consumer<NetCallback> request) throws Exception {
        JSONObject answer = call(request);
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        return answer.optJSONObject("data");
    }

    private JSONObject init(String mac) throws Exception {
        return data(cb -> net.faLockInitLock(mac, cb));
    }

    @Test
    public void initLock() throws Exception {
        assertEquals(MAC, init(MAC).getString("lock_mac"));
    }

    @Test
    public void forceInitLock() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals(MAC, data(cb -> net.faLockForceInitLock(id, cb)).getString("lock_mac"));
    }

    @Test
    public void getLockInfo() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals(MAC, data(cb -> net.faLockGetLockInfo(id, cb)).getString("lock_mac"));
    }

    @Test
    public void getLocksInfo() throws Exception {
        int id = init(MAC).getInt("lock_id");
        init("AA:BB:CC:DD:EE:02");
        // Only the requested ids are looked up: the second registered lock is not asked for and 77
        // is unknown, which leaves one entry.
        JSONArray locks = call(cb -> net.faLockGetLocksInfo(new int[]{id, 77}, cb)).getJSONArray("data");
        assertEquals(1, locks.length());
        assertEquals(MAC, locks.getJSONObject(0).getString("lock_mac"));
    }

    @Test
    public void getLockInfoByMac() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals(id, data(cb -> net.faLockGetLockInfoByMac(MAC, cb)).getInt("lock_id"));
    }

    @Test
    public void getLocksInfoByMac() throws Exception {
        init(MAC);
        int other = init("AA:BB:CC:DD:EE:02").getInt("lock_id");
        // The answer follows request order, so the lock registered second comes first.
        JSONArray locks = call(cb -> net.faLockGetLocksInfoByMac(new String[]{"AA:BB:CC:DD:EE:02", MAC}, cb)).getJSONArray("data");
        assertEquals(2, locks.length());
        assertEquals(other, locks.getJSONObject(0).getInt("lock_id"));
    }

    @Test
    public void openLock() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        assertEquals(lock.getInt("seq") + 1, data(cb -> net.faLockOpenLock(id, cb)).getInt("seq"));
    }

    @Test
    public void openLockByFace() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        String image = VelderenHttpTest.image();
        // The name includes a character outside the Basic Multilingual Plane, and it must not make
        // the request fail.
        assertEquals(lock.getInt("seq") + 1, data(cb -> net.faLockOpenLockByFace(id, "陈𠮷", "110", image, cb)).getInt("seq"));
    }

    @Test
    public void pushLockOpenResults() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int seq = data(cb -> net.faLockOpenLock(id, cb)).getInt("seq");
        // Pushing the seq from the open echoes it back and sets the state to 1.
        assertEquals(seq, data(cb -> net.faLockPushLockOpenResult(id, seq, 0, cb)).getInt("seq"));
        assertEquals(1, data(cb -> net.faLockGetLockState(id, cb)).getInt("state"));
        int next = data(cb -> net.faLockOpenLock(id, cb)).getInt("seq");
        // A BLE result of 1 for the next seq is answered with state 1 and raises the alarm.
        assertEquals(1, data(cb -> net.faLockPushLockOpenByBleResult(id, next, 1, cb)).getInt("state"));
        assertEquals(1, data(cb -> net.faLockGetLockState(id, cb)).getInt("alarm"));
    }

    @Test
    public void lockAlarmHandle() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int seq = data(cb -> net.faLockOpenLock(id, cb)).getInt("seq");
        data(cb -> net.faLockPushLockOpenResult(id, seq, 1, cb));
        // Handling the alarm raised by result 1 clears it back to 0.
        data(cb -> net.faLockLockAlarmHanlde(id, cb));
        assertEquals(0, data(cb -> net.faLockGetLockState(id, cb)).getInt("alarm"));
    }

    @Test
    public void getLockState() throws Exception {
        int id = init(MAC).getInt("lock_id");
        JSONObject state = data(cb -> net.faLockGetLockState(id, cb));
        assertEquals(id, state.getInt("lock_id"));
        assertEquals(0, state.getInt("state"));
    }

    @Test
    public void getLockOptLogsByPage() throws Exception {
        int id = init(MAC).getInt("lock_id");
        for (int i = 0; i < 3; i++) data(cb -> net.faLockOpenLock(id, cb));
        // Three opens make total 3; the logs array holds one entry for this page and size.
        JSONObject logs = data(cb -> net.faLockGetLockOptLogs(id, 1, 2, cb));
        assertEquals(3, logs.getInt("total"));
        assertEquals(1, logs.getJSONArray("logs").length());
    }

    @Test
    public void getLockPassword() throws Exception {
        int id = init(MAC).getInt("lock_id");
        JSONObject pwd = data(cb -> net.faLockGetLockPassword(id, 1000, 5000, cb));
        // effective_at echoes the start argument.
        assertEquals(1000, pwd.getInt("effective_at"));
        assertTrue(pwd.getString("password").matches("\\d{6}"));
    }

    @Test
    public void shareLockPassword() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals("13900000000", data(cb -> net.faLockShareLockPassword(id, 1000, 5000, "13900000000", cb)).getString("tel"));
    }

    @Test
    public void getLockSeqAndPushTimeSyncResult() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        int seq = data(cb -> net.faLockGetLockSeq(id, cb)).getInt("seq");
        assertEquals(lock.getInt("seq") + 1, seq);
        assertEquals(seq, data(cb -> net.faLockPushLockTimeSyncResult(id, seq, 0, cb)).getInt("seq"));
    }

    @Test
    public void networkAvailability() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(VelderenNet.isNetworkAvailable(context));
        // Robolectric reports an active network by default; clearing it makes isNetworkAvailable
        // return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(VelderenNet.isNetworkAvailable(context));
    }

    @Test
    public void destroyThenInitializeAgain() throws Exception {
        net.destroyInstance();
        // destroyInstance clears the singleton, and initialize with another app id makes a working
        // one again.
        assertNull(VelderenNet.getInstance());
        VelderenNet.initialize("app-3", cloud.url(), cloud.url());
        net = VelderenNet.getInstance();
        assertEquals(MAC, init(MAC).getString("lock_mac"));
    }

    @Test
    public void unknownLockAndMissingServer() throws Exception {
        // An unknown id answers 350 while the cloud is still running.
        assertEquals(350, call(cb -> net.faLockGetLockInfo(9, cb)).getInt("code"));
        cloud.stop();
        int code = call(cb -> net.faLockGetLockState(1, cb)).getInt("code");
        // With the cloud stopped, the failure arrives as a body whose code is below 200, and
        // NetCode maps that code to the message checked next.
        assertTrue(code < 200);
        assertEquals("网络访问出错了！", NetCode.getMessageForCode(code));
    }
}
