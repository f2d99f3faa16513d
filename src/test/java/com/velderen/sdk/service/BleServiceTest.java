/*
 * Drives BleService against a LockDevice attached under MAC, with the LE feature and the adapter
 * switched on in setUp and the service taken from its binder. Recorder implements all four
 * listener interfaces, so one object can follow connect, init, open, status and sync, and the
 * length of its result array shows which callback fired. Tests run initLock with fixed keys before
 * later commands and check the order of connection states and how links are replaced between two
 * locks. Others cover refusals: no LE, Bluetooth off, malformed arguments and a reply meant for
 * another command.
 */
package com.velderen.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velderen.sdk.Waits;
import com.velderen.sdk.service.listener.OnGetLockStateListener;
import com.velderen.sdk.service.listener.OnInitLockListener;
import com.velderen.sdk.service.listener.OnOpenLockListener;
import com.velderen.sdk.service.listener.OnSyncLockListener;
import com.velderen.stubs.LockDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private Application app;
    private LockDevice lock;
    private BleService ble;

    /** Records what the service reports: the connection states and the last result. */
    private static class Recorder implements OnInitLockListener, OnOpenLockListener, OnGetLockStateListener, OnSyncLockListener {
        final List<Integer> states = new ArrayList<>();
        /**
         * Holds the last result: one value for an init or sync status, three for an open (status,
         * hinge, lock), two for a lock status (hinge, lock).
         */
        final AtomicReference<int[]> result = new AtomicReference<>();

        @Override
        public void onConnecting(int state) {
            states.add(state);
        }

        @Override
        public void onResult(int status) {
            result.set(new int[]{status});
        }

        @Override
        public void onResult(int status, int hingeState, int lockState) {
            result.set(new int[]{status, hingeState, lockState});
        }

        @Override
        public void onResult(int hingeState, int lockState) {
            result.set(new int[]{hingeState, lockState});
        }

        /**
         * Returns at the first result; a result arriving later would overwrite it unseen.
         */
        int[] await() throws InterruptedException {
            return Waits.await(result);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = LockDevice.attach(MAC);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        ble = ((BleServiceBinder) service.onBind(new Intent())).getService();
    }

    /**
     * Initializes the adapter, then sends the fixed keys 1234567 and 7654321 with seq 42; a
     * successful init answers {0}.
     */
    private int[] init(String lockId) throws InterruptedException {
        assertTrue(ble.initialize());
        Recorder recorder = new Recorder();
        ble.initLock("1234567", "7654321", "42", lockId, MAC, recorder);
        return recorder.await();
    }

    @Test
    public void bindAndInitialize() {
        assertTrue(ble.initialize());
        assertTrue(ble.isBleEnabled());
    }

    @Test
    public void connectReportsEachStateAndDisconnect() throws InterruptedException {
        ble.initialize();
        Recorder recorder = new Recorder();
        // A lower-case MAC is accepted; states 1, 2 and 3 arrive in that order, and disconnect
        // adds 0.
        assertTrue(ble.connect(MAC.toLowerCase(), recorder));
        Waits.until(() -> recorder.states.size() == 3);
        assertEquals(Arrays.asList(1, 2, 3), recorder.states);
        ble.disconnect();
        Waits.until(() -> recorder.states.size() == 4);
        assertEquals(Arrays.asList(1, 2, 3, 0), recorder.states);

        assertTrue(ble.connect(MAC, recorder));
        // bluetoothGatt is read directly, and close must close that same GATT object.
        BluetoothGatt gatt = ble.bluetoothGatt;
        ble.close();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void initLockSendsKeysSeqAndLockIdInTwoPackets() throws InterruptedException {
        assertArrayEquals(new int[]{0}, init("305419896"));
        // The lock received the init as a 20-byte packet followed by a 10-byte one, and its fields
        // hold the decimal values of the strings sent, seq 42 included.
        assertEquals(Arrays.asList(20, 10), Arrays.asList(lock.packets.get(0).length, lock.packets.get(1).length));
        assertEquals(305419896, lock.lockId);
        assertEquals(1234567, lock.privateKey);
        assertEquals(7654321, lock.activeKey);
        assertEquals(42, lock.seq);
    }

    @Test
    public void openLockSucceedsOnlyForTheStoredLockId() throws InterruptedException {
        init("9");
        Recorder opened = new Recorder();
        ble.openLock("888888", "9", MAC, opened);
        int[] result = opened.await();
        // The first slot of the open result holds STATE_GATT_CONNECTED, not a 0 status; hinge 0
        // comes with lock value 9, the stored id, while the unknown id 10 gets hinge 1.
        assertEquals(BleService.STATE_GATT_CONNECTED, result[0]);
        assertEquals(0, result[1]);
        assertEquals(9, result[2]);
        Recorder refused = new Recorder();
        ble.openLock("888888", "10", MAC, refused);
        assertEquals(1, refused.await()[1]);
    }

    @Test
    public void lockStatusShowsWhatTheOpenLeft() throws InterruptedException {
        init("9");
        Recorder status = new Recorder();
        ble.getLockStatus("9", MAC, status);
        assertArrayEquals(new int[]{0, 0}, status.await());
        Recorder opened = new Recorder();
        ble.openLock("888888", "9", MAC, opened);
        opened.await();
        Recorder after = new Recorder();
        ble.getLockStatus("9", MAC, after);
        // The open leaves the second value at 1, against 0 straight after init.
        assertArrayEquals(new int[]{0, 1}, after.await());
    }

    @Test
    public void syncLockTimeChecksTheKeysGivenAtInit() throws InterruptedException {
        init("9");
        Recorder synced = new Recorder();
        ble.syncLockTime("1234567", "7654321", "43", "9", MAC, synced);
        // The same keys with seq 43 are accepted; a wrong active key returns status 1.
        assertArrayEquals(new int[]{0}, synced.await());
        Recorder refused = new Recorder();
        ble.syncLockTime("1234567", "1", "43", "9", MAC, refused);
        assertArrayEquals(new int[]{1}, refused.await());
    }

    @Test
    public void afterTheLinkDropsACommandReachesAnotherLockByItsMac() throws InterruptedException {
        String otherMac = "C0:FF:EE:00:00:02";
        LockDevice other = LockDevice.attach(otherMac);
        init("9");
        ble.disconnect();
        // Waits until disconnect has cleared the field, so the next command must open a new link
        // to the other MAC.
        Waits.until(() -> ble.bluetoothGatt == null);
        Recorder recorder = new Recorder();
        ble.initLock("111", "222", "7", "5", otherMac, recorder);
        assertArrayEquals(new int[]{0}, recorder.await());
        assertEquals(5, other.lockId);
    }

    @Test
    public void connectingAgainClosesTheOldLinkAndKeepsTheNewOne() throws InterruptedException {
        ble.initialize();
        Recorder first = new Recorder();
        ble.connect(MAC, first);
        Waits.until(() -> first.states.size() == 3);
        BluetoothGatt old = ble.bluetoothGatt;
        Recorder second = new Recorder();
        ble.connect(MAC, second);
        Waits.until(() -> second.states.size() == 3);
        // The second connect closes the old GATT and reports its own 1, 2, 3.
        assertTrue(shadowOf(old).isClosed());
        assertEquals(Arrays.asList(1, 2, 3), second.states);
    }

    @Test
    public void aCommandForAnotherLockGoesToItWhileTheFirstIsConnected() throws InterruptedException {
        LockDevice other = LockDevice.attach("C0:FF:EE:00:00:02");
        init("9");
        Recorder recorder = new Recorder();
        // Given in lower case while the first lock is still linked, this MAC must reach the other
        // lock and leave the first lock's id at 9.
        ble.initLock("111", "222", "7", "5", "c0:ff:ee:00:00:02", recorder);
        assertArrayEquals(new int[]{0}, recorder.await());
        assertEquals(5, other.lockId);
        assertEquals(9, lock.lockId);
    }

    @Test
    public void aCommandOnConnectedWaitsForTheServices() throws InterruptedException {
        ble.initialize();
        Recorder recorder = new Recorder();
        ble.connect(MAC, new Recorder() {
            @Override
            public void onConnecting(int state) {
                // The status command is issued from inside the connected callback, and its {0, 0}
                // reply must still arrive.
                if (state == BleService.STATE_GATT_CONNECTED) ble.getLockStatus("9", MAC, recorder);
            }
        });
        assertArrayEquals(new int[]{0, 0}, recorder.await());
    }

    @Test
    public void withoutBleInitializeFailsAndToasts() {
        // Turning the LE feature off makes initialize fail and show this toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(ble.initialize());
        assertEquals("您的设备不支持BLE蓝牙！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndSendsNothing() {
        ble.initialize();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, openLock starts the enable-request activity and the lock receives
        // no packet.
        ble.openLock("888888", "9", MAC, new Recorder());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(lock.packets.isEmpty());
    }

    @Test
    public void badArgumentsAreRefused() {
        ble.initialize();
        // A MAC with five groups makes connect return false.
        assertFalse(ble.connect("C0:FF:EE:00:00", new Recorder()));
        // Each command given an empty password, MAC, lock id or seq throws NullPointerException
        // instead of answering its listener.
        assertThrows(NullPointerException.class, () -> ble.openLock("", "9", MAC, new Recorder()));
        assertThrows(NullPointerException.class, () -> ble.initLock("1", "2", "3", "4", "", new Recorder()));
        assertThrows(NullPointerException.class, () -> ble.getLockStatus("", MAC, new Recorder()));
        assertThrows(NullPointerException.class, () -> ble.syncLockTime("1", "2", "", "4", MAC, new Recorder()));
    }

    @Test
    public void replyOfAnotherCmdIsNotDelivered() throws InterruptedException {
        init("9");
        List<Integer> results = new ArrayList<>();
        ble.openLock("888888", "9", MAC, new OnOpenLockListener() {
            @Override
            public void onConnecting(int state) {
            }

            @Override
            public void onResult(int status, int hingeState, int lockState) {
                results.add(hingeState);
            }
        });
        // Waits for the real open reply, so the later count checks only the injected notification.
        Waits.until(() -> results.size() == 1);
        // The lock pushes an init reply (03) while only an open listener waits.
        BluetoothGattCharacteristic notify = ble.bluetoothGatt.getServices().get(0).getCharacteristics().get(0);
        // The value is set on the first characteristic of the first service and handed straight to
        // the GATT callback, the way a notification from the lock would arrive.
        notify.setValue(new byte[]{(byte) 0xF5, 8, 3, 0x0A, 0, 0, 1, (byte) 0xF5});
        shadowOf(ble.bluetoothGatt).getGattCallback().onCharacteristicChanged(ble.bluetoothGatt, notify);
        // Idling the main looper lets any posted delivery run before the count is checked; the
        // list must still hold only the first hinge value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(0), results);
    }
}
