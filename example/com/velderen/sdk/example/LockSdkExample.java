/*
 * Runs one lock through the SDK from registration to reading its state, with each step feeding the
 * next. The cloud is started, a lock is attached under MAC and Bluetooth LE is switched on in the
 * Robolectric host. VelderenHttp then registers the MAC and returns lock_id, both keys and seq,
 * which BleService.initLock sends to the lock, so registration has to come first. A cloud password
 * then opens the lock over BLE before VelderenNet reads the cloud state. Each asynchronous call
 * fills an AtomicReference from its callback, and the test thread blocks on it through Waits,
 * which also runs the main looper.
 */
package com.velderen.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velderen.sdk.Waits;
import com.velderen.sdk.net.VelderenHttp;
import com.velderen.sdk.net.VelderenHttpCallback;
import com.velderen.sdk.net.VelderenNet;
import com.velderen.sdk.service.BleService;
import com.velderen.sdk.service.BleServiceBinder;
import com.velderen.sdk.service.listener.OnGetLockStateListener;
import com.velderen.sdk.service.listener.OnInitLockListener;
import com.velderen.sdk.service.listener.OnOpenLockListener;
import com.velderen.stubs.LockCloud;
import com.velderen.stubs.LockDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

/**
 * What an app does with the SDK, run in its host (Robolectric) against the stand-ins:
 * mvn -B test -Dtest=LockSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class LockSdkExample {
    private static final String APP_ID = "example-app";
    /**
     * One MAC ties the steps together: it is attached as a device, registered with the cloud and
     * addressed by every BLE command.
     */
    private static final String MAC = "C0:FF:EE:00:00:42";

    /** Answers of VelderenHttp land here, on the main thread. */
    private static class Answer implements VelderenHttpCallback {
        /**
         * Stays null until a callback fires, and Waits.await polls for a non-null value, so one
         * Answer serves exactly one request.
         */
        final AtomicReference<String> json = new AtomicReference<>();

        @Override
        public void onFailure(Call call, IOException e) {
            // The failure is wrapped as JSON with code -1 and no data member, so data() fails at
            // getJSONObject instead of waiting.
            json.set("{\"code\":-1,\"msg\":\"" + e.getMessage() + "\"}");
        }

        @Override
        public void onResponse(int netCode, String message, String body) {
            // Only the body is kept, so data() reads whatever data object the body holds, whatever
            // netCode says.
            json.set(body);
        }

        JSONObject data() throws Exception {
            return new JSONObject(Waits.await(json)).getJSONObject("data");
        }
    }

    /** Results of the lock commands land here, on the main thread. */
    private static class LockResult implements OnInitLockListener, OnOpenLockListener, OnGetLockStateListener {
        final AtomicReference<String> text = new AtomicReference<>();

        /**
         * Connection progress is ignored; only a final result ends the wait.
         */
        @Override
        public void onConnecting(int state) {
        }

        /**
         * initLock reports here, with a status only.
         */
        @Override
        public void onResult(int status) {
            text.set("result " + status);
        }

        @Override
        public void onResult(int status, int hingeState, int lockState) {
            text.set("result " + hingeState + ", lock number " + lockState);
        }

        /**
         * getLockStatus reports here, with two values.
         */
        @Override
        public void onResult(int hingeState, int lockState) {
            text.set("alarm " + hingeState + ", state " + lockState);
        }

        String await() throws InterruptedException {
            return Waits.await(text);
        }
    }

    @Test
    public void run() throws Exception {
        // 1. The host: the lock cloud, a lock in reach, a device with Bluetooth LE switched on.
        LockCloud cloud = LockCloud.start();
        LockDevice.attach(MAC);
        Application app = RuntimeEnvironment.getApplication();
        // BleServiceTest shows that initialize returns false without the LE feature, and that
        // commands send nothing while the adapter is off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // 2. Register the lock with the cloud.
        VelderenHttp.initialize(APP_ID, cloud.url(), app.getCacheDir().getAbsolutePath(), true);
        Answer registered = new Answer();
        VelderenHttp.getInstance().faLockInitLock(MAC, registered);
        JSONObject lock = registered.data();
        String lockId = lock.getString("lock_id");
        System.out.println("cloud registered " + MAC + ": lock_id " + lockId + ", private_key "
                + lock.getString("private_key") + ", active_key " + lock.getString("active_key") + ", seq " + lock.getString("seq"));

        // 3. Bind the BLE service and hand the keys to the lock.
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // onBind is called directly instead of bindService, so the service instance comes straight
        // from the binder.
        BleService ble = ((BleServiceBinder) service.onBind(new Intent())).getService();
        System.out.println("BLE initialized: " + ble.initialize());
        LockResult init = new LockResult();
        ble.initLock(lock.getString("private_key"), lock.getString("active_key"), lock.getString("seq"), lockId, MAC, init);
        System.out.println("lock init over BLE: " + init.await());

        // 4. Get a password from the cloud and open the lock with it, then read its state.
        int now = (int) (System.currentTimeMillis() / 1000);
        Answer password = new Answer();
        // lock_id is read as an int for the cloud calls but as a string for the BLE ones.
        VelderenHttp.getInstance().faLockGetLockPassword(lock.getInt("lock_id"), now, now + 3600, password);
        String pwd = password.data().getString("password");
        LockResult open = new LockResult();
        ble.openLock(pwd, lockId, MAC, open);
        System.out.println("open with password " + pwd + " over BLE: " + open.await());
        LockResult state = new LockResult();
        ble.getLockStatus(lockId, MAC, state);
        System.out.println("lock status over BLE: " + state.await());

        // 5. The native cloud client reads the lock's state.
        VelderenNet.initialize(APP_ID, cloud.url(), cloud.url());
        AtomicReference<String> answer = new AtomicReference<>();
        VelderenNet.getInstance().faLockGetLockState(lock.getInt("lock_id"), answer::set);
        System.out.println("cloud state through kxnet: " + Waits.await(answer));
        // After destroyInstance, getInstance returns null, so another initialize is needed before
        // any later VelderenNet call.
        VelderenNet.getInstance().destroyInstance();
        cloud.stop();
    }
}
