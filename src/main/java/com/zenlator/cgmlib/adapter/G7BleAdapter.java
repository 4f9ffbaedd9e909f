/*
 * Keeps one BLE GATT link to a device picked from scan results: it connects by MAC address with a
 * throttle, finds one fixed service, turns on notifications for one characteristic, writes packets
 * to that characteristic and passes incoming notifications to the base class's onReceiveData.
 * Every GATT step and state change goes through workHandler, a main-looper Handler keyed by the
 * message codes below. The BluetoothGattCallback only posts messages, so mBluetoothGatt,
 * mConnectStatus, retryNum and the characteristics are changed in one place, one message at a
 * time. init must run before any execute method, because workHandler is created in initialize. A
 * device must reach scanCallback before executeConnect can find it. Static reflection helpers stop
 * and unregister scan clients, and refreshDeviceCache clears the GATT cache before each close.
 */
package com.zenlator.cgmlib.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.BluetoothDeviceStore;
import com.zenlator.blecomm.parser.CgmParser;
import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.entity.CgmInfoEntity;
import com.zenlator.cgmlib.entity.CgmsBroadcastEntity;
import com.zenlator.cgmlib.entity.CgmsConfigEntity;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

/**
 * Ble Adapter
 */

@RequiresApi(api = Build.VERSION_CODES.M)
public class G7BleAdapter extends BleAdapter {

    /**
     * Created in initialize and null until then, so calling any execute method before init throws.
     * Its main looper runs the posted steps one at a time, in the order they were posted.
     */
    Handler workHandler;
    //----------------UUID---------------------------
    private static final UUID UUID_SERVICE = UUID.fromString("0000F000-0000-1000-8000-00805F9B34FB");
    /**
     * The same characteristic carries both outgoing writes and incoming notifications.
     * FOUND_SERVER looks it up inside UUID_SERVICE.
     */
    private static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000F001-0000-1000-8000-00805F9B34FB");
    /**
     * Optional characteristic in UUID_SERVICE. It receives forceUnpairCommand only while
     * Constants.isForceDelete is set.
     */
    private static final UUID UUID_FORCE_DELETE = UUID.fromString("0000F101-0000-1000-8000-00805F9B34FB");
    String mMacAddress = "";
    private String TAG = "BLE";
    BluetoothGattCharacteristic mWriteGattCharacteristic;
    BluetoothGattCharacteristic mForceDeleteCharacteristic;//强制取消配对特征
    /**
     * Taken from the scan store in executeConnect. It is null if that address never went through
     * scanCallback.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Not null from CONNECT_GATT until CLOSE_GATT or BLE_CONNECT_TIMEOUT sets it back to null.
     * Many cases test it for null to decide whether a link exists.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Seconds since the epoch, set only on a disconnect that reports GATT_SUCCESS. Its start value
     * of 0 lets the first executeConnect post at once.
     */
    long lastDisConnectTime;

    /**
     * Replaces the base-class instance unless it is already a G7BleAdapter. A second call
     * therefore keeps the first adapter, its context and its handler.
     */
    public static void init(Context context)
    {
        if (instance == null) {
            instance = new G7BleAdapter().initialize(context);
        }
        else if (instance instanceof G7BleAdapter) {
            // No need to re-init
        }
        else {
            instance = new G7BleAdapter().initialize(context);
        }
    }

    /**
     * Protected so that instances come from init, which also runs initialize.
     */
    protected G7BleAdapter() {
        super();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public void setDiscoverCallback() {

    }

    /**
     * Stores each scanned device so that isReadyToConnect and executeConnect can look it up by
     * address later. The rssi is shifted by +130 before it goes to the base class, so -70 dBm is
     * passed on as 60.
     */
    public void scanCallback(BluetoothDevice device, byte[] scanRecord, int rssi) {
        bluetoothLeDeviceStore.addDevice(device);
        String mac_address = device.getAddress();
        LogUtils.v("发现设备" + mac_address);
        onAdvertiseWithAndroidRawBytes(mac_address, rssi + 130, scanRecord);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Registers the entity classes with CgmParser, sets a 25 s discover timeout and builds the
     * handler. It returns this so that init can assign the result in one step.
     */
    public G7BleAdapter initialize(Context context)
    {
        LogUtils.d("BleAdapter init");
        CgmParser.setHistoryClass(CgmsHistoryEntity.class);
        CgmParser.setBroadcastClass(CgmsBroadcastEntity.class);
        CgmParser.setDeviceInfoClass(CgmInfoEntity.class);
        CgmParser.setDeviceConfigClass(CgmsConfigEntity.class);
        setDiscoverTimeoutSeconds(25);
        workHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("MissingPermission")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Cancels any further pending timeouts and turns the timeout into a STOP_SCAN.
                    case LINK_TIME_OUT:
                        removeMessages(LINK_TIME_OUT);
                        sendEmptyMessage(STOP_SCAN);
                        break;
                    // START_SCAN and STOP_SCAN each post the other after STOP_SCAN_TIME (2000 ms).
                    // Once either one is posted, the two keep alternating, because no case here
                    // removes them.
                    case START_SCAN:
                        startScan();
                        workHandler.sendEmptyMessageDelayed(STOP_SCAN, STOP_SCAN_TIME);
                        break;
                    case STOP_SCAN:
                        stopScan();
                        workHandler.sendEmptyMessageDelayed(START_SCAN, STOP_SCAN_TIME);
                        break;
                    // A second request made while an attempt is still CONNECTING is dropped.
                    // Otherwise the 35 s watchdog is reset before connectGatt, so a connect that
                    // never calls back still ends in BLE_CONNECT_TIMEOUT.
                    case CONNECT_GATT:
                        if (mConnectStatus == BleConnectStatus.CONNECTING) {
                            LogUtils.d("正在连接中");
                            return;
                        }
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        workHandler.sendEmptyMessageDelayed(BLE_CONNECT_TIMEOUT, BLE_CONNECT_TIME);
                        mConnectStatus = BleConnectStatus.CONNECTING;
                        LogUtils.d("蓝牙开始连接.." + (mBluetoothGatt == null));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // autoConnect false asks for a direct connect. TRANSPORT_LE keeps a
                            // dual-mode device from being reached over classic transport.
                            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
                        }
                        break;
                    // Posted after STATE_CONNECTED. The result comes back through
                    // onServicesDiscovered as FOUND_SERVER or CONNECT_FAILURE.
                    case DISCOVER_SERVICES:
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.discoverServices();
                        }
                        break;
                    // With an open GATT, completion is reported later by onConnectionStateChange.
                    // Without one, it cancels the watchdog and reports the disconnect directly,
                    // because no callback will come.
                    case DISCONNECT_GATT:
                        LogUtils.d("执行断开连接");
                        mConnectStatus = BleConnectStatus.EDIT;
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();
                        } else
                        {
                            workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                            onDisconnected();
                        }
                        break;
                    // Refreshes the cache before close, since refresh needs the still-open GATT.
                    // Setting the field to null makes later notifications be dropped in
                    // onCharacteristicChanged.
                    case CLOSE_GATT:
                        if (mBluetoothGatt != null) {
                            LogUtils.d("GATT CLOSE");
                            refreshDeviceCache();
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        break;
                    // Runs sendData on the main thread, which may sleep there for up to about 20
                    // ms.
                    case SEND_DATA:
                        sendData((byte[]) msg.obj);
                        break;
                    case RECEIVER_DATA:
                        onReceiveBLEData((byte[]) msg.obj);
                        break;
                    // CONNECT_DISCONNECTED, CONNECT_FAILURE and CONNECT_SUCCESS all end a connect
                    // attempt. Each returns the status to EDIT and cancels the watchdog before
                    // notifying the base class.
                    case CONNECT_DISCONNECTED:
                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        onDisconnected();
                        break;
                    case CONNECT_FAILURE:
                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        onConnectFailure();
                        break;
                    case CONNECT_SUCCESS:
                        mConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        onConnectSuccess();
                        break;
                    // If the service or the write characteristic is missing, it returns without
                    // reporting, so the attempt stays CONNECTING until the 35 s watchdog fails it.
                    case FOUND_SERVER:
                        try {
                            int status = (int) msg.obj;
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                LogUtils.d("onServicesDiscovered-->status:" + status + "操作成功");
                                BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
                                if (service == null) {
                                    return;
                                }
                                mWriteGattCharacteristic = service.getCharacteristic(UUID_CHARACTERISTIC);
                                mForceDeleteCharacteristic = service.getCharacteristic(UUID_FORCE_DELETE);
                                if (mWriteGattCharacteristic == null) return;
                                // This call only turns on local delivery of notifications. The
                                // device starts sending them after the descriptor write below, and
                                // success is reported from onDescriptorWrite.
                                boolean setCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(mWriteGattCharacteristic, true);
                                if (setCharacteristicNotification) {
                                    // A characteristic with no descriptors cannot be told to
                                    // notify, so the link is dropped instead of staying half set
                                    // up.
                                    if (mWriteGattCharacteristic.getDescriptors() == null
                                            || mWriteGattCharacteristic.getDescriptors().size() == 0) {
                                        LogUtils.d("onDescriptorWrite-->描述符为空，直接断开连接!!!");
                                        workHandler.sendEmptyMessage(DISCONNECT_GATT);
                                    } else {
                                        LogUtils.d("onDescriptorWrite-->" + " size" + mWriteGattCharacteristic.getDescriptors().size());
                                        for (BluetoothGattDescriptor bluetoothGattDescriptor : mWriteGattCharacteristic.getDescriptors()) {
                                            if (bluetoothGattDescriptor != null && (mWriteGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                mBluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                                                LogUtils.d("写入描述符");
                                            }
                                        }
                                    }
                                }
                            } else {
                                LogUtils.e("发现服务失败  onServicesDiscovered-->status:" + status + "操作失败");
                                // Status 133 closes the GATT first and reports the failure 2 s
                                // later. Any other failure status here gets only a log line.
                                if (status == 133) {
                                    workHandler.sendEmptyMessage(CLOSE_GATT);
                                    workHandler.sendEmptyMessageDelayed(CONNECT_FAILURE, 2000);
                                }
                            }
                        }catch (Exception e)
                        {
                            LogUtils.error("FOUND_SERVER error: " + e);
                            workHandler.sendEmptyMessage(CLOSE_GATT);
                            workHandler.sendEmptyMessage(CONNECT_FAILURE);
                        }
                        break;
                    case BLE_RESTART:
                        // Only disables the adapter; nothing in this class enables it again.
                        BluetoothAdapter ba = getBluetoothAdapter();
                        if (null != ba) {
                            LogUtils.debug("蓝牙重启");
                            ba.disable();
                        }
                        break;
                    // Posted 1 s after each write, and each new write pushes it back. With the 400
                    // ms delay in executeDisconnect, the link drops about 1.4 s after the last
                    // write.
                    case BLE_DISCONNECT:
                        LogUtils.debug("主动断开连接");
                        executeDisconnect();
                        break;
                    // Fires 35 s after CONNECT_GATT unless a success, failure or disconnect
                    // removed it first. It reports the failure and then closes the GATT without
                    // waiting for a callback.
                    case BLE_CONNECT_TIMEOUT:
                        LogUtils.error("连接超时 断开连接");
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        mConnectStatus = BleConnectStatus.EDIT;
                        onConnectFailure();
                        if (mBluetoothGatt != null) {
                            LogUtils.d("GATT CLOSE");
                            refreshDeviceCache();
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        break;
                }
            }
        };
        return this;
    }

    /**
     * Always called from the handler, so incoming packets reach onReceiveData in the order they
     * arrived.
     */
    private synchronized void onReceiveBLEData(byte[] value) {
        onReceiveData(value);
    }

    @SuppressLint("MissingPermission")
    private synchronized void sendData(byte[] bytes) {
        if (mWriteGattCharacteristic == null) {
            Log.d(TAG, "mWriteGattCharacteristic为空，发送数据失败");
            return;
        }
        if (mBluetoothGatt == null) {
            Log.d(TAG, "mBluetoothGatt为空，发送数据包失败");
            return;
        }
        //发送频率控制
        checkSendTime();
        LogUtils.d("writeCharacteristic 写入数据 :" + binaryToHexString(bytes));
        mWriteGattCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic);
        workHandler.removeMessages(BLE_DISCONNECT);
        workHandler.sendEmptyMessageDelayed(BLE_DISCONNECT, 1000);
    }

    long mLastTimeSendData = 0;//上次发送的数据时间

    /**
     * Keeps back-to-back writes at least about 21 ms apart by blocking the calling thread. For
     * example, a last write at 1000 ms and now at 1012 gives interval 12, so it sleeps 9 ms. An
     * interval of exactly 0 passes without a wait.
     */
    private void checkSendTime() {
        long now = SystemClock.elapsedRealtime();
        long interval = now - mLastTimeSendData;
        if (interval > 0 && interval < 20) {
            LogUtils.d("checkSendTime interval :" + interval);
            sleep(21 - (now - mLastTimeSendData));
        }
        // The time is read again after the sleep, so the next gap is measured from the real send
        // time.
        mLastTimeSendData = SystemClock.elapsedRealtime();
    }

    /**
     * An interrupt ends the sleep early and is swallowed. The thread's interrupt flag is left
     * cleared.
     */
    private void sleep(long timeMillis) {
        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("BLE", "延迟异常");
        }
    }


    private void sleep() {

    }

    /**
     * CONNECTING is set only by CONNECT_GATT. Every terminal case and gattError133 return it to
     * EDIT, which means no attempt is in progress.
     */
    enum BleConnectStatus {
        EDIT,
        CONNECTING,
    }

    /**
     * Message codes for workHandler. Each case in handleMessage is chosen only by matching one of
     * these values, so they must stay distinct.
     */
    private static final int LINK_TIME_OUT = 1000;
    private static final int START_SCAN = 1001;
    private static final int STOP_SCAN = 1002;
    private static final int CONNECT_GATT = 1003;
    private static final int DISCOVER_SERVICES = 1004;
    private static final int DISCONNECT_GATT = 1005;
    private static final int CLOSE_GATT = 1006;
    private static final int SEND_DATA = 1007;
    private static final int RECEIVER_DATA = 2000;
    private static final int BLE_DISCONNECT = 1014;
    //--------------------------handler
    private static final int CONNECT_DISCONNECTED = 1008;
    private static final int CONNECT_FAILURE = 1009;
    private static final int CONNECT_SUCCESS = 1010;
    private static final int FOUND_SERVER = 1012;
    private static final int BLE_RESTART = 1013;
    private static final int BLE_CONNECT_TIMEOUT = 1100;

    /**
     * Watchdog delay in milliseconds for one connect attempt, armed again on each CONNECT_GATT,
     * including each retry.
     */
    private static final long BLE_CONNECT_TIME = 35 * 1000;



    /**
     * Filled only by scanCallback. executeConnect and isReadyToConnect read it by MAC string.
     */
    private BluetoothLeDeviceStore bluetoothLeDeviceStore = new BluetoothLeDeviceStore();

    /**
     * Milliseconds between the alternating START_SCAN and STOP_SCAN messages.
     */
    int STOP_SCAN_TIME = 2 * 1000;//停止扫描时间

    public void executeStartScan() {

    }

    @SuppressLint("MissingPermission")
    private void startScan() {

    }

    private void stopScan() {

    }

    public void executeStopScan() {

    }

    /**
     * True only if the address has already gone through scanCallback, which is the condition
     * executeConnect needs to have a device.
     */
    public boolean isReadyToConnect(String mac) {
        BluetoothDevice bluetoothLeDevice = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        LogUtils.d("BLE isReadyToConnect :" + (bluetoothLeDevice != null));
        return bluetoothLeDevice != null;
    }

    /**
     * MAX_DURATION_CONNECT is in seconds, compared against lastDisConnectTime. MAX_DURATION_CLOSE
     * is used as a handler delay in milliseconds.
     */
    long MAX_DURATION_CONNECT = 10;
    long MAX_DURATION_CLOSE = 10;

    /**
     * A connect is posted at once if at least 10 s have passed since the last clean disconnect.
     * Otherwise it is posted with a delay of MAX_DURATION_CONNECT - duration seconds. If the
     * address was never scanned, mBluetoothDevice is null when CONNECT_GATT runs.
     */
    public void executeConnect(String mac) {
        LogUtils.d("BLE executeConnect : " + mac);
        mMacAddress = mac;
        mBluetoothDevice = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        //防止连接太频繁
        long duration = (new Date().getTime() / 1000) - lastDisConnectTime;
        if (duration >= MAX_DURATION_CONNECT) {
            workHandler.sendEmptyMessage(CONNECT_GATT);
        } else
        {
            LogUtils.debug("蓝牙延长发送消息");
            workHandler.sendEmptyMessageDelayed(CONNECT_GATT,  (MAX_DURATION_CONNECT - duration) * 1000);
        }
    }

    /**
     * Written only inside handler cases and gattError133. It is read on the callback thread to
     * choose between CONNECT_FAILURE and CONNECT_DISCONNECTED.
     */
    BleConnectStatus mConnectStatus = BleConnectStatus.EDIT;

    /**
     * Posts DISCONNECT_GATT after 400 ms. With no open GATT it posts nothing, so listeners get no
     * onDisconnected from this call.
     */
    public void executeDisconnect() {
        LogUtils.debug("BLE executeDisconnect");

        if (mBluetoothGatt != null) {
            workHandler.sendEmptyMessageDelayed(DISCONNECT_GATT, 400);
        } else
        {
            LogUtils.debug("BLE executeDisconnect  mBluetoothGatt NULL");
        }
    }

    /**
     * Posting to the handler puts writes in order with every other GATT step on the main thread.
     * The array is passed by reference, not copied.
     */
    public void executeWrite(byte[] packet) {
        Message message = new Message();
        message.what = SEND_DATA;
        message.obj = packet;
        workHandler.sendMessage(message);
    }

    public void executeWriteCharacteristic(int characteristic, byte[] value) {

    }

    public void executeReadCharacteristic(int characteristic) {

    }

    public BluetoothDeviceStore getDeviceStore() {
        return null;
    }

    public void startBtScan(Boolean isAutoConnect) {

    }

    public void stopBtScan(Boolean isAutoConnect) {

    }

    /**
     * Epoch milliseconds of the last confirmed write, used only to log the gap between writes.
     */
    long lastWriteTime;

    long mLastTime;

    /**
     * These callbacks run on a Bluetooth binder thread. Apart from logging and a few field
     * updates, each one turns its event into a workHandler message.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyRead");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.d("BluetoothGattCallback：onConnectionStateChange-->status：" + status + "；" + " newState：" + newState);
            // A connect leads to service discovery. A clean disconnect records the time for the
            // executeConnect throttle, closes the GATT and reports the disconnect 10 ms later. Any
            // successful state change resets the 133 retry count.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        LogUtils.BLE_ERROR("BluetoothGattCallback：onConnectionStateChange-->status：" + status + "操作成功；" + " newState：" + newState + " 已连接状态，可进行发现服务");
                        workHandler.sendEmptyMessage(DISCOVER_SERVICES);
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            LogUtils.BLE_ERROR("断开连接成功...");
                            lastDisConnectTime = (new Date().getTime()) / 1000;
                            workHandler.sendEmptyMessage(CLOSE_GATT);
                            // CLOSE_GATT is queued with no delay, so it runs before
                            // CONNECT_DISCONNECTED and listeners already see mBluetoothGatt as
                            // null.
                            workHandler.sendEmptyMessageDelayed(CONNECT_DISCONNECTED, MAX_DURATION_CLOSE);
                        }
                        break;
                }
                retryNum = 0;
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                LogUtils.BLE_ERROR("蓝牙超过连接次数了,需要重启");
                workHandler.sendEmptyMessage(CLOSE_GATT);
                workHandler.sendEmptyMessage(CONNECT_DISCONNECTED);
                workHandler.sendEmptyMessage(BLE_RESTART);
            } else if (status == 133) {
                if (retryNum < 2 && needRetry) {
                    workHandler.sendEmptyMessage(CLOSE_GATT);
                    gattError133("onConnectionStateChange");
                } else {
                    LogUtils.e("连接失败。。。");
                    retryNum = 0;
                    workHandler.sendEmptyMessage(CLOSE_GATT);
                    workHandler.sendEmptyMessage(CONNECT_FAILURE);
                }
            } else
            {
                // Any other non-success status is treated as a failed connect, or as a disconnect
                // when the link was up.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    workHandler.sendEmptyMessage(CLOSE_GATT);
                    workHandler.sendEmptyMessage(mConnectStatus == BleConnectStatus.CONNECTING
                            ? CONNECT_FAILURE : CONNECT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only successful discovery reaches FOUND_SERVER. Any other status closes the GATT and
            // ends the attempt as a failure.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message message = Message.obtain();
                message.what = FOUND_SERVER;
                // The int status is boxed here and unboxed by the (int) cast in FOUND_SERVER.
                message.obj = status;
                workHandler.sendMessage(message);

            } else
            {
                workHandler.sendEmptyMessage(CLOSE_GATT);
                workHandler.sendEmptyMessage(CONNECT_FAILURE);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            //记录数据传递的时间
            if (status == BluetoothGatt.GATT_SUCCESS) {
                long nowTime = new Date().getTime();
                LogUtils.BLE_ERROR("蓝牙发送数据成功：" + binaryToHexString(characteristic.getValue()) + ", 时间间隔" + (nowTime - lastWriteTime));
                lastWriteTime = nowTime;

            } else {
                Log.e(TAG, "onCharacteristicWrite:发送数据失败");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // After CLOSE_GATT, late notifications are logged and dropped instead of reaching
            // onReceiveData.
            if (mBluetoothGatt == null) {
                LogUtils.BLE_ERROR("蓝牙收到数据包-->mBluetoothGatt为null 不处理数据" + binaryToHexString(characteristic.getValue()));
                return;
            }
            LogUtils.debug("蓝牙收到数据包-->" + binaryToHexString(characteristic.getValue()));
            Message message = Message.obtain();
            message.what = RECEIVER_DATA;
            message.obj = characteristic.getValue();
            workHandler.sendMessage(message);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Fixed 16-byte payload written to the force-delete characteristic.
        byte[] forceUnpairCommand = {102, 111, 114, 99, 101, 32, 117, 110, 112, 97, 105, 114, 32, 97, 108, 108};

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Each successful descriptor write posts CONNECT_SUCCESS, so a characteristic with
            // several descriptors reports success more than once. A failed write posts nothing,
            // and the attempt ends through the watchdog.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.BLE_ERROR("onDescriptorWrite-->描述符写入成功！！！" + descriptor.getUuid() + "，value " + binaryToHexString(descriptor.getValue()));
                if (Constants.isForceDelete) {
                    //发送删除命令
                    LogUtils.e("强制删除，发送命令");
                    // The flag is cleared before sending, so the command goes out once per request
                    // even if another descriptor write follows. A device without the
                    // characteristic gets no command.
                    Constants.isForceDelete = false;
                    if (mForceDeleteCharacteristic != null) {
                        mForceDeleteCharacteristic.setValue(forceUnpairCommand);
                        //发送数据
                        mBluetoothGatt.writeCharacteristic(mForceDeleteCharacteristic);
                    }
                    workHandler.sendEmptyMessageDelayed(CONNECT_SUCCESS, 20);
                } else {
                    workHandler.sendEmptyMessage(CONNECT_SUCCESS);
                }
            } else {
                LogUtils.debug("onDescriptorWrite-->描述符写入操作失败，蓝牙通信失败...");
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Each byte becomes two uppercase hex digits followed by a comma, including after the last
     * byte. For example, byte -1 gives b = 255, high nibble 15 and low nibble 15, so it prints
     * "FF,". A null array gives "".
     */
    public static String binaryToHexString(byte[] bytes) {
        String hexStr = "";
        if (bytes == null) return hexStr;
        String str = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            int b0 = (b & 240) >> 4;
            int b1 = b & 15;
            String a = String.valueOf(str.charAt(b0));
            a = a + String.valueOf(str.charAt(b1));
            hexStr += a + ",";
        }

        return hexStr;
    }


    /**
     * 清除蓝牙扫描Client
     */
    public static boolean releaseAllScanClient() {
        // Reaches hidden Bluetooth service objects by reflection. It returns false if either
        // object is null or if a lookup throws.
        try {
            //first get the BluetoothAdapter
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            //then we try get the IBluetoothManager Object
            Object iBluetoothManager = getIBluetoothManager(adapter);
            if (null == iBluetoothManager)
                return false;

            //then get the bluetooth gatt
            Object iBluetoothGatt = getIBluetoothGatt(iBluetoothManager);
            if (null == iBluetoothGatt)
                return false;

            //then we get the unregisterClient method and stopScan method
            Method unregisterClientMethod;
            unregisterClientMethod = getDeclaredMethod(iBluetoothGatt, "unregisterClient", int.class);

            Method stopScanMethod;
            boolean isAndroid5 = false;
            // Tries the two-argument stopScan first and falls back to the one-argument form, which
            // also decides which form is invoked in the loop.
            try {
                stopScanMethod = getDeclaredMethod(iBluetoothGatt, "stopScan", int.class, boolean.class);
            } catch (Exception e) {
                stopScanMethod = getDeclaredMethod(iBluetoothGatt, "stopScan", int.class);
                isAndroid5 = true;
            }

            //starting release all the clients
            for (int clientIf = 0; clientIf <= 40; ++clientIf) {
                //start clean up the scan client
                if (!isAndroid5) {
                    // Client ids 0 to 40, 41 in all, are each stopped and then unregistered. A
                    // failure on one id is ignored so that the rest are still tried.
                    try {
                        //stop scan first
                        stopScanMethod.invoke(iBluetoothGatt, clientIf, false);
                    } catch (Exception e) {

                    }
                }
                if (isAndroid5) {
                    try {
                        stopScanMethod.invoke(iBluetoothGatt, clientIf);
                    } catch (Exception e) {

                    }
                }
                //then unregister the client
                try {
                    unregisterClientMethod.invoke(iBluetoothGatt, clientIf);
                } catch (Exception e) {

                }
            }

            // Access is turned back off only on the path where the loop finishes.
            stopScanMethod.setAccessible(false);
            unregisterClientMethod.setAccessible(false);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @android.annotation.SuppressLint("PrivateApi")
    public static Object getIBluetoothGatt(Object iBluetoothManager)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looked up on the manager's runtime class. If the invoked call throws, a plain new Object
        // is returned, and the later method lookup on it fails, so releaseAllScanClient returns
        // false.
        Method getBluetoothGattMethod = getDeclaredMethod(iBluetoothManager, "getBluetoothGatt");
        Object iBluetoothGatt = new Object();
        try {
            iBluetoothGatt = getBluetoothGattMethod.invoke(iBluetoothManager);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return iBluetoothGatt;
    }

    @android.annotation.SuppressLint("PrivateApi")
    public static Object getIBluetoothManager(BluetoothAdapter bluetoothAdapter)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Uses the Class overload, so the method must be declared on BluetoothAdapter itself.
        Method getBluetoothManagerMethod = getDeclaredMethod(BluetoothAdapter.class, "getBluetoothManager");
        return getBluetoothManagerMethod.invoke(bluetoothAdapter);
    }

    /**
     * 反射 获取对象里面的字段
     *
     * @param cls       反射类
     * @param fieldName 字段名称
     * @return 返回取到的字段 否则出现异常
     * @throws NoSuchFieldException 找不到字段异常
     */
    public static Field getDeclaredField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        // Finds only fields declared on that exact class, not inherited ones, and makes the field
        // accessible before returning it.
        Field field = cls.getDeclaredField(fieldName);//对象的字段
        field.setAccessible(true);//允许访问
        return field;
    }

    /**
     * 反射 获取方法
     *
     * @param cls            反射的类
     * @param methodName     方法名
     * @param parameterTypes 方法的参数类型.class
     * @return 不为空 否则出现异常
     * @throws NoSuchMethodException 找不到方法异常
     */
    public static Method getDeclaredMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Finds only methods declared on cls itself. Inherited methods raise
        // NoSuchMethodException.
        Method method = cls.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);//允许访问
        return method;
    }


    /**
     * 反射 获取对象里面的字段
     *
     * @param obj       反射的类
     * @param fieldName 字段名称
     * @return 返回取到的字段 否则出现异常
     * @throws NoSuchFieldException 找不到字段异常
     */
    public static Field getDeclaredField(Object obj, String fieldName) throws NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldName);//对象的字段
        field.setAccessible(true);//允许访问
        return field;
    }

    /**
     * 反射 获取方法
     *
     * @param obj            反射的类
     * @param methodName     方法名
     * @param parameterTypes 方法的参数类型.class
     * @return 不为空 否则出现异常
     * @throws NoSuchMethodException 找不到方法异常
     */
    public static Method getDeclaredMethod(Object obj, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Searches the object's runtime class, which is how the calls above reach methods on
        // whatever concrete object the service returned.
        Method method = obj.getClass().getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);//允许访问
        return method;
    }

    /**
     * 清除设备缓存
     */
    public boolean refreshDeviceCache() {
        // Calls the GATT's refresh method by reflection and returns its result. It returns false
        // when no GATT is open or when one of the three reflective exceptions is caught. Other
        // exceptions are not caught here.
        if (mBluetoothGatt != null) {
            try {
                LogUtils.d("clear gatt cache");
                BluetoothGatt gatt = mBluetoothGatt;
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.setAccessible(true);
                    boolean success = (Boolean) refresh.invoke(gatt);
                    refresh.setAccessible(false);
                    return success;
                }
            } catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            } catch (InvocationTargetException e)
            {
                e.printStackTrace();
            } catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * CLOSE_GATT is already queued, so the close runs before the retry. Resetting the status to
     * EDIT lets the delayed CONNECT_GATT pass its CONNECTING guard and arm a fresh watchdog.
     */
    private void gattError133(String method) {
        LogUtils.error("BluetoothGattCallback：" + method + "--> 因status=133，所以将关闭Gatt重新连接...");
        retryNum++;
        mConnectStatus = BleConnectStatus.EDIT;
        workHandler.sendEmptyMessageDelayed(CONNECT_GATT, 2000);
    }

    /**
     * Counts reconnects after status 133. It goes back to 0 on any successful state change and
     * when the retries run out.
     */
    int retryNum = 0;
    /**
     * Setting this to false makes the first status 133 end the attempt as CONNECT_FAILURE.
     */
    public boolean needRetry = true;
}
