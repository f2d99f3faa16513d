/*
 * A bound Android service that keeps one Bluetooth LE GATT link to a lock and exchanges command
 * packets with it. initialize obtains the adapter, connect opens a GATT client, and gattCallback
 * tracks connectionState and starts service discovery once the link is up. The command methods
 * openLock, initLock, getLockStatus and syncLockTime store the target address and a listener,
 * build packets with PacketBuilder and pass them to writeData. writeData either writes them to the
 * characteristic found under "cdd2" or queues them in pendingData, which onServicesDiscovered
 * replays. Replies arriving by notification or read are turned into hex text, parsed into a Frame
 * and routed by command code to the registered listener, with every listener call posted to the
 * main looper.
 */
package com.velderen.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.velderen.sdk.protocol.Frame;
import com.velderen.sdk.service.listener.OnGetLockStateListener;
import com.velderen.sdk.service.listener.OnInitLockListener;
import com.velderen.sdk.service.listener.OnLockConnectListener;
import com.velderen.sdk.service.listener.OnOpenLockListener;
import com.velderen.sdk.service.listener.OnSyncLockListener;
import com.velderen.sdk.utils.DataFrameCodec;
import com.velderen.sdk.utils.MyLog;
import com.velderen.sdk.utils.PacketBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙连接服务<br>
 * <p>
 * 流程：connect——》onConnecting——》STATE_GATT_CONNECTED状态时调用一次discoverServices()
 **/

public class BleService extends Service {

    /**
     * Prefix added to most log messages written by the callback and the command methods.
     */
    String tag = BleService.class.getSimpleName();

    // manages Bluetooth adapter through BluetoothManager
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    BluetoothGatt bluetoothGatt;

    /**
     * Holds one of the STATE_ constants below. It is written by connect, the GATT callback and
     * close, and writeData reads it to choose between writing, queueing and reconnecting.
     */
    int connectionState = STATE_GATT_DISCONNECTED;
    // 蓝牙的连接状态
    public static final int STATE_GATT_DISCONNECTED = 0;
    public static final int STATE_GATT_CONNECTING = 1;
    public static final int STATE_GATT_CONNECTED = 2;
    /**
     * Only passed to listener.onConnecting; connectionState is never set to it and stays
     * STATE_GATT_CONNECTED after discovery.
     */
    public static final int STATE_SERVICE_DISCOVERED = 3;

    /**
     * Address of the lock the next write is meant for. connect stores its upper-cased form, while
     * the command methods store their mac argument exactly as given.
     */
    private String deviceAddress = "";

    /**
     * Packets saved by writeData while the link is not ready. They are replayed only while
     * hasPendingWrite is set; close and a finished write clear that flag.
     */
    ArrayList pendingData;
    boolean hasPendingWrite;
    // 延时任务
    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Handles no messages itself; the service only posts Runnables to it, so listener reports
        // and the delayed replay run on the main thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Set only by connect: true when the address differs from the stored one. writeData then
     * searches the services for characteristics again, even if it still holds some.
     */
    private volatile boolean newDevice;

    /**
     * Single listener for both link and reply reports. The command methods replace it, connect
     * replaces it after issuing connectGatt, and close clears it. Reply routing casts it to the
     * subtype that matches the command code.
     */
    OnLockConnectListener listener;

    /**
     * Found by UUID substring in writeData and kept across writes on one GATT client. close()
     * drops them with the client, so writeData looks them up again on the next link.
     */
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;

    /**
     * onCreate, onStart and onStartCommand only log and defer to Service.
     */
    @Override
    public void onCreate() {
        MyLog.e("onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        MyLog.e("onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.e("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance, so clients call the service's
        // public methods directly.
        MyLog.e("onBind");
        // 当使用bindService()方法时，必须有一个onBinder方法的实现来返回IBinder对象
        // 提供给客户端，让客户端访问此Service
        return new BleServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyLog.e("onUnbind");
        // disconnect must come before close, because close nulls bluetoothGatt and disconnect
        // returns early when it is null.
        disconnect();
        close();
        // Any later connect on this instance passes this null value to connectGatt.
        gattCallback = null;
        return super.onUnbind(intent);
    }

    /**
     * 初始化蓝牙<br>
     * 应该在使用BleService之前初始化<br>
     * <p>
     * if the device support BLE function
     */
    public boolean initialize() {

        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The toast is shown from the service context; the method then reports failure without
            // touching the manager or adapter.
            Toast.makeText(this, "您的设备不支持BLE蓝牙！", Toast.LENGTH_SHORT).show();
            return false;
        }

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                MyLog.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // JELLY_BEAN_MR2 is API 18. True is returned only at that level or above, and only when
        // both the manager and the adapter were obtained; both are cached, so repeat calls reuse
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (bluetoothAdapter == null) {
                MyLog.e("Unable to obtain a BluetoothAdapter.");
                return false;
            }
            return true;
        } else {
            MyLog.e("APT level less JELLY_BEAN_MR2");
            return false;
        }
    }


    /**
     * 请求打开蓝牙
     */
    public void requestBleOpen() {
        // Does nothing before initialize has set the adapter. FLAG_ACTIVITY_NEW_TASK is required
        // because startActivity is called from a Service context, not an Activity.
        if (bluetoothAdapter != null && !isBleEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 蓝牙是否已经开启
     */
    public boolean isBleEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(String address, OnLockConnectListener listener) {
        try {
            if (bluetoothAdapter == null) {
                MyLog.e("BluetoothAdapter为null");
                return false;
            }

            // checkBluetoothAddress accepts only upper-case hex, so "aa:bb:cc:dd:ee:ff" passes
            // only after this step. A null or empty address skips this and fails the check below.
            if (!TextUtils.isEmpty(address)) {
                address = address.toUpperCase();
            }

            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                MyLog.e("蓝牙mac地址格式有误:" + address);
                return false;
            }

            // equals is case-sensitive and compares against whatever address was stored last,
            // either by connect or by a command method.
            if (address.equals(deviceAddress)) {
                // 同一设备
                newDevice = false;
            } else {
                newDevice = true;
            }
            // The old link is disconnected and its client closed before connectGatt replaces it, so
            // it holds no GATT client slot and its late disconnect event cannot close the new link.
            if (deviceAddress != null && bluetoothGatt != null && connectionState != STATE_GATT_DISCONNECTED) {
                // 先断开原来的连接
                disconnect();
                close();
            }

            // Reached only with an address that passed the format check.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                MyLog.w("BluetoothDevice设备未发现，无法连接！");
                return false;
            }

            // 连接前稍作等待
            Thread.sleep(200);
            // The 200 ms sleep above blocks the caller's thread first. autoConnect false asks for
            // a direct connection attempt, and the outcome arrives later in
            // gattCallback.onConnectionStateChange.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            MyLog.d("正在连接蓝牙设备");

            // Recorded only after connectGatt has been issued. The early returns before the old
            // link is closed leave the previous listener, address and state in place.
            this.listener = listener;
            deviceAddress = address;
            connectionState = STATE_GATT_CONNECTING;
            // The report is posted rather than called here, so the listener hears
            // STATE_GATT_CONNECTING on the main thread after connect has returned true.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BleService.this.listener != null) {
                        //handler 连接状态
                        BleService.this.listener.onConnecting(STATE_GATT_CONNECTING);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            // Rethrows the InterruptedException from the sleep, or any runtime exception,
            // unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MyLog.w("disconnect BluetoothAdapter not initialized");
            return;
        }
        // Only starts the disconnect. The STATE_DISCONNECTED event later reaches gattCallback,
        // which calls close.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    public void close() {
        // A second call returns here because the first one nulled bluetoothGatt. pendingData is
        // kept, but with the flag cleared it is not replayed. The characteristics belong to the
        // released client and go with it.
        if (bluetoothGatt == null) {
            return;
        }
        // Releases the client. Every later write has to go through connect again.
        bluetoothGatt.close();
        bluetoothGatt = null;
        notifyCharacteristic = writeCharacteristic = null;
        // A reply that arrives after this point finds no listener and is not reported.
        listener = null;
        // Resetting the state makes the next writeData call reconnect and queue, instead of
        // writing.
        connectionState = STATE_GATT_DISCONNECTED;
        hasPendingWrite = false;
    }


    // ////////////////////////Callback////////////////////////////////////

    // Various callback methods defined by the BLE API.
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // status is not checked: newState alone picks the branch, so a failed attempt that ends in
        // STATE_DISCONNECTED also runs close.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) { // 已连接
                // successfully connected to the GATT server
                connectionState = STATE_GATT_CONNECTED;
                MyLog.i(tag + "GATT已连接");
                //handler 连接状态
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BleService.this.listener != null) {
                            //handler 连接状态
                            BleService.this.listener.onConnecting(STATE_GATT_CONNECTED);
                        }
                    }
                });

                // Adopts the client the event came from, so later writes and discovery use it.
                bluetoothGatt = gatt;
                // 发现服务
                boolean discoverServices = gatt.discoverServices();
                // Discovery completes in onServicesDiscovered; until then writeData only queues,
                // because getServices() is empty.
                MyLog.i(tag + "正在发现服务:" + discoverServices);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 已断开
                // disconnected from the GATT Server
                connectionState = STATE_GATT_DISCONNECTED;
                MyLog.i(tag + "GATT 连接已断开！");
                //handler 连接状态
                // Taken now: close() below clears the listener before the posted report runs.
                final OnLockConnectListener disconnectedListener = BleService.this.listener;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disconnectedListener != null) {
                            //handler 连接状态
                            disconnectedListener.onConnecting(STATE_GATT_DISCONNECTED);
                        }
                    }
                });
                // Called after the report is posted. The posted Runnable uses the captured
                // listener, and close resets state so the next writeData reconnects.
                BleService.this.close();

            } else {
                // Intermediate states such as connecting or disconnecting are only logged;
                // connectionState does not change.
                MyLog.i(tag + "GATT newState=" + newState);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Adopting gatt here keeps bluetoothGatt pointing at the client whose services
                // were found.
                bluetoothGatt = gatt;
                MyLog.i(tag + "GATT service已被发现");
                //handler 连接状态
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BleService.this.listener != null) {
                            //handler 连接状态
                            BleService.this.listener.onConnecting(STATE_SERVICE_DISCOVERED);
                        }
                    }
                });
                // The replay runs 50 ms later on the main thread, so writeData's 100 ms sleeps
                // then block that thread. pendingData is read when the Runnable runs, so a batch
                // queued in the meantime is the one sent.
                if (hasPendingWrite) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BleService.this.writeData(pendingData);
                            } catch (Exception e) {
                                // A failure during replay is only printed; the listener gets no
                                // report, and hasPendingWrite stays set.
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                }

            } else {
                // On failure no report is posted, and any queued packets stay queued.
                MyLog.w("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MyLog.i(tag + "GATT onCharacteristicRead 读取characteristic数据");
                byte[] data = characteristic.getValue();
                // Values shorter than 5 bytes are dropped without a report.
                if (data != null && data.length >= 5) {
                    StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));
                    String hexString = stringBuilder.toString();
                    MyLog.i(tag + hexString);

                    //解析返回的数据Frame
                    Frame frame = DataFrameCodec.parseFrame(hexString);
                    MyLog.i("data = " + frame);
                    if (frame == null) {
                        MyLog.e("data is null");
                        return;
                    }
                    //命令
                    String cmd = frame.getCmd();
                    //执行成功结果
                    int state = frame.getDataMenu().getCode();
                    // The command is matched as two-character hex text. Only 0F, 03, 2A and 16 are
                    // routed; any other code is dropped after parsing.
                    if ("0F".equals(cmd)) {
                        //开锁命令0F
                        //锁号
                        final int lockNo = frame.getDataMenu().getVersion();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener and connectionState are read when the Runnable
                                // runs, not when the reply arrived. A listener set by a newer
                                // command in between receives this reply only if its type matches.
                                if (BleService.this.listener != null && BleService.this.listener instanceof OnOpenLockListener) {
                                    OnOpenLockListener listener = (OnOpenLockListener) BleService.this.listener;
                                    //handler 连接状态
                                    listener.onConnecting(connectionState);
                                    // The first argument is connectionState, which is
                                    // STATE_GATT_CONNECTED while the link is up, never
                                    // STATE_SERVICE_DISCOVERED.
                                    listener.onResult(connectionState, state, lockNo);
                                }
                            }
                        });
                    } else if ("03".equals(cmd)) {
                        //初始化。03
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reply to the setup packets: the listener gets the frame's code.
                                if (BleService.this.listener != null && BleService.this.listener instanceof OnInitLockListener) {
                                    OnInitLockListener listener = (OnInitLockListener) BleService.this.listener;
                                    //handler 连接状态
                                    listener.onConnecting(connectionState);
                                    listener.onResult(state);
                                }
                            }
                        });
                    } else if ("2A".equals(cmd)) {
                        //同步锁时间。2A
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reply to the time-sync packets, handled the same way as 03.
                                if (BleService.this.listener != null && BleService.this.listener instanceof OnSyncLockListener) {
                                    OnSyncLockListener listener = (OnSyncLockListener) BleService.this.listener;
                                    //handler 连接状态
                                    listener.onConnecting(connectionState);
                                    listener.onResult(state);
                                }
                            }
                        });
                    } else if ("16".equals(cmd)) {
                        // 获取锁状态信息
                        final int alarmInfo = frame.getDataMenu().getVersion();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reply to the status request: getVersion is passed as alarm
                                // information, followed by the code.
                                if (BleService.this.listener != null && BleService.this.listener instanceof OnGetLockStateListener) {
                                    OnGetLockStateListener listener = (OnGetLockStateListener) BleService.this.listener;
                                    //handler 连接状态
                                    listener.onConnecting(connectionState);
                                    listener.onResult(alarmInfo, state);
                                }
                            }
                        });
                    }

                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The write status is only logged. writeData sends its next packet after a fixed 100
            // ms sleep, whatever this status is.
            MyLog.i(tag + "GATT onCharacteristicWrite status:" + status);
        }

        // Notifications on the notify characteristic arrive here. The parsing and routing match
        // onCharacteristicRead step for step.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            MyLog.i(tag + "GATT onCharacteristicChanged 读取characteristic数据");
            byte[] data = characteristic.getValue();
            // Values shorter than 5 bytes are ignored, as in onCharacteristicRead.
            if (data != null && data.length >= 5) {
                StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                String hexString = stringBuilder.toString();
                MyLog.i(tag + hexString);

                //解析数据
                Frame frame = DataFrameCodec.parseFrame(hexString);
                MyLog.i("data = " + frame);
                if (frame == null) {
                    MyLog.e("data is null");
                    return;
                }
                //命令
                String cmd = frame.getCmd();
                //执行状态
                int state = frame.getDataMenu().getCode();
                // Routed by the same four codes; the listener is resolved when the posted Runnable
                // runs.
                if ("0F".equals(cmd)) {
                    //锁号
                    final int lockNo = frame.getDataMenu().getVersion();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BleService.this.listener != null && BleService.this.listener instanceof OnOpenLockListener) {
                                OnOpenLockListener listener = (OnOpenLockListener) BleService.this.listener;
                                //handler 连接状态
                                listener.onConnecting(connectionState);
                                listener.onResult(connectionState, state, lockNo);
                            }
                        }
                    });
                } else if ("03".equals(cmd)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BleService.this.listener != null && BleService.this.listener instanceof OnInitLockListener) {
                                OnInitLockListener listener = (OnInitLockListener) BleService.this.listener;
                                //handler 连接状态
                                listener.onConnecting(connectionState);
                                listener.onResult(state);
                            }
                        }
                    });
                } else if ("2A".equals(cmd)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BleService.this.listener != null && BleService.this.listener instanceof OnSyncLockListener) {
                                OnSyncLockListener listener = (OnSyncLockListener) BleService.this.listener;
                                //handler 连接状态
                                listener.onConnecting(connectionState);
                                listener.onResult(state);
                            }
                        }
                    });
                } else if ("16".equals(cmd)) {
                    // 获取锁状态信息
                    final int alarmInfo = frame.getDataMenu().getVersion();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BleService.this.listener != null && BleService.this.listener instanceof OnGetLockStateListener) {
                                OnGetLockStateListener listener = (OnGetLockStateListener) BleService.this.listener;
                                //handler 连接状态
                                listener.onConnecting(connectionState);
                                listener.onResult(alarmInfo, state);
                            }
                        }
                    });
                }
            }
        }

    };

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns false without touching the client when there is no client, or when the
        // characteristic is null, for example when no cdd1 characteristic with PROPERTY_NOTIFY was
        // found.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MyLog.w("BluetoothAdapter not initialized");
            return false;
        }
        if (characteristic == null) {
            MyLog.w("characteristic is null");
            return false;
        }
        // Returns whatever setCharacteristicNotification reports; writeData only logs it.
        return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }


    //开锁
    public void openLock(String pwd, String lockId, String mac, OnOpenLockListener listener) {
        // A null or empty argument throws NullPointerException listing all three values, before
        // anything is stored.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(lockId) || TextUtils.isEmpty(mac)) {
            throw new NullPointerException("pwd=" + pwd + " lockId=" + lockId + " mac=" + mac);
        }
        // Stored before writeData, so its address comparison and any reconnect target this lock.
        this.deviceAddress = mac;
        this.listener = listener;

        MyLog.i(tag + "请求开锁...");
        // PacketBuilder returns the batch that writeData sends in order, one packet per write.
        ArrayList<byte[]> datas = PacketBuilder.buildOpenLockPackets(pwd, lockId);
        writeData(datas);
    }

    //初始化锁
    public void initLock(String privateKey, String activeKey, String seq, String lockId, String mac, OnInitLockListener listener) {
        // All five arguments must be non-empty; otherwise nothing is stored and no packets are
        // built.
        if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(activeKey) || TextUtils.isEmpty(seq) || TextUtils.isEmpty(lockId) || TextUtils.isEmpty(mac)) {
            throw new NullPointerException("privatekey=" + privateKey + " activeKey=" + activeKey + " seq=" + seq + " lockId=" + lockId + " mac=" + mac);
        }
        this.deviceAddress = mac;
        this.listener = listener;

        MyLog.i(tag + "初始化锁...");
        // The arguments go to PacketBuilder in this method's own order.
        ArrayList<byte[]> datas = PacketBuilder.buildSetupPackets(privateKey, activeKey, seq, lockId);
        writeData(datas);
    }

    //获取锁状态
    public void getLockStatus(String lockId, String mac, OnGetLockStateListener listener) {
        if (TextUtils.isEmpty(lockId) || TextUtils.isEmpty(mac)) {
            // The exception text lists only lockId, even when mac is the empty one.
            throw new NullPointerException("lockId=" + lockId);
        }
        this.deviceAddress = mac;
        this.listener = listener;

        MyLog.i(tag + "获取锁状态信息...");
        // The reply arrives as command 16, routed to OnGetLockStateListener.
        ArrayList<byte[]> datas = PacketBuilder.buildLockStatusPackets(lockId);
        writeData(datas);
    }

    //同步锁时间
    public void syncLockTime(String privateKey, String activeKey, String seq, String lockId, String mac, OnSyncLockListener listener) {
        // All five arguments must be non-empty.
        if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(activeKey) || TextUtils.isEmpty(seq) || TextUtils.isEmpty(lockId) || TextUtils.isEmpty(mac)) {
            throw new NullPointerException("key1=" + privateKey + " key2=" + activeKey + " seq=" + seq + " lockId=" + lockId + " mac=" + mac);
        }
        this.deviceAddress = mac;
        this.listener = listener;

        MyLog.i(tag + "同步锁时间...");
        // PacketBuilder takes lockId first here, unlike buildSetupPackets.
        ArrayList<byte[]> datas = PacketBuilder.buildTimeSyncPackets(lockId,privateKey,activeKey,seq);
        writeData(datas);
    }


    /**
     * 写入数据 需要放在异步方法中执行
     */
    final void writeData(ArrayList datas) {
        // 如果蓝牙未开启，申请开启
        if (!isBleEnabled()) {
            // Returns without queueing, so these packets are dropped; the command must be called
            // again once Bluetooth is on.
            requestBleOpen();
            return;
        }

        // 空指针
        if (datas == null || datas.size() == 0) {
            // The check runs after the Bluetooth-enabled test, so an empty batch is only rejected
            // while Bluetooth is on.
            throw new NullPointerException("写入蓝牙byte[]数组为空，或者数据长度为零! datas:" + datas);
        }

        // 蓝牙未来得及连接
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED || bluetoothGatt != null && !bluetoothGatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
            // Link down, or up to another lock than the stored address: connect to that address
            // and keep the packets, which onServicesDiscovered replays.
            connect(deviceAddress, listener);
            // Queued after connect returns. If connect fails, for example because the address
            // fails checkBluetoothAddress, the packets still stay queued with the flag set.
            pendingData = datas;
            hasPendingWrite = true;
            return;
        }
        // Still connecting, or connected with the services not yet discovered: only queue. A newer
        // call replaces packets queued earlier.
        if (connectionState == BluetoothProfile.STATE_CONNECTING || bluetoothGatt.getServices().isEmpty()) {
            // BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTING are 0 and 1, the same
            // values as STATE_GATT_DISCONNECTED and STATE_GATT_CONNECTING, so these tests read the
            // service's own state.
            pendingData = datas;
            hasPendingWrite = true;
            return;
        }

        List<BluetoothGattService> gattServices = bluetoothGatt == null ? null : bluetoothGatt.getServices();
        if (gattServices == null) {
            MyLog.e("gattServices is null");
            return;
        }


        // A search runs when the lock changed or either characteristic is missing. A service is
        // used when its UUID text contains "cdd0". Within it, "cdd1" with PROPERTY_NOTIFY gives
        // the notify characteristic and "cdd2" gives the write one.
        if (newDevice || writeCharacteristic == null || notifyCharacteristic == null) {
            // 遍历服务UUID
            for (BluetoothGattService gattService : gattServices) {
                String serviceUuid = gattService.getUuid().toString();
                if (!serviceUuid.contains("cdd0")) {
                    continue;
                }
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // 遍历服务对应的特性UUID
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String charUuid = gattCharacteristic.getUuid().toString();
                    if (charUuid.contains("cdd1")) {
                        int charaProp = gattCharacteristic.getProperties();
                        if (notifyCharacteristic != null && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                            // A readable previous notify characteristic has notification switched
                            // off and is read once before a new one replaces it.
                            boolean flagNotify = enableNotification(notifyCharacteristic, false);
                            MyLog.i("mNotifyChara enable notification:" + flagNotify + " " + notifyCharacteristic);

                            readCharacteristic(notifyCharacteristic);

                            notifyCharacteristic = null;
                        }

                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            notifyCharacteristic = gattCharacteristic;
                        }
                    } else if (charUuid.contains("cdd2")) {
                        // A later match overwrites an earlier one, so the last "cdd2"
                        // characteristic found is the one used.
                        writeCharacteristic = gattCharacteristic;
                    }
                }// End of characteristic

            }// End of gattService
        }

        // Packets are written in order, one per 100 ms on the calling thread, so a batch of 3
        // blocks for about 300 ms.
        for (int i = 0; i < datas.size(); i++) {
            // 空指针异常
            if (datas.get(i) == null) {
                // A null entry stops the loop with this exception; packets before it have already
                // been written.
                throw new NullPointerException("写入蓝牙byte[]数组为空，或者数据长度为零!");
            }
            byte[] data = (byte[]) datas.get(i);

            // Notification is switched on just before the last packet is written; with 3 packets
            // that happens at index 2.
            if (i == datas.size() - 1) {
                boolean flagNotify = enableNotification(notifyCharacteristic, true);
                MyLog.i(tag + "enable notification:" + flagNotify + " " + notifyCharacteristic);
            }

            // If no "cdd2" characteristic was found, writeCharacteristic is null here and setValue
            // throws NullPointerException.
            writeCharacteristic.setValue(data);
            writeCharacteristic(writeCharacteristic);

            // 线程等待
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during the pause is rethrown unwrapped, and the remaining packets
                // are not written.
                throw sneakyThrow(e);
            }

        }
        // Reached only after every packet has been issued. An exception above leaves
        // hasPendingWrite as it was.
        hasPendingWrite = false;

    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Returns silently without a client. The value comes back through onCharacteristicRead,
        // which parses it like a notification.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MyLog.w("BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }


    /**
     * Request write on a given {@code BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to write.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            MyLog.w("BluetoothAdapter not initialized");
            return;
        }

        // The null check logs and skips the write.
        if (characteristic == null) {
            MyLog.w("writeCharacteristic is null");
            return;
        }
        // The return value of the platform call is ignored; the result arrives in
        // onCharacteristicWrite, which only logs it.
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    // 原样抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so thrown leaves as the same object with no wrapping. The
        // declared RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
