/*
 * Exercises each VelderenHttp request against a LockCloud started in setUp, with the client
 * initialized under app-1. call() merges the two callbacks into one JSON object and maps a
 * transport failure to code -1; data() also asserts code 200 and returns the data member. Most
 * tests register a lock first and chain its lock_id and seq into later requests. The rest check
 * refusals by code (350, 358, 400), and check that a refused connection or a truncated body
 * reaches onFailure.
 */
package com.velderen.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velderen.sdk.Waits;
import com.velderen.stubs.LockCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class VelderenHttpTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private LockCloud cloud;
    private VelderenHttp http;

    @Before
    public void setUp() throws IOException {
        cloud = LockCloud.start();
        // aBodyCutShortReachesOnFailure re-initializes with another URL but keeps using this
        // reference, so it expects initialize to affect an instance that was already fetched.
        VelderenHttp.initialize("app-1", cloud.url(), null, true);
        http = VelderenHttp.getInstance();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Writes an all-black 8 by 8 PNG to a temp file and returns its path, because the face calls
     * take a file path; VelderenNetTest uses it too.
     */
    static String image() throws IOException {
        File png = File.createTempFile("face", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.getPath();
    }

    private JSONObject call(Consumer<VelderenHttpCallback> request) throws Exception {
        AtomicReference<String> json = new AtomicReference<>();
        request.accept(new VelderenHttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is stored as code -1 so tests can assert it like a server
                // code.
                json.set("{\"code\":-1}");
            }

            @Override
            public void onResponse(int netCode, String message, String body) {
                json.set(body);
            }
        });
        // Blocks through Waits until either callback has stored a string.
        return new JSONObject(Waits.await(json));
    }

    private JSONObject data(Consumer<VelderenHttpCallback> request) throws Exception {
        JSONObject answer = call(request);
        // The whole answer is the assertion message, so a refused call shows its code and text.
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        // optJSONObject yields null when data is absent or is not an object; the batch lookups
        // answer with an array, so they go through call() instead.
        return answer.optJSONObject("data");
    }

    private JSONObject init(String mac) throws Exception {
        return data(cb -> http.faLockInitLock(mac, cb));
    }

    @Test
    public void initLock() throws Exception {
        JSONObject lock = init(MAC);
        assertEquals(MAC, lock.getString("lock_mac"));
        // Both keys must parse as positive ints.
        assertTrue(lock.getInt("private_key") > 0 && lock.getInt("active_key") > 0);
    }

    @Test
    public void forceInitLock() throws Exception {
        int id = init(MAC).getInt("lock_id");
        JSONObject lock = data(cb -> http.faLockForceInitLock(id, cb));
        assertEquals(id, lock.getInt("lock_id"));
        assertEquals(MAC, lock.getString("lock_mac"));
    }

    @Test
    public void getLockInfoById() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals(MAC, data(cb -> http.faLockGetLockInfo(id, cb)).getString("lock_mac"));
    }

    @Test
    public void getLocksInfoByIds() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int other = init("AA:BB:CC:DD:EE:02").getInt("lock_id");
        // Asks for other, id and the unknown 99: the unknown id is dropped and the rest come back
        // in request order, so MAC, the second id asked for, sits at index 1.
        JSONArray locks = call(cb -> http.faLockGetLocksInfo(new int[]{other, id, 99}, cb)).getJSONArray("data");
        assertEquals(2, locks.length());
        assertEquals(MAC, locks.getJSONObject(1).getString("lock_mac"));
    }

    @Test
    public void getLockInfoByMac() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals(id, data(cb -> http.faLockGetLockInfoByMac(MAC, cb)).getInt("lock_id"));
    }

    @Test
    public void getLocksInfoByMacs() throws Exception {
        int id = init(MAC).getInt("lock_id");
        // The all-zero MAC was never registered and is left out of the array.
        JSONArray locks = call(cb -> http.faLockGetLocksInfoByMac(new String[]{MAC, "00:00:00:00:00:00"}, cb)).getJSONArray("data");
        assertEquals(1, locks.length());
        assertEquals(id, locks.getJSONObject(0).getInt("lock_id"));
    }

    @Test
    public void openLockAdvancesSeq() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        JSONObject opened = data(cb -> http.faLockOpenLock(id, cb));
        // Each cloud open hands out the next seq, e.g. a registration seq of 5 makes the open
        // return 6.
        assertEquals(lock.getInt("seq") + 1, opened.getInt("seq"));
    }

    @Test
    public void openLockByFace() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        String image = image();
        JSONObject opened = data(cb -> http.faLockOpenLockByFace(id, "Li", "110", image, cb));
        assertEquals(lock.getInt("seq") + 1, opened.getInt("seq"));
        // An empty image path is refused with code 400 instead of opening the lock.
        assertEquals(400, call(cb -> http.faLockOpenLockByFace(id, "Li", "110", "", cb)).getInt("code"));
    }

    @Test
    public void faceIdentify() throws Exception {
        String image = image();
        JSONObject face = data(cb -> http.faLockFaceIdentify("Li", "110", image, cb));
        assertEquals("110", face.getString("id_num"));
        // Identifying the same name, id number and image twice returns the same face_id.
        assertEquals(face.getString("face_id"), data(cb -> http.faLockFaceIdentify("Li", "110", image, cb)).getString("face_id"));
    }

    @Test
    public void pushOpenResultSetsState() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int seq = data(cb -> http.faLockOpenLock(id, cb)).getInt("seq");
        // Pushing result 0 with the seq this open handed out sets the cloud state to 1;
        // failedOpenResultRaisesAlarm pushes 1 instead.
        data(cb -> http.faLockPushLockOpenResult(id, seq, 0, cb));
        assertEquals(1, data(cb -> http.faLockGetLockState(id, cb)).getInt("state"));
    }

    @Test
    public void getLockState() throws Exception {
        int id = init(MAC).getInt("lock_id");
        JSONObject state = data(cb -> http.faLockGetLockState(id, cb));
        assertEquals(id, state.getInt("lock_id"));
        assertEquals(0, state.getInt("state"));
    }

    @Test
    public void getLockOptLogs() throws Exception {
        int id = init(MAC).getInt("lock_id");
        data(cb -> http.faLockOpenLock(id, cb));
        data(cb -> http.faLockOpenLock(id, cb));
        JSONObject logs = data(cb -> http.faLockGetLockOptLogs(id, 1, 5, cb));
        // total counts both opens, while the logs array holds only the one entry that this page
        // and size return.
        assertEquals(2, logs.getInt("total"));
        assertEquals(1, logs.getJSONArray("logs").length());
    }

    @Test
    public void getLockPassword() throws Exception {
        int id = init(MAC).getInt("lock_id");
        JSONObject pwd = data(cb -> http.faLockGetLockPassword(id, 1000, 2000, cb));
        // expire echoes the end argument, and the password is six digits.
        assertEquals(2000, pwd.getInt("expire"));
        assertTrue(pwd.getString("password").matches("\\d{6}"));
    }

    @Test
    public void shareLockPassword() throws Exception {
        int id = init(MAC).getInt("lock_id");
        assertEquals("13800000000", data(cb -> http.faLockShareLockPassword(id, 1000, 2000, "13800000000", cb)).getString("tel"));
    }

    @Test
    public void getLockSeqAndPushTimeSyncResult() throws Exception {
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        int seq = data(cb -> http.faLockGetLockSeq(id, cb)).getInt("seq");
        assertEquals(lock.getInt("seq") + 1, seq);
        assertEquals(seq, data(cb -> http.faLockPushLockTimeSyncResult(id, seq, 0, cb)).getInt("seq"));
    }

    @Test
    public void passwordSetUnderUidOpensUntilDeleted() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int now = (int) (System.currentTimeMillis() / 1000);
        // The window starts 60 s in the past, so the password is valid at once; uid 7 is the value
        // the remote open must report.
        String pwd = data(cb -> http.faLockGetAndSetPwd(now - 60, now + 3600, id, 7, cb)).getString("password");
        assertEquals(7, data(cb -> http.faLockOpenLockRemoteByPwd(id, pwd, cb)).getInt("uid"));
        data(cb -> http.faLockDelPwd(id, 7, cb));
        // After deletion the password no longer opens the lock, and a second delete of uid 7 is
        // refused; both answer 358.
        assertEquals(358, call(cb -> http.faLockOpenLockRemoteByPwd(id, pwd, cb)).getInt("code"));
        assertEquals(358, call(cb -> http.faLockDelPwd(id, 7, cb)).getInt("code"));
    }

    @Test
    public void unknownLockAndSeqMismatchAreRefused() throws Exception {
        // 350 answers an id or MAC the cloud never registered, here before any lock exists.
        assertEquals(350, call(cb -> http.faLockGetLockInfo(42, cb)).getInt("code"));
        assertEquals(350, call(cb -> http.faLockGetLockInfoByMac(MAC, cb)).getInt("code"));
        JSONObject lock = init(MAC);
        int id = lock.getInt("lock_id");
        int wrongSeq = lock.getInt("seq") + 5;
        // A seq five past the registered one is refused with 358 rather than recorded.
        assertEquals(358, call(cb -> http.faLockPushLockOpenResult(id, wrongSeq, 0, cb)).getInt("code"));
    }

    @Test
    public void failedOpenResultRaisesAlarm() throws Exception {
        int id = init(MAC).getInt("lock_id");
        int seq = data(cb -> http.faLockOpenLock(id, cb)).getInt("seq");
        data(cb -> http.faLockPushLockOpenResult(id, seq, 1, cb));
        JSONObject state = data(cb -> http.faLockGetLockState(id, cb));
        assertEquals(1, state.getInt("alarm"));
        assertEquals(0, state.getInt("state"));
    }

    @Test
    public void emptyIdListSendsNothing() throws Exception {
        // An empty or null id array returns null, and the null callback is never touched.
        assertNull(http.faLockGetLocksInfo(new int[0], null));
        assertNull(http.faLockGetLocksInfo(null, null));
    }

    @Test
    public void noServerReachesOnFailure() throws Exception {
        cloud.stop();
        // With the cloud stopped, the connection is refused and onFailure maps it to -1.
        assertEquals(-1, call(cb -> http.faLockGetLockState(1, cb)).getInt("code"));
    }

    @Test
    public void aBodyCutShortReachesOnFailure() throws Exception {
        // Port 0 takes a free port; this one-connection server answers a single request by hand.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    // Reads header lines up to the blank one, taking the length after the 15
                    // characters of content-length:, then drains that many body characters so the
                    // request is fully read.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    for (int i = 0; i < length; i++) in.read();
                    // Announces 100 body bytes but sends 7, then closes the socket at the end of
                    // the try, so the client hits end of stream mid-body and must report
                    // onFailure, not onResponse.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"code\"".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            VelderenHttp.initialize("app-1", "http://127.0.0.1:" + server.getLocalPort(), null, true);
            assertEquals(-1, call(cb -> http.faLockGetLockState(1, cb)).getInt("code"));
        }
    }
}
