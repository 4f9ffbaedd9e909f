/*
 * Keeps one Bluetooth LE link to a single device and carries data over it, with every GATT step
 * sent as a message to one main-looper Handler built in initialize, so all execute* calls need
 * init or initialize first. Scan results fill bluetoothLeDeviceStore, and executeConnect looks the
 * device up there by MAC. A connect then runs connectGatt, the connected callback,
 * discoverServices, a characteristic lookup keyed by int id, notification descriptor writes, and
 * finally onConnectSuccess. GATT callbacks arrive off the main thread and mostly post messages
 * back to the Handler. State is shared through mBluetoothGatt, mBLEConnectStatus, isConnectSucc
 * and characteristicsMap.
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
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.blecomm.BluetoothDeviceStore;
import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.utils.UuidUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙适配器主要用于蓝牙传输数据 单例
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class PdaBleAdapter3 extends BleAdapter {
    //开始扫描
    private static final int BLE_START_SCAN = 1001;
    //停止扫描
    private static final int BLE_STOP_SCAN = 1002;
    //连接gatt
    private static final int BLE_CONNECT_GATT = 1003;
    //发现服务
    private static final int BLE_DISCOVER_SERVICES = 1004;
    //断开gatt
    private static final int BLE_DISCONNECT_GATT = 1005;
    //关闭gatt
    private static final int BLE_CLOSE_GATT = 1006;
    //发送数据
    private static final int BLE_SEND_DATA = 1007;
    //断开连接成功
    private static final int BLE_DISCONNECT_SUCCESS = 1008;
    //连接失败
    private static final int BLE_CONNECT_FAILURE = 1009;
    //连接成功
    private static final int BLE_CONNECT_SUCCESS = 1010;
    //蓝牙收到数据包
    private static final int BLE_RECEIVER_DATA = 1011;
    //发现服务成功
    private static final int BLE_FOUND_SERVER_SUCCESS = 1012;
    //蓝牙重启
    private static final int BLE_RESTART = 1013;
    //断开连接
    private static final int BLE_DISCONNECT = 1014;
    //读取characteristic
    private static final int BLE_READ_CHARACTERISTIC = 1015;
    //蓝牙连接超时
    private static final int BLE_CONNECT_TIMEOUT = 1016;

    //服务UUID
    private static final UUID UUID_SERVICE = UUID.fromString("0000F000-0000-1000-8000-00805F9B34FB");
    //读写UUID
    private static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000F001-0000-1000-8000-00805F9B34FB");


    //处理蓝牙操作的Handler
    private Handler workHandler;
    //扫描过滤器列表
    private List<ScanFilter> scanFilterList;
    /**
     * Builder kept from buildScanFilters; it is built once with no criteria, so the one filter it
     * makes matches any device.
     */
    private ScanFilter.Builder scanFilterBuilder;
    //扫描设置
    private ScanSettings scanSetting;
    //当前连接的蓝牙设备
    private BluetoothDevice mBluetoothDevice;
    //当前连接的蓝牙gatt
    private BluetoothGatt mBluetoothGatt;
    // 原生ble设备管理器
    private BluetoothLeDeviceStore bluetoothLeDeviceStore = new BluetoothLeDeviceStore();
    // 主characteristic
    private BluetoothGattCharacteristic mCharacteristic;
    // 上次发送数据的系统开机时间
    private long mLastTimeSendData = 0;
    //记录重连次数
    private int retryCountConnectBle = 0;
    // 蓝牙是否已经在扫描
    private boolean hasBleScanning;
    /**
     * Maps int characteristic ids (from getCharacteristicUUID and getPrivateCharacteristicUUID) to
     * discovered characteristics; sendData and BLE_READ_CHARACTERISTIC look up by the same int, so
     * an id not found during discovery makes a write fail and is logged.
     */
    private Map characteristicsMap = new HashMap<>();
    /**
     * True only from BLE_CONNECT_SUCCESS until a disconnect, failure, timeout, restart or
     * executeDisconnect; BLE_SEND_DATA and BLE_RECEIVER_DATA silently drop their payload while it
     * is false, and onConnectionStateChange uses it to tell a dropped link from a failed connect.
     */
    private boolean isConnectSucc = false;
    /**
     * Wall-clock time of the last executeDisconnect; the BLE_DISCONNECT case skips its own
     * disconnect if less than 3000 ms have passed since then.
     */
    private long mBleDisconnectTime;
    //连接最新进展
    private PdaBleAdapter3.BleConnectStatus mBLEConnectStatus = PdaBleAdapter3.BleConnectStatus.EDIT;
    //蓝牙连接超时
    private static final long TIME_BLE_CONNECT = 60 * 1000;
    //间隔2s扫描一次
    private static final long INTERVAL_STOP_SCAN = 2 * 1000;

    // 初始化单例
    public static void init(Context context) {
        // Only the first call builds and initializes the shared instance; later calls keep the
        // existing one, including its Handler.
        if (instance == null) {
            instance = new PdaBleAdapter3().initialize(context);
        }
    }

    // Constructor
    protected PdaBleAdapter3() {
    }

    /**
     * 销毁对象前会调用
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // Only delegates to the superclass; no Bluetooth resource is released here.
        super.finalize();
    }

    /**
     * adpter中扫描的回调
     *
     * @param device
     * @param scanRecord
     */
    @Override
    public void scanCallback(BluetoothDevice device, byte[] scanRecord, int rssi) {
        // Stores the device first so isReadyToConnect and executeConnect can later find it by MAC
        // address.
        bluetoothLeDeviceStore.addDevice(device);
        String mac = device.getAddress();
        LogUtils.v("发现设备" + mac);
        // The RSSI is shifted by 130 before it is passed on, so -70 dBm is reported as 60;
        // onScanResult below passes getRssi() unchanged.
        onAdvertiseWithAndroidRawBytes(mac, rssi + 130, scanRecord);
    }


    @Override
    public void setDiscoverCallback() {

    }

    //普通扫描回调
    private ScanCallback scanCallback = new ScanCallback() {
        // Each result's device is stored by MAC and its raw advertising bytes are forwarded with
        // the unshifted RSSI.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            byte[] scanRecord = result.getScanRecord().getBytes();
            bluetoothLeDeviceStore.addDevice(result.getDevice());
            String mac = result.getDevice().getAddress();
            String name = result.getDevice().getName();
            LogUtils.v("发现设备" + result.getDevice().getAddress() + " " + name);
            onAdvertiseWithAndroidRawBytes(mac, result.getRssi(), scanRecord);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtils.error("蓝牙扫描错误 ：" + errorCode);
            // Only SCAN_FAILED_APPLICATION_REGISTRATION_FAILED tears down an existing GATT and
            // disables the adapter. Other codes are just logged.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                LogUtils.error("蓝牙扫描错误 ：" + mBluetoothDevice);
                // The GATT is closed only if both a device and a GATT exist; nulling it makes
                // later Handler cases such as BLE_CLOSE_GATT and BLE_DISCOVER_SERVICES skip their
                // work.
                if (mBluetoothDevice != null && mBluetoothGatt != null) {
                    onDisconnected();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                if (bluetoothAdapter != null) {
                    LogUtils.debug("蓝牙重启");
                    bluetoothAdapter.disable();
                }
            }
        }
    };

    /**
     * 获取默认蓝牙适配器
     *
     * @return
     */
    private BluetoothAdapter getBluetoothAdapter() {
        // May be null on hardware without Bluetooth, so the restart paths check for null before
        // calling disable().
        return BluetoothAdapter.getDefaultAdapter();
    }

    public PdaBleAdapter3 initialize(final Context context) {
        LogUtils.debug("BleAdapter init");
        setDiscoverTimeoutSeconds(25);
        // The Handler runs on the main looper, so every case below runs one at a time in the order
        // the messages were posted. Callbacks rely on this when they post BLE_CLOSE_GATT before a
        // result message: the GATT is already closed and nulled when the upper layer is notified.
        workHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("MissingPermission")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case BLE_START_SCAN:
                        //开始扫描，2s后停止扫描
                        startScan();
                        // START and STOP each schedule the other 2 s later, so once either runs,
                        // scanning alternates on and off every 2 s until both messages are
                        // removed.
                        workHandler.sendEmptyMessageDelayed(BLE_STOP_SCAN, INTERVAL_STOP_SCAN);
                        break;
                    case BLE_STOP_SCAN:
                        //停止扫描，2s后开始扫描
                        stopScan();
                        workHandler.sendEmptyMessageDelayed(BLE_START_SCAN, INTERVAL_STOP_SCAN);
                        break;
                    case BLE_CONNECT_GATT:
                        //连接gatt
                        if (mBLEConnectStatus == BleConnectStatus.CONNECTING) {
                            LogUtils.debug("正在连接中");
                            return;
                        }

                        // The 60 s timeout is restarted on each attempt, including 133 retries.
                        // Success, failure and disconnect remove it; otherwise BLE_CONNECT_TIMEOUT
                        // closes the GATT and reports failure.
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        workHandler.sendEmptyMessageDelayed(BLE_CONNECT_TIMEOUT, TIME_BLE_CONNECT);
                        mBLEConnectStatus = BleConnectStatus.CONNECTING;
                        LogUtils.debug("蓝牙开始连接.." + (mBluetoothGatt == null));
                        // autoConnect is false, so this is a direct connect. mBluetoothDevice must
                        // have been found by executeConnect (isReadyToConnect checks this) because
                        // it is dereferenced here. The result arrives in
                        // bluetoothGattCallback.onConnectionStateChange.
                        mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                        break;
                    case BLE_DISCOVER_SERVICES:
                        //发现服务
                        if (mBluetoothGatt != null) {
                            // Posted by onConnectionStateChange once the link is up; the result
                            // comes back through onServicesDiscovered.
                            mBluetoothGatt.discoverServices();
                        }
                        break;
                    case BLE_DISCONNECT_GATT:
                        // Flags are reset first, so queued sends and received packets are dropped
                        // at once, even before the link is actually down.
                        isConnectSucc = false;
                        LogUtils.debug("执行断开连接");
                        mBLEConnectStatus = BleConnectStatus.EDIT;
                        //断开蓝牙连接
                        if (mBluetoothGatt != null) {
                            if (mBluetoothDevice != null && context != null) {
                                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                                // The connection state is only logged; it does not change the path
                                // taken.
                                int connectionState = bluetoothManager.getConnectionState(mBluetoothDevice, BluetoothGatt.GATT);
                                LogUtils.debug("connectionState: " + connectionState);
                            }
                            // The teardown finishes later, when onConnectionStateChange reports
                            // STATE_DISCONNECTED and posts BLE_CLOSE_GATT followed by
                            // BLE_DISCONNECT_SUCCESS.
                            mBluetoothGatt.disconnect();
                        } else {
                            // With no GATT there is no disconnect callback to wait for, so the
                            // timeout is cancelled and the upper layer is told of the disconnect
                            // right away.
                            workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                            onDisconnected();
                        }
                        break;
                    case BLE_CLOSE_GATT:
                        //关闭蓝牙通讯
                        refreshDeviceCache();
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        break;
                    case BLE_SEND_DATA:
                        //发送数据
                        if (isConnectSucc) {
                            // arg1 carries the int characteristic id and obj the payload, as
                            // packed by executeWrite and executeWriteCharacteristic.
                            sendData(msg.arg1, (byte[]) msg.obj);
                        }
                        break;
                    case BLE_DISCONNECT_SUCCESS:
                        //断开连接成功
                        isConnectSucc = false;
                        mBLEConnectStatus = BleConnectStatus.EDIT;
                        // Cancelling the timeout prevents a late BLE_CONNECT_TIMEOUT from also
                        // calling onConnectFailure after this disconnect.
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        onDisconnected();
                        break;
                    case BLE_CONNECT_FAILURE:
                        //连接失败
                        isConnectSucc = false;
                        mBLEConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        onConnectFailure();
                        break;
                    case BLE_CONNECT_SUCCESS:
                        // Reached from onDescriptorWrite after the last notification descriptor is
                        // written, so notifications are on before the upper layer is told it is
                        // connected.
                        isConnectSucc = true;
                        LogUtils.debug("蓝牙连接成功");
                        mBLEConnectStatus = BleConnectStatus.EDIT;
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        //改变连接优先级
                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        onConnectSuccess();
                        break;
                    case BLE_RECEIVER_DATA:
                        //收到数据后
                        if (isConnectSucc) {
                            onReceiveData(msg.arg1, (byte[]) msg.obj);
                        }
                        break;
                    case BLE_FOUND_SERVER_SUCCESS:
                        try {
                            // obj holds the boxed status set by onServicesDiscovered.
                            int status = (int) msg.obj;
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                LogUtils.error("发现服务失败  onServicesDiscovered-->status:" + status + "操作失败");
                                // A 133 closes the GATT now and reports failure 2000 ms later. Any
                                // other non-success status just returns, leaving the connect to
                                // the 60 s timeout.
                                if (status == 133) {
                                    workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                                    //2s后通知连接失败
                                    workHandler.sendEmptyMessageDelayed(BLE_CONNECT_FAILURE, 2000);
                                }
                                return;
                            }

                            LogUtils.debug("onServicesDiscovered-->status:" + status + "操作成功");
                            // The map is rebuilt on each discovery, so ids from an earlier
                            // connection do not carry over.
                            characteristicsMap.clear();
                            UUID serviceUuid = UuidUtils.toUuid(getServiceUUID());
                            BluetoothGattService bluetoothService = mBluetoothGatt.getService(serviceUuid);
                            if (bluetoothService != null) {
                                BluetoothGattCharacteristic character = null;
                                UUID characterUuid = UuidUtils.toUuid(getCharacteristicUUID());
                                character = bluetoothService.getCharacteristic(characterUuid);
                                BluetoothGattCharacteristic privateCharacter = null;
                                if (character != null) {
                                    // The key is the int id itself, not the UUID, matching how
                                    // sendData and reads look it up.
                                    characteristicsMap.put(getCharacteristicUUID(), character);
                                    LogUtils.error("discover character" + characterUuid);
                                } else {
                                    LogUtils.error("character $normalUuid not found");
                                }

                                UUID privateCharacterUuid = UuidUtils.toUuid(getPrivateCharacteristicUUID());
                                privateCharacter = bluetoothService.getCharacteristic(privateCharacterUuid);
                                if (privateCharacter != null) {
                                    characteristicsMap.put(getPrivateCharacteristicUUID(), privateCharacter);
                                    LogUtils.error("discover character " + privateCharacterUuid);
                                } else {
                                    LogUtils.error("character $privateUuid not found");
                                }

                                // With the private characteristic present, the main one is only
                                // saved in mCharacteristic and every other entry gets setNotify
                                // now. onDescriptorWrite then enables the main one after that
                                // write completes, so only one descriptor write is pending at a
                                // time. Since the main entry is never notified in this loop,
                                // HashMap order does not matter.
                                if (privateCharacter != null) {
                                    Iterator iter = characteristicsMap.entrySet().iterator();
                                    while (iter.hasNext()) {
                                        Map.Entry entry = (Map.Entry) iter.next();
                                        int key = (int) entry.getKey();
                                        BluetoothGattCharacteristic val = (BluetoothGattCharacteristic) entry.getValue();
                                        LogUtils.debug("key :"+key+"getCharacteristicUUID :"+getCharacteristicUUID());
                                        if (key == getCharacteristicUUID()) {
                                            mCharacteristic = val;
                                        } else {
                                            LogUtils.debug("key2 :"+key+"getCharacteristicUUID :"+getCharacteristicUUID());
                                            setNotify(val);
                                        }
                                    }
                                } else {
                                    // With only the main characteristic, mCharacteristic is nulled
                                    // so its descriptor write success posts BLE_CONNECT_SUCCESS
                                    // directly. If neither characteristic is found, no descriptor
                                    // is written and the attempt ends only through the connect
                                    // timeout.
                                    if (character != null) {
                                        mCharacteristic = null;
                                        setNotify(character);
                                    }
                                }
                            } else {
                                //未发现服务，断开连接
                                LogUtils.error("gattService null disconnect");
                                // Without the expected service the link is dropped through the
                                // normal disconnect path, which ends in onDisconnected rather than
                                // onConnectFailure.
                                workHandler.sendEmptyMessage(BLE_DISCONNECT_GATT);
                            }
                        } catch (Exception e) {
                            // Any exception here, such as a failed cast or a null GATT, is turned
                            // into close-then-fail, just as a failed discovery is.
                            LogUtils.error("BLE_FOUND_SERVER_SUCCESS error: " + e);
                            workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                            workHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
                        }
                        break;
                    //重启蓝牙
                    case BLE_RESTART:
                        // Only disables the adapter; the link teardown comes from the
                        // BLE_CLOSE_GATT and BLE_DISCONNECT_SUCCESS posted before this message.
                        isConnectSucc = false;
                        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                        if (bluetoothAdapter != null) {
                            LogUtils.debug("蓝牙重启");
                            bluetoothAdapter.disable();
                        }
                        break;
                    case BLE_DISCONNECT:
                        // sendData re-arms this message 2000 ms after every write, so it fires 2 s
                        // after the last write whether or not a reply came. For example, writes at
                        // 0 s and 1.5 s lead to a disconnect at 3.5 s, unless executeDisconnect
                        // ran within the last 3 s.
                        if (System.currentTimeMillis() - mBleDisconnectTime >= 3000) {
                            LogUtils.debug("主动断开连接");
                            executeDisconnect();
                        }
                        break;
                    case BLE_READ_CHARACTERISTIC:
                        // An id of 0 is treated as no characteristic; the value read comes back
                        // through onCharacteristicRead as BLE_RECEIVER_DATA.
                        if (msg.arg1 != 0) {
                            //读characteristic
                            if (mBluetoothGatt != null) {
                                try {
                                    mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) characteristicsMap.get(msg.arg1));
                                } catch (Exception e) {
                                    LogUtils.error("DeadObjectException : " + e.getMessage().toString());
                                    // After a read throws, pending close and failure messages are
                                    // cancelled, so a close or failure that is already queued will
                                    // not run.
                                    workHandler.removeMessages(BLE_CLOSE_GATT);
                                    workHandler.removeMessages(BLE_CONNECT_FAILURE);
                                }
                            }
                        }
                        break;
                    case BLE_CONNECT_TIMEOUT:
                        // The GATT is closed without disconnect(), so no disconnect callback
                        // follows; onConnectFailure is the only notice the upper layer gets.
                        isConnectSucc = false;
                        LogUtils.debug("蓝牙连接超时");
                        workHandler.removeMessages(BLE_CONNECT_TIMEOUT);
                        mBLEConnectStatus = BleConnectStatus.EDIT;
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                        onConnectFailure();
                        break;
                }
            }
        };
        return this;
    }


    /**
     * EDIT is the idle value that every ending case sets; CONNECTING is held only between
     * BLE_CONNECT_GATT and the first success, failure, timeout or disconnect.
     */
    enum BleConnectStatus {
        EDIT,
        CONNECTING,
    }

    /**
     * 开启监听characteristic对应的通道变化
     * 发现服务成功的时候
     *
     * @param mBluetoothLeServiceCharacteristicGattCharacteristic
     */
    @SuppressLint("MissingPermission")
    private void setNotify(BluetoothGattCharacteristic mBluetoothLeServiceCharacteristicGattCharacteristic) {
        // Turns on local notification, then writes ENABLE_NOTIFICATION_VALUE to each descriptor of
        // a characteristic that has the NOTIFY property. Each write's result arrives in
        // onDescriptorWrite, which continues the connect. If setCharacteristicNotification returns
        // false or the property is absent, nothing is written and the connect waits for its
        // timeout.
        LogUtils.error("开始通知 setNotify ："+mBluetoothLeServiceCharacteristicGattCharacteristic.getUuid().toString());
        boolean enable = mBluetoothGatt.setCharacteristicNotification(mBluetoothLeServiceCharacteristicGattCharacteristic,
                true);
        LogUtils.error("enable :"+enable);

        if (enable) {
            for (BluetoothGattDescriptor dp : mBluetoothLeServiceCharacteristicGattCharacteristic.getDescriptors()) {

                if ((mBluetoothLeServiceCharacteristicGattCharacteristic.getProperties() &
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(dp);
                    LogUtils.error("写入描述符");
                }
            }
        }
    }

    //发送数据
    @SuppressLint("MissingPermission")
    private synchronized void sendData(int uuid, byte[] values) {
        //如果未连接 不允许发送数据
        if (mBluetoothGatt == null) {
            LogUtils.error("mBluetoothGatt为空，发送数据包失败");
            return;
        }
        // Runs on the Handler thread under the object lock. The target is chosen by the int id in
        // arg1, so a write to an id that discovery did not find is logged and dropped.
        BluetoothGattCharacteristic mWriteGattCharacteristic;
        Object o = characteristicsMap.get(uuid);
        if (o != null) {
            mWriteGattCharacteristic = (BluetoothGattCharacteristic) o;
        } else {
            LogUtils.error("mWriteGattCharacteristic为空，发送数据失败");
            return;
        }
        //两次发送数据之间的间隔不能太短
        checkSendTime();

        // Write-without-response is preferred whenever the characteristic allows it; otherwise an
        // acknowledged write is used. With neither property nothing is sent, but the
        // auto-disconnect timer below is still re-armed.
        if ((mWriteGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            LogUtils.debug("写入数据3 :" + binaryToHexString(values));
            boolean result = mWriteGattCharacteristic.setValue(values);
            if (!result){
                LogUtils.error("写入失败");
            }
            mWriteGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic);
        } else if ((mWriteGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            LogUtils.debug("写入数据 :" + binaryToHexString(values));
            mWriteGattCharacteristic.setValue(values);
            mWriteGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic);
        }

        /*
         * 当调用命令无响应过久后 主动断开连接
         */
        workHandler.removeMessages(BLE_DISCONNECT);
        // Replacing the pending message keeps a single auto-disconnect 2 s after the most recent
        // write.
        workHandler.sendEmptyMessageDelayed(BLE_DISCONNECT, 2000);
    }

    /**
     * 检测两次发送数据 之间的时间
     */
    private void checkSendTime() {
        //间隔不足20ms时等待
        long now = SystemClock.elapsedRealtime();
        // Blocks the calling (main) thread so consecutive writes are at least about 20 ms apart.
        // Example: last send at 1000 ms and now 1008 ms gives value 8, so it sleeps 21 - 8 = 13
        // ms. A gap of 0 or less, or 20 ms or more, does not sleep. The timestamp is taken again
        // after sleeping.
        long value = now - mLastTimeSendData;
        if (value > 0 && value < 20)
            sleep(21 - (now - mLastTimeSendData));
        mLastTimeSendData = SystemClock.elapsedRealtime();
    }

    /**
     * An interruption is only logged and ends the wait early.
     */
    private void sleep(long time) {
        LogUtils.v("睡眠" + time + "ms");
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    /**
     * 这个函数用于构造设备过滤器数组
     *
     * @return 返回构建的扫描过滤器数组
     */
    public List<ScanFilter> buildScanFilters() {
        // Built once and cached; the single filter has no criteria, so every advertiser is
        // reported, and the same list object is returned on each call.
        if (scanFilterList == null) {
            scanFilterList = new ArrayList<>();

            scanFilterBuilder = new ScanFilter.Builder();

            //添加一个空的过滤器
            scanFilterList.add(scanFilterBuilder.build());
        }
        return scanFilterList;
    }

    /**
     * * 这个函数用于构造扫描附加条件设置器
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ScanSettings buildScanSettings() {
        // Cached after the first build. Low latency and aggressive matching report devices
        // quickly, and a zero report delay (set only where offloaded batching is supported)
        // delivers each result on its own instead of in batches.
        if (scanSetting == null) {
            ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();

            //自行构造 扫描附加条件设置器
            scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            if (BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
                scanSettingBuilder.setReportDelay(0L);
            }
            /*
                CALLBACK_TYPE_ALL_MATCHES = 0x1;
                CALLBACK_TYPE_FIRST_MATCH = 0x2;
                CALLBACK_TYPE_MATCH_LOST = 0x4;
             */
            scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            scanSetting = scanSettingBuilder.build();
        }
        return scanSetting;
    }

    /**
     * 开始扫描，30s后停止扫描
     */
    public void executeStartScan() {
        // Both loop messages are removed first so two scan cycles cannot run at once. The STOP
        // posted 30 s later then starts the 2 s on/off cycle from the Handler.
        workHandler.removeMessages(BLE_START_SCAN);
        workHandler.removeMessages(BLE_STOP_SCAN);
        startScan();
        workHandler.sendEmptyMessageDelayed(BLE_STOP_SCAN, 30 * 1000);
    }

    /**
     * 用于原生扫描设备
     */
    @SuppressLint("MissingPermission")
    private void startScan() {
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
    }

    public void executeStopScan() {
    }

    /**
     * 断开连接
     */
    public void executeDisconnect() {
        // The timestamp arms the 3 s guard in BLE_DISCONNECT, and removing BLE_DISCONNECT cancels
        // the pending auto-disconnect from sendData. With no GATT only an error is logged, so no
        // onDisconnected callback follows.
        mBleDisconnectTime = System.currentTimeMillis();
        isConnectSucc = false;
        LogUtils.debug("BLE executeDisconnect");
        workHandler.removeMessages(BLE_DISCONNECT);
        if (mBluetoothGatt != null) {
            workHandler.sendEmptyMessage(BLE_DISCONNECT_GATT);
        } else {
            LogUtils.error("BLE executeDisconnect  mBluetoothGatt NULL");
        }
    }

    /**
     * 连接设备
     * 这里是直接连接 进行其他操作比如发现服务，通知开启都会分开调用
     */
    public void executeConnect(String mac) {
        LogUtils.debug("BLE executeConnect : " + mac);
        // Null if the MAC was never seen by a scan; isReadyToConnect tells the caller beforehand.
        mBluetoothDevice = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        workHandler.sendEmptyMessage(BLE_CONNECT_GATT);
    }

    /**
     * 是否准备好连接
     */
    public boolean isReadyToConnect(String mac) {
        // True only when a scan callback has already stored a device with this MAC.
        BluetoothDevice bluetoothDevice = bluetoothLeDeviceStore.getDeviceMap().get(mac);
        LogUtils.d("BLE isReadyToConnect :" + (bluetoothDevice != null));
        return bluetoothDevice!=null;
    }

    /**
     * Sends to the main characteristic id. The payload is queued and sent only if the link is
     * fully connected when the Handler runs it.
     */
    public void executeWrite(byte[] data) {
        Message message = new Message();
        message.what = BLE_SEND_DATA;
        message.obj = data;
        message.arg1 = getCharacteristicUUID();
        workHandler.sendMessage(message);
    }

    /**
     * Same as executeWrite, but for a caller-chosen characteristic id that must have been found
     * during service discovery.
     */
    public void executeWriteCharacteristic(int characteristic, byte[] data) {
        Message message = Message.obtain();
        message.what = BLE_SEND_DATA;
        message.obj = data;
        message.arg1 = characteristic;
        workHandler.sendMessage(message);
    }

    /**
     * Queues a read; the value is delivered to onReceiveData tagged with the characteristic id,
     * like a notification.
     */
    public void executeReadCharacteristic(int characteristic) {
        Message message = Message.obtain();
        message.what = BLE_READ_CHARACTERISTIC;
        message.arg1 = characteristic;
        workHandler.sendMessage(message);
    }

    /**
     * Returns null; devices found here are kept in bluetoothLeDeviceStore instead.
     */
    @Override
    public BluetoothDeviceStore getDeviceStore() {
        return null;
    }

    @Override
    public void startBtScan(Boolean isPeriodic) {

    }

    @Override
    public void stopBtScan(Boolean isPeriodic) {

    }

    /**
     * BluetoothGatt Gatt服务的回调
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.debug("onConnectionStateChange-->status：" + status + "；" + " newState：" + newState);
            // The status is checked before the new state. With GATT_SUCCESS, connected starts
            // discovery and disconnected closes and reports the disconnect. GATT_FAILURE also
            // disables the adapter. For 133, retries happen while the count is below 2; when the
            // count is 0 or 1 it retries, and when it is 2 it fails and resets. Any other status
            // closes and reports a disconnect if the link was up, otherwise a failure.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    switch (newState) {
                        //已连接状态
                        case BluetoothProfile.STATE_CONNECTED:
                            LogUtils.debug("onConnectionStateChange-->status：" + status + "操作成功；" + " newState：" + newState + " 已连接状态，可进行发现服务");
                            workHandler.sendEmptyMessage(BLE_DISCOVER_SERVICES);
                            break;
                        //断开连接状态
                        case BluetoothProfile.STATE_DISCONNECTED:
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                LogUtils.debug("断开连接成功...");
                                workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                                workHandler.sendEmptyMessage(BLE_DISCONNECT_SUCCESS);
                            }

                            break;
                        default:
                            break;
                    }
                    //重置蓝牙重连次数
                    retryCountConnectBle = 0;
                    break;
                //蓝牙连接数量限制
                case BluetoothGatt.GATT_FAILURE:
                    //蓝牙重启
                    LogUtils.BLE_ERROR("蓝牙超过连接次数了,重启");
                    // Close is posted first so the GATT is already null when onDisconnected runs,
                    // and only then is the adapter disabled.
                    workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                    workHandler.sendEmptyMessage(BLE_DISCONNECT_SUCCESS);
                    workHandler.sendEmptyMessage(BLE_RESTART);
                    break;
                //status=133 重试连接
                case 133:
                    if (retryCountConnectBle < 2) {
                        workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                        gattError133("onConnectionStateChange");
                    } else {
                        retryCountConnectBle = 0;
                        workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                        workHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
                    }
                    break;
                default:
                    //关闭gatt并通知连接失败
                    // A link that was up and is lost is reported as a disconnect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                        workHandler.sendEmptyMessage(isConnectSucc ? BLE_DISCONNECT_SUCCESS : BLE_CONNECT_FAILURE);
                    }
                    break;
            }
        }

        /**
         * 发现服务的回调
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a successful discovery reaches BLE_FOUND_SERVER_SUCCESS; any failure closes the
            // GATT and reports a connect failure straight away.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message message = Message.obtain();
                message.what = BLE_FOUND_SERVER_SUCCESS;
                message.obj = status;
                workHandler.sendMessage(message);
            } else {
                //关闭gatt
                workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                //连接失败
                workHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
            }
        }


        /**
         * 写入数据的回调，调用了mGatt.writeCharacteristic()后回调
         *
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only logs; sends are not paced by this callback, only by checkSendTime.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.debug("发送数据成功：" + binaryToHexString(characteristic.getValue()));
            } else {
                LogUtils.error("onCharacteristicWrite:发送数据失败");
            }
        }

        /**
         * 数据被动更新的回调，启用通知之后收到数据就会回调此接口
         *
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // A null GATT means it was already closed, so late notifications are dropped rather
            // than delivered after a disconnect.
            if (mBluetoothGatt == null) {
                LogUtils.BLE_ERROR("蓝牙收到数据包-->mBluetoothGatt为null " + binaryToHexString(characteristic.getValue()));
                return;
            }
            LogUtils.debug("蓝牙收到数据包-->" + binaryToHexString(characteristic.getValue()));
            Message message = Message.obtain();
            message.what = BLE_RECEIVER_DATA;
            message.obj = characteristic.getValue();
            // The id comes from the same UuidUtils conversion family as the keys in
            // characteristicsMap, so receivers can tell which characteristic the data came from.
            message.arg1 = UuidUtils.toIntBigEndian(characteristic.getUuid());
            workHandler.sendMessage(message);
        }

        /**
         * 读取数据的回调，调用了mGatt.readCharacteristic()后回调
         *
         * @param gatt           gatt特征
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtils.debug("onCharacteristicRead-->" + binaryToHexString(characteristic.getValue()));
            byte[] b = characteristic.getValue();
            //接收到读取到的值需要处理一下
            Message message = Message.obtain();
            message.what = BLE_RECEIVER_DATA;
            message.obj = b;
            message.arg1 = UuidUtils.toIntBigEndian(characteristic.getUuid());
            workHandler.sendMessage(message);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtils.debug("onDescriptorWrite-->描述符写入成功！！！" + descriptor.getUuid() + "，value " + binaryToHexString(descriptor.getValue()));
                // When mCharacteristic is set, the first completed write (for the private
                // characteristic) triggers setNotify on the main one, and its own completion
                // signals success. With mCharacteristic null, one completed write is enough.
                if (mCharacteristic != null) {
                    if (descriptor.getCharacteristic() == mCharacteristic) {
                        workHandler.sendEmptyMessage(BLE_CONNECT_SUCCESS);
                    } else {
                        setNotify(mCharacteristic);
                    }
                } else {
                    workHandler.sendEmptyMessage(BLE_CONNECT_SUCCESS);
                }
            } else {
                // A failed descriptor write ends the attempt as a connect failure, after closing
                // the GATT.
                workHandler.sendEmptyMessage(BLE_CLOSE_GATT);
                workHandler.sendEmptyMessage(BLE_CONNECT_FAILURE);
                LogUtils.error("onDescriptorWrite --> Descriptor enable fail,status:$status");
            }
        }
    };


    /**
     * 如果出现status=133的时候执行，稍后重新连接gatt
     *
     * @param msg
     */
    private void gattError133(String msg) {
        // Resetting the state to EDIT lets the delayed BLE_CONNECT_GATT pass its CONNECTING guard.
        // The caller has already posted BLE_CLOSE_GATT, so the old GATT is closed before the
        // reconnect 1500 ms later.
        LogUtils.error("BluetoothGattCallback：" + msg + "--> 因status=133，所以将关闭Gatt重新连接...");
        retryCountConnectBle++;
        //1.5s后重新连接gatt
        mBLEConnectStatus = BleConnectStatus.EDIT;
        workHandler.sendEmptyMessageDelayed(BLE_CONNECT_GATT, 1500);
    }

    /**
     * 将byte[]转化为16进制string
     *
     * @param bytes
     * @return
     */
    public static String binaryToHexString(byte[] bytes) {
        // Returns an empty string for null or empty input; otherwise each byte becomes two
        // uppercase hex digits followed by a comma, for example {0x1A, (byte) 0xF0} gives
        // "1A,F0,".
        String hex = "";
        String hexString = "";
        if (bytes == null) {
            return hexString;
        }
        for (int i = 0; i < bytes.length; i++) {
            // The shift binds tighter than &, so this is 0xf & ((b & 0xf0) >> 4). Masking first
            // keeps negative bytes positive: (byte) 0xF0 gives 0xF0 >> 4 = 0xF, the digit F.
            hex = "" + "0123456789ABCDEF".charAt(0xf & (bytes[i] & 0xf0) >> 4);
            hex += "0123456789ABCDEF".charAt(0xf & bytes[i]);
            hexString += hex + ",";
        }

        return hexString;
    }

    /**
     * 通过反射调用BluetoothGatt.refresh()刷新蓝牙缓存
     *
     * @return 刷新蓝牙缓存的结果
     */
    public boolean refreshDeviceCache() {
        // Returns false when there is no GATT or when the call fails in any way, including the
        // method not existing on the platform.
        boolean result = false;
        if (mBluetoothGatt != null) {
            try {
                BluetoothGatt localBluetoothGatt = mBluetoothGatt;
                // refresh is not public API, so it is looked up by name and called through
                // reflection; the returned Boolean is unboxed as the result.
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    result = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                    LogUtils.debug("BLE clear cache result: " + result);
                }
            } catch (Exception localException) {
                LogUtils.error("An exception occured while refreshing device");
            }
        }
        return result;
    }

}
