package com.velderen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE lock, on Robolectric's Bluetooth shadows. Attached to a MAC, it accepts
 * each GATT connection a moment later, then offers the cdd0 service with cdd1 (notify) and cdd2
 * (write), gathers the packets written to cdd2 into a frame, decodes its fields by the menu byte
 * and answers on cdd1 with a frame (menu 0x0A: info, result code) computed from what it was sent
 * and from its own state.
 */
public final class LockDevice {
    private static final UUID SERVICE = UUID.fromString("0000cdd0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000cdd1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000cdd2-0000-1000-8000-00805f9b34fb");

    /** Every packet written to cdd2, in order. */
    public final List<byte[]> packets = new ArrayList<>();
    /** What init stored. */
    public int lockId, privateKey, activeKey, seq;
    private boolean initialized;
    private int state, alarm;

    private final String mac;
    /** The cdd2 characteristics this lock offered, on every connection so far. */
    private final List<BluetoothGattCharacteristic> offered = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private LockDevice(String mac) {
        this.mac = mac;
    }

    public static LockDevice attach(String mac) {
        LockDevice lock = new LockDevice(mac);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(lock::connected);
        return lock;
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        offered.add(write);
        service.addCharacteristic(write);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // As on a phone, a drop is reported a moment later, and not to a closed client.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    main.post(() -> {
                        if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
                    });
                    return;
                }
                app.onConnectionStateChange(g, status, newState);
                // Robolectric's discovery is instant; a lock's services show up a moment after the
                // link, and then the discovery the app started completes.
                main.post(() -> {
                    shadowOf(g).addDiscoverableService(service);
                    g.discoverServices();
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                // A phone sends a write to its characteristic's own device, so another lock's
                // characteristic never reaches this one.
                if (!offered.contains(ch)) return;
                byte[] packet = ch.getValue();
                packets.add(packet);
                frame.write(packet, 0, packet.length);
                byte[] bytes = frame.toByteArray();
                if (bytes.length >= 2 && bytes.length >= (bytes[1] & 0xFF)) {
                    frame.reset();
                    byte[] reply = answer(bytes);
                    if (reply != null) {
                        main.post(() -> {
                            notify.setValue(reply);
                            app.onCharacteristicChanged(g, notify);
                        });
                    }
                }
                app.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(g, ch);
            }
        });
        // A real link comes up a moment after the request.
        main.post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /** Decodes a frame (F5, length, cmd, menu, fields, XOR check, F5) and computes the reply. */
    private byte[] answer(byte[] f) {
        int length = f[1] & 0xFF, check = 0;
        if ((f[0] & 0xFF) != 0xF5 || length < 6 || (f[length - 1] & 0xFF) != 0xF5) return null;
        for (int i = 1; i < length - 2; i++) check ^= f[i];
        if ((check & 0xFF) != (f[length - 2] & 0xFF)) return null;
        int cmd = f[2] & 0xFF, menu = f[3] & 0xFF;
        // Sizes of the fields of bits 6..0; the key (bit 7) takes what is left: 4 or 12 bytes.
        int[] sizes = {4, 4, 12, 1, 1, 1, 4};
        int rest = length - 6;
        for (int bit = 6; bit >= 0; bit--) {
            if ((menu >> bit & 1) == 1) rest -= sizes[6 - bit];
        }
        int at = 4;
        int[] keys = new int[3];
        if ((menu >> 7 & 1) == 1) {
            for (int k = 0; k < rest / 4; k++, at += 4) keys[k] = readInt(f, at);
        }
        int frameSeq = 0, frameLockId = 0;
        if ((menu >> 6 & 1) == 1) {
            frameSeq = readInt(f, at);
            at += 4;
        }
        if ((menu >> 5 & 1) == 1) frameLockId = readInt(f, at);
        int info = 0, code;
        switch (cmd) {
            case 0x02:
                lockId = frameLockId;
                privateKey = keys[1];
                activeKey = keys[2];
                seq = frameSeq;
                initialized = true;
                code = 0;
                break;
            case 0x0E:
                info = frameLockId & 0xFF;
                if (initialized && frameLockId == lockId) {
                    state = 1;
                    code = 0;
                } else {
                    alarm = 1;
                    code = 1;
                }
                break;
            case 0x15:
                info = alarm;
                code = state;
                break;
            case 0x29:
                code = initialized && frameLockId == lockId && keys[1] == privateKey && keys[2] == activeKey ? 0 : 1;
                break;
            default:
                return null;
        }
        byte[] reply = {(byte) 0xF5, 8, (byte) (cmd + 1), 0x0A, (byte) info, (byte) code, 0, (byte) 0xF5};
        for (int i = 1; i < 6; i++) reply[6] ^= reply[i];
        return reply;
    }
}
