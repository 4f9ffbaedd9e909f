/*
 * Exposes one singleton entry point for a Bluetooth glucose transmitter. init authorizes the app,
 * loads the stored transmitter into a CgmMode and wires its callbacks. The public commands (pair,
 * unPair, newSensor, calibration) check state, park their Callback in a shared field and hand the
 * work to the mode's controller. Device results come back through CgmMode callbacks, which settle
 * that one pending Callback and pass status and history events on to registered listeners. A
 * Handler runs the firmware-update follow-up as numbered steps 2, 3 and 5 with timeout messages,
 * while a timer started by the first init uploads stored readings every five minutes.
 */
package com.zenlator.cgmlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.BleControllerInfo;
import com.zenlator.cgat.CGA;
import com.zenlator.cgmlib.adapter.G7BleAdapter;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.constants.ErrorCode;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.dfu.DfuManager;
import com.zenlator.cgmlib.dfu.OnProgressChangeListener;
import com.zenlator.cgmlib.entity.CgmEntity;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.EngineeringDataEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.GlucoseTrendEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.inter.Callback;
import com.zenlator.cgmlib.inter.ICgmComInterface;
import com.zenlator.cgmlib.inter.NewSensorCallBack;
import com.zenlator.cgmlib.inter.OnLogListener;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.cgmlib.utils.DateUtils;
import com.zenlator.cgmlib.utils.FileUtils;
import com.zenlator.cgmlib.utils.HttpUtils2;
import com.zenlator.cgmlib.utils.NetworkUtil;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.cgmlib.utils.StrValidate;
import com.zenlator.cgmlib.utils.UtilHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgmManager implements ICgmComInterface {
    /**
     * Mode for the transmitter that is loaded from the database or just paired. It is null until
     * init finds a stored transmitter or a pairing succeeds, and clearInfo and forceDelete set it
     * back to null. Most commands fail with ERROR_USER_UNPAIR while it is null.
     */
    private CgmMode mCgmMode;
    private Context mContext;
    /**
     * Set once authorization succeeds. While it is false, isHavePermission rejects pair, unPair,
     * newSensor and calibration with code 13, and setEnabledTask is ignored.
     */
    private boolean hasInitConfig ;
    private OnLogListener mLogListener;
    /**
     * The add methods append to these listener lists, and the remove methods and every init call
     * empty them. Duplicates are kept and notified once per registration.
     */
    private List<StatusListener> mListBroads = new ArrayList<>();
    private List<HistoriesChangeListener> mListHistoryChange = new ArrayList<>();
    private List<EngineeringDataChangeListener> mListRawHistoryChange = new ArrayList<>();
    /**
     * The single pending result for the last device command. Each command overwrites it, so only
     * one command result can be awaited at a time. messageCallBack invokes it once and then nulls
     * it.
     */
    private Callback callback;
    /**
     * Result target of the firmware-update flow. The four-argument newSensor sets it when an
     * update starts. It is cleared after its single final onSuccess or onFailure, which turns
     * later timeout messages into no-ops.
     */
    private NewSensorCallBack mSensorcallback;
    /**
     * Attempt counters for step 2 pairing and step 5 new-sensor confirmation. Both start at 1 and
     * are incremented on each failure.
     */
    private int mCountPair = 1;
    private int mCountNewSensor = 1;
    /**
     * Current update step: 0 before any update, then 2, 3 or 5 as the handler enters each step.
     * The broadcast and message callbacks check for 3 to tell that a step-3 broadcast read is
     * outstanding.
     */
    private int mStateDfu = 0;
    /**
     * True only after the DFU transfer reported COMPLETE_OPERATION. It decides whether step 3
     * reads the broadcast, and it is passed to every onOtaStateChange and to uploadOtaInfo.
     */
    private boolean hasOtaSucc = false;
    /**
     * Mode built by onPair for a pairing in progress. It replaces mCgmMode only when operation 4
     * reports success.
     */
    private CgmMode mTempCgmMode;
    /**
     * When true, the public pair passes isNew as false to the private pair.
     */
    private boolean mHasCompatLegacyMode;
    private boolean enableUploadData = true;//默认开启上传
    /**
     * Posts authorization results and device-authorization failures onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());//主线程消息队列
    private Timer mTaskTimer    ;//上传任务轮询
    /**
     * Upload attempts since the last successful upload. It only appears in logs.
     */
    long count = 1;

    private CgmManager() {
    }

    /**
     * Created eagerly in the static initializer, so the no-argument Handler field below binds to
     * the Looper of the thread that loads this class.
     */
    private static CgmManager instance = new CgmManager();

    public static CgmManager getInstance() {
        return instance;
    }

    /**
     * The first call, while mContext is null, also starts the upload timer, initializes the
     * database and loads the native cgat-lib library. Later calls only refresh the context, reload
     * the stored transmitter and authorize again.
     */
    @SuppressLint("WrongConstant")
    public void init(Context context, String appSecret, Callback initCallback) {
        LogUtils.d("MT SDK v1.2.0");
        mListBroads.clear();
        mListHistoryChange.clear();
        mListRawHistoryChange.clear();
        // The last character of appSecret picks Constants.API_FROM: an even digit gives 0 and an
        // odd digit gives 1, so a secret ending in 7 gives 1. A non-digit last character throws
        // NumberFormatException, which is swallowed and leaves API_FROM unchanged.
        if (!appSecret.isEmpty()) {
            String lastChar = appSecret.substring(appSecret.length() - 1);
            try {
                int i = Integer.parseInt(lastChar.toString());
                Constants.API_FROM = i % 2 == 0 ? 0 : 1;
            } catch (Exception ignored) {
            }
        }
        if (mContext == null) {
            if (hasEnableAuthentication()) {
                //起一个每5分种的定时任务，轮询数据库是否有数据 有数据就上传到云端
                if (mTaskTimer!=null){
                    //为确保只有一个task 做一次校验销毁
                    mTaskTimer.cancel();
                }
                mTaskTimer = new Timer();
                // The first run comes after 1 s, then one every 300,000 ms. The task runs on the
                // timer's own thread, not on the main thread.
                mTaskTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        uploadTask();
                    }
                }, 1000, 5 * 60 * 1000);//每5分钟执行一次任务
            }
            DbManager.getInstance().init(context);
            String version = (String) SPUtils.get(context, "SP_VERSION", "");
            LogUtils.d("cgms version :"+version);
            System.loadLibrary("cgat-lib");
        }

        mContext = context;
        // With a stored transmitter, the BLE adapter and the mode are rebuilt and messageCallBack
        // wires the new mode. Without one, mCgmMode keeps its previous value and a pairing has to
        // create it.
        TransmitterEntity transmitterEntity = DbManager.getInstance().getTransmitter();
        if (transmitterEntity != null) {
            G7BleAdapter.init(context);
            BleController.setBleAdapter(G7BleAdapter.getInstance());
            LogUtils.i("发射器信息 ："+transmitterEntity);
            mCgmMode = new CgmMode(transmitterEntity);
            BleController.setDiscoveredCallback(new BleController.DiscoveredCallback() {
                @Override
                public void onDiscovered(BleControllerInfo controllerInfo) {

                }
            });
            messageCallBack();
        } else {
            LogUtils.d("发射器信息为空");
        }
        // hasEnableAuthentication returns true, so execution always continues to authorization.
        if (!hasEnableAuthentication()) {//未鉴权状态下直接初始化成功
            LogUtils.d("disable authentication");
            hasInitConfig = true;
            initCallback.onSuccess();
            return;
        }
        // isHaveInitPermission returns true, so authorize is always called here.
        boolean isSucc = isHaveInitPermission(initCallback);
        if (isSucc) {
            HttpUtils2.authorize(context, appSecret, new Callback() {
                @Override
                public void onFailure(int type) {
                    if (initCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initCallback.onFailure(type);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess() {
                    // hasInitConfig is set on the thread that delivers the HTTP result, before the
                    // success is posted. Commands issued from the posted onSuccess therefore
                    // already pass isHavePermission.
                    hasInitConfig = true;
                    if (initCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initCallback.onSuccess();
                                //初始化成功后获取配置信息
                                if (isHaveWritePermission()) {
                                    // The configuration download runs only when
                                    // isHaveWritePermission allows it.
                                    downloadConfig();
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * It only changes the isNew flag that the public pair passes on, so it must be called before
     * pair to have an effect.
     */
    public void setLegacyModeCompatible(boolean hasCompat) {
        mHasCompatLegacyMode = hasCompat;
    }

    /**
     * Drives the post-update sequence. Message 2 pairs again, 3 optionally reads the broadcast,
     * and 5 applies default settings and confirms a new sensor. Message 10 handles a DFU connect
     * timeout, and EVENT_PRIR_TIMEOUT ends a pairing that has not finished within 60 s. Each step
     * ends either in the next message or in one final report to mSensorcallback followed by
     * uploadOtaInfo.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // isForceDelete makes onPair reuse the current device MAC for the new mode, so
                    // the new pairing targets the same transmitter after its firmware changed.
                    Constants.isForceDelete = true;
                    Constants.mStartTimeOta = System.currentTimeMillis();
                    mStateDfu = 2;
                    // isPair is cleared so that the private pair below does not reject the call
                    // with ERROR_USER_PAIRING.
                    mCgmMode.isPair = false;
                    String userId = mCgmMode.entity.userId;
                    LogUtils.otaDebug("OTA USERID:" + userId);
                    //禁止DPA重连
                    ((G7BleAdapter) G7BleAdapter.getInstance()).needRetry = false;
                    // Removing before re-arming keeps only one 60 s pairing timeout pending, and
                    // each retry restarts the 60 s.
                    mMainHandler.removeMessages(Constants.EVENT_PRIR_TIMEOUT);
                    mMainHandler.sendEmptyMessageDelayed(Constants.EVENT_PRIR_TIMEOUT, 60 * 1000);
                    // The entity's other field selects the pairing kind: null or "new" pairs as
                    // new, and any other value pairs as not new.
                    boolean hasNewPair = true;
                    if (mCgmMode.entity.other == null) {
                        hasNewPair = true;
                    } else {
                        hasNewPair = "new".equals(mCgmMode.entity.other);
                    }
                    // getCgmInfo() is non-null here because mCgmMode was already dereferenced
                    // above.
                    CgmManager.getInstance().pair(userId, hasNewPair, CgmManager.getInstance().getCgmInfo().deviceSn, new com.zenlator.cgmlib.inter.Callback() {
                        @Override
                        public void onFailure(int type) {
                            LogUtils.otaDebug("OTA-配对失败 code:" + type + ", mCountPair :" + mCountPair);
                            mCountPair++;
                            // mCountPair is reset to 1 when the update starts and when it
                            // completes, so pairing gets three attempts. Code 15 stops the
                            // retries at once.
                            if (mCountPair > 3 || type == ErrorCode.ERROR_PAIR_INVALID) {//配对次数大于三次停止运行
                                LogUtils.otaDebug("OTA-配对失败");
                                Constants.hasOTAProcess = false;
                                mMainHandler.removeMessages(Constants.EVENT_PRIR_TIMEOUT);
                                if (mSensorcallback != null) {
                                    mSensorcallback.onFailure(ErrorCode.ERROR_OTA_ERROR);
                                    mSensorcallback = null;
                                    uploadOtaInfo(hasOtaSucc, false);
                                }
                            } else {
                                // A retry posts message 2 straight away, with no delay, and
                                // re-arms the timeout.
                                LogUtils.otaDebug("OTA-配对重试");
                                mMainHandler.sendEmptyMessage(2);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            LogUtils.otaDebug("OTA-配对成功 ：");
                            mMainHandler.removeMessages(Constants.EVENT_PRIR_TIMEOUT);
                            // Success cancels the pairing timeout before moving on, so
                            // EVENT_PRIR_TIMEOUT cannot also report a failure.
                            mMainHandler.sendEmptyMessage(3);
                        }
                    });
                    break;
                // Broadcast data is fetched only after a successful OTA that asked for it.
                // Otherwise the flow skips straight to step 5. Once the broadcast is handled, the
                // broadcast callback moves on to step 5. A failed broadcast read while mStateDfu
                // is 3 re-sends this message from the message callback.
                case 3://DPA连接成功第二步 获取广播
                    mStateDfu = 3;
                    if (mSensorcallback != null) {
                        LogUtils.otaDebug("OTA-配对成功成功 ：");
                        mSensorcallback.onOtaStateChange(Constants.STATE_PAIR_SUCC, hasOtaSucc);
                    }
                    // Resets the step-5 counter, which gives confirmation three attempts. The
                    // first two failures raise it to 2 and 3 and each retries; the third failure
                    // makes it 4 and stops.
                    mCountNewSensor = 1;
                    if (!Constants.hasNeedGetBroadcast ||
                            !hasOtaSucc) {
                        LogUtils.otaDebug("不需要再获取广播了");
                        mMainHandler.sendEmptyMessage(5);
                        break;
                    } else {
                        if (mCgmMode != null) {
                            LogUtils.otaDebug("获取广播信息");
                            mCgmMode.controller.getBroadcastData();
                        }
                    }
                    break;
                // The settings file is chosen by expirationTime: 7, 10 and 14 each map to their
                // own JSON file. Any other value leaves the path empty, the existence check fails
                // and only the log line runs.
                case 5://广播信息获取完成
                    mStateDfu = 5;
                    int expirationTime = mCgmMode.entity.expirationTime;
                    LogUtils.otaDebug("OTA-广播获取完成，expirationTime:" + expirationTime);
                    String filePath = "";
                    if (expirationTime == 7) {
                        filePath = FileUtils.getPath(mContext, "settings7.json");
                    } else if (expirationTime == 10) {
                        filePath = FileUtils.getPath(mContext, "settings10.json");
                    } else if (expirationTime == 14) {
                        filePath = FileUtils.getPath(mContext, "settings14.json");
                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        String config = FileUtils.readFile(filePath);
                        float[] config1 = FileUtils.getConfig(config);
                        LogUtils.otaDebug("Cgm config :" + Arrays.toString(config1));
                        //设置默认参数
                        if (config1 != null) {
                            mCgmMode.controller.setDefaultParamData(config1);
                        }
                    } else {
                        LogUtils.otaDebug("Cgm config not found");
                    }
                    // hasOTAProcess is cleared before newSensor calls the three-argument overload.
                    // Because isNewTransmitter is true, that overload runs the same settings
                    // lookup again.
                    Constants.hasOTAProcess = false;
                    newSensor(true, new Date(), new com.zenlator.cgmlib.inter.Callback() {
                        @Override
                        public void onSuccess() {
                            mCountNewSensor = 1;
                            if (mSensorcallback != null) {
                                LogUtils.otaDebug("OAT-新旧传感器确认成功 ：");
                                mSensorcallback.onOtaStateChange(Constants.STATE_SENSOR_SUBMIT_SUCC, hasOtaSucc);
                                mSensorcallback.onSuccess();
                                mSensorcallback = null;
                                uploadOtaInfo(hasOtaSucc, true);
                            }
                        }

                        @Override
                        public void onFailure(int type) {
                            // A retry posts message 5 again, which reapplies the settings file
                            // before confirming again.
                            mCountNewSensor++;
                            LogUtils.otaDebug("OTA-新旧传感器确认失败code ：" + type + ",mCountNewSensor :" + mCountNewSensor);
                            if (mCountNewSensor > 3) {
                                if (mSensorcallback != null) {
                                    mSensorcallback.onFailure(ErrorCode.ERROR_OTA_ERROR);
                                    mSensorcallback = null;
                                    uploadOtaInfo(hasOtaSucc, false);
                                }
                            } else {
                                LogUtils.otaDebug("OTA-新传感器确认重试");
                                mMainHandler.sendEmptyMessage(5);
                            }
                        }
                    });
                    break;
                // Fires 60 s after the last step-2 attempt unless a pairing success or a final
                // pairing failure removed it. It reports failure only while mSensorcallback is
                // still set.
                case Constants.EVENT_PRIR_TIMEOUT:
                    LogUtils.debug("配对超时");
                    if (mSensorcallback != null) {
                        mSensorcallback.onFailure(ErrorCode.ERROR_OTA_ERROR);
                        mSensorcallback = null;
                        uploadOtaInfo(hasOtaSucc, false);
                    }
                    break;
                // Sent OTA_CONNECT_TIMEOUT after the DFU start. It sets hasOtaConnectTimeout so
                // that later DFU callbacks are ignored, and falls back to pairing in 3 s with
                // hasOtaSucc false, which makes step 3 skip the broadcast read. Without
                // mSensorcallback it does nothing.
                case 10:
                    if (mSensorcallback != null) {
                        LogUtils.error("OTA 超时处理");
                        Constants.hasNeedGetBroadcast = false;
                        hasOtaSucc = false;
                        Constants.hasOtaConnectTimeout = true;
                        mMainHandler.removeMessages(10);
                        mMainHandler.sendEmptyMessageDelayed(2, 3000);
                    }
                    break;
                default:
                    break;
            }
        }
    };




    /**
     * Ends the update flow. It clears the OTA flags and start time and turns adapter retries back
     * on, then uploads the outcome when the network is available. hasOtaSucc tells whether the
     * transfer finished, and isSuccOTa2 tells whether sensor confirmation succeeded.
     */
    public void uploadOtaInfo(boolean hasOtaSucc, boolean isSuccOTa2) {
        Constants.hasOTAProcess = false;
        Constants.mStartTimeOta = 0L;
        ((G7BleAdapter) G7BleAdapter.getInstance()).needRetry = true;
        if (mContext != null && NetworkUtil.isNetworkAvailable(mContext)) {
            HttpUtils2.uploadOtaInfo(mCgmMode, hasOtaSucc, isSuccOTa2);
        }
    }

    /**
     * 清除信息
     */
    @Override
    public void clearInfo() {
        // Only the in-memory mode and the stored version are dropped; unlike forceDelete, the
        // database transmitter is not touched here.
        mCgmMode = null;
        SPUtils.remove(mContext, "SP_VERSION");
    }

    /**
     * 获取发射器信息
     *
     * @return 发射器信息
     */
    @Override
    public CgmEntity getCgmInfo() {
        if (mCgmMode == null) {
            return null;
        }
        // Builds a new CgmEntity from the mode's serial number, pairing flag and task flag on each
        // call. It returns null when there is no mode.
        return new CgmEntity(mCgmMode.entity.deviceSn, mCgmMode.isPair, mCgmMode.enableTask);
    }

    @Override
    public void setScanData(ScanResult scanResult) {
        // Passes an externally delivered scan result to the BLE adapter. instanceof is false for
        // null, so the cast only runs on an actual G7BleAdapter.
        if (G7BleAdapter.getInstance() != null) {
            if (G7BleAdapter.getInstance() instanceof G7BleAdapter) {
                G7BleAdapter g7BleAdapter = (G7BleAdapter) G7BleAdapter.getInstance();
                if (g7BleAdapter != null)
                    g7BleAdapter.scanCallback(scanResult.getDevice(), scanResult.getScanRecord().getBytes(), scanResult.getRssi());
            } else {
                LogUtils.e("instanceof not G7BleAdapter :" + G7BleAdapter.getInstance());
            }
        }
    }

    @Override
    public void setScanData(BluetoothDevice bluetoothDevice, byte[] bytes, int rssi) {
        // Same routing for callers that have already split the result into device, record bytes
        // and RSSI. Here a null adapter reaches the error log.
        if (G7BleAdapter.getInstance() instanceof G7BleAdapter) {
            G7BleAdapter g7BleAdapter = (G7BleAdapter) G7BleAdapter.getInstance();
            if (g7BleAdapter != null)
                g7BleAdapter.scanCallback(bluetoothDevice, bytes, rssi);
        } else {
            LogUtils.e("instanceof not G7BleAdapter");
        }
    }

    /**
     * 获取发射器状态
     *
     * @return 发射器状态   CgmStatusEntity
     */
    @Override
    public CgmStatusEntity getCgmStatus() {
        // Returns the mode's latest status object, or null when no mode exists.
        if (mCgmMode != null) {
            return mCgmMode.mCurStatusEntity;
        }
        return null;
    }

    /**
     * 获取历史血糖
     *
     * @return 数据 HistoryEntity
     */
    @Override
    public HistoryEntity getHistory(String sn, Date beginDate, Date endDate) {
        return DbManager.getInstance().queryGlucoseData(sn, beginDate, endDate);
    }

    @Override
    public GlucoseTrendEntity getGlucoseTrends(List<GlucoseEntity> glucoseAll, float lowThresh, float highThresh) {
        // Builds a day-by-slot matrix from the given readings and derives percentile curves and
        // period statistics from it. A null or empty list returns an entity with default fields.
        GlucoseTrendEntity trendEntity = new GlucoseTrendEntity();
        if (glucoseAll==null|| glucoseAll.size()==0){
            return  trendEntity;
        }
        // Only the first and last readings set the span, and they are swapped when the list runs
        // newest first. The list must therefore be sorted in one direction for the span to cover
        // every reading.
        Date beginGlu = DateUtils.stringToDate(glucoseAll.get(0).deviceTime, DateUtils.DateFormat.ALL_TIME);
        Date endGlu = DateUtils.stringToDate(glucoseAll.get(glucoseAll.size() - 1).deviceTime, DateUtils.DateFormat.ALL_TIME);
        if (beginGlu.getTime() > endGlu.getTime()) {
            Date tem = beginGlu;
            beginGlu = endGlu;
            endGlu = tem;
        }
        // Day boundaries come from DateUtils.getNextDayZeroTime with offset 0 for the start and 1
        // for the end. Every index below is measured from beginStamp.
        Date beginDate = DateUtils.getNextDayZeroTime(beginGlu, 0);
        Date endDate = DateUtils.getNextDayZeroTime(endGlu, 1);
        LogUtils.d("beginDate :" + beginDate);
        LogUtils.d("endDate :" + endDate);
        long beginStamp = beginDate.getTime();
        //24h
        int ONE_DAY_MILLS = 24 * 3600 * 1000;
        int FIVE_MINUTE_MILLS = 5 * 60 * 1000;
        //不完整的天数也算一天
        int dayCnt = (int) Math.ceil((endDate.getTime() - beginDate.getTime()) / 1000/ (float)  (24 * 3600));
        LogUtils.d("dayCount :" + dayCnt);
        // Slots without a reading keep Java's default value of 0.0.
        double[][] dailyGlucoseZ = new double[dayCnt][Constants.ONE_DAY_NUM_GLUCOSE];
        for (GlucoseEntity dbHistory : glucoseAll) {
            Long entryDate = DateUtils.stringToDate(dbHistory.deviceTime, DateUtils.DateFormat.ALL_TIME).getTime();
            // idx is the number of whole days since beginStamp, and idy is the five-minute slot
            // within that day. For a reading 26 h 10 min after beginStamp, idx is 1 and the total
            // slot count is 314, so idy is 314 minus ONE_DAY_NUM_GLUCOSE.
            int idx = (int) ((entryDate - beginStamp) / ONE_DAY_MILLS);
            int idy = (int) ((entryDate - beginStamp) / FIVE_MINUTE_MILLS - idx * Constants.ONE_DAY_NUM_GLUCOSE);
            LogUtils.d("x : "+idx+",y :"+idy);
            //超出统计天数的数据跳过
            if (idx >= dayCnt) {
                continue;
            }
            Double value = Double.parseDouble(dbHistory.glucose);
            // Values are clamped to the range from GLUCOSE_LOWER to GLUCOSE_UPPER. glucose is
            // parsed from a string, so a non-numeric value throws NumberFormatException.
            if (value < Constants.GLUCOSE_LOWER){
                dailyGlucoseZ[idx][idy] = Constants.GLUCOSE_LOWER;
            }  else if (value > Constants.GLUCOSE_UPPER){
                dailyGlucoseZ[idx][idy] = Constants.GLUCOSE_UPPER;
            }else {
                dailyGlucoseZ[idx][idy] = value;
            }
        }
        // Every statistic comes from CGA over the matrix. getValidArray turns a curve into null
        // when more than a quarter of its points are NaN.
        CGA mCGA = new CGA(dailyGlucoseZ, true);
        //Daily Trend
        double[] MOD = getValidArray(mCGA.getDailyTrendMean(), 0.75f);
        double[] MOD10 = getValidArray(mCGA.getDailyTrendPrctile(10), 0.75f);
        double[] MOD25 = getValidArray(mCGA.getDailyTrendPrctile(25), 0.75f);
        double[] MOD50 = getValidArray(mCGA.getDailyTrendPrctile(50), 0.75f);
        double[] MOD75 = getValidArray(mCGA.getDailyTrendPrctile(75), 0.75f);
        double[] MOD90 = getValidArray(mCGA.getDailyTrendPrctile(90), 0.75f);
        //Period
        double[] NUM = mCGA.getPeriodNUM();
        double valuePeriodLBGI = 0.0;
        double valuePeriodMBG = 0.0;
        double lpt = 0.0;
        double mpt = 0.0;
        double hpt = 0.0;
        int cnt = 0;
        // cnt is the last element of getPeriodNUM, or 0 when that array is null or empty. The
        // mean, LBGI and band shares stay 0.0 unless cnt reaches ONE_DAY_NUM_GLUCOSE.
        if (null != NUM && NUM.length != 0) {
            cnt = (int) NUM[NUM.length - 1];
        }
        double[] PeriodMBG = mCGA.getPeriodMBG();
        if (cnt >= Constants.ONE_DAY_NUM_GLUCOSE) {
            valuePeriodMBG = PeriodMBG[PeriodMBG.length - 1];
            valuePeriodLBGI = mCGA.getLBGI();
        }
        trendEntity.dailyPrctile10 = MOD10;
        trendEntity.dailyPrctile25 = MOD25;
        trendEntity.dailyPrctile50 = MOD50;
        trendEntity.dailyPrctile75 = MOD75;
        trendEntity.dailyPrctile90 = MOD90;
        trendEntity.mbg = valuePeriodMBG;
        trendEntity.lbgi = valuePeriodLBGI;
        //L/I/H
        double[] ranges = new double[]{0, lowThresh, highThresh, 30};
        double[][] Period_PT = mCGA.getPeriodPT(ranges);
        if (cnt >= Constants.ONE_DAY_NUM_GLUCOSE) {
            lpt = Period_PT[Period_PT.length - 1][0];
            mpt = Period_PT[Period_PT.length - 1][1];
            hpt = Period_PT[Period_PT.length - 1][2];
        }
        trendEntity.mpt = mpt;
        trendEntity.hpt = hpt;
        trendEntity.lpt  =lpt;
        // hba1c is filled whatever the value of cnt.
        trendEntity.hba1c = mCGA.getHBA1C();
        return trendEntity;
    }

    @Override
    public GlucoseTrendEntity getGlucoseTrends(Date beginDate, Date endDate, float lowThresh, float highThresh) {
        //先默认
        if (lowThresh < 0.01 || highThresh < 0.01) {
            lowThresh = 3.9f;
            highThresh = 10;
        }
        //先获取历史数据
        HistoryEntity historyEntity = getHistory(null, beginDate, endDate);
        long beginStamp = beginDate.getTime();
        //24h
        int ONE_DAY_MILLS = 24 * 3600 * 1000;
        int FIVE_MINUTE_MILLS = 5 * 60 * 1000;
        GlucoseTrendEntity trendEntity = new GlucoseTrendEntity();
        //不完整的天数也算一天
        int dayCnt = (int) Math.ceil((endDate.getTime() - beginDate.getTime()) / 1000 / (float)  (24 * 3600));
        // The entity is returned with defaults when the query yields null or no readings. The rest
        // mirrors the list overload, indexed from beginDate.
        if (historyEntity == null || historyEntity.listGlucose.isEmpty()) {
            return trendEntity;
        }
        List<GlucoseEntity> glucoseAll = historyEntity.listGlucose;
        double[][] dailyGlucoseZ = new double[dayCnt][Constants.ONE_DAY_NUM_GLUCOSE];
        for (GlucoseEntity dbHistory : glucoseAll) {
            Long entryDate = DateUtils.stringToDate(dbHistory.deviceTime, DateUtils.DateFormat.ALL_TIME).getTime();
            int idx = (int) ((entryDate - beginStamp) / ONE_DAY_MILLS);
            int idy = (int) ((entryDate - beginStamp) / FIVE_MINUTE_MILLS - idx * Constants.ONE_DAY_NUM_GLUCOSE);
            LogUtils.d("x : "+idx+",y :"+idy);
            //超出统计天数的数据跳过
            if (idx >= dayCnt) {
                continue;
            }
            Double value = Double.parseDouble(dbHistory.glucose);
            if (value < Constants.GLUCOSE_LOWER){
                dailyGlucoseZ[idx][idy] = Constants.GLUCOSE_LOWER;
            }  else if (value > Constants.GLUCOSE_UPPER){
                dailyGlucoseZ[idx][idy] = Constants.GLUCOSE_UPPER;
            }else {
                dailyGlucoseZ[idx][idy] = value;
            }
        }
        CGA mCGA = new CGA(dailyGlucoseZ, true);
        //Daily Trend
        double[] dI = getValidArray(mCGA.getDailyTrendMean(), 0.75f);
        double[] d10I = getValidArray(mCGA.getDailyTrendPrctile(10), 0.75f);
        double[] d25I = getValidArray(mCGA.getDailyTrendPrctile(25), 0.75f);
        double[] d50I = getValidArray(mCGA.getDailyTrendPrctile(50), 0.75f);
        double[] d75I = getValidArray(mCGA.getDailyTrendPrctile(75), 0.75f);
        double[] d90I = getValidArray(mCGA.getDailyTrendPrctile(90), 0.75f);
        //Period
        double[] Period_NUM = mCGA.getPeriodNUM();
        double valuePeriodLBGI = 0.0;
        double valuePeriodMBG = 0.0;
        double lpt = 0.0;
        double mpt = 0.0;
        double hpt = 0.0;
        int cnt = 0;
        if (null != Period_NUM && Period_NUM.length != 0) {
            cnt = (int) Period_NUM[Period_NUM.length - 1];
        }
        double[] PeriodMBG = mCGA.getPeriodMBG();
        if ( cnt >= Constants.ONE_DAY_NUM_GLUCOSE) {
            valuePeriodMBG = PeriodMBG[PeriodMBG.length - 1];
            valuePeriodLBGI = mCGA.getLBGI();
        }
        trendEntity.dailyPrctile10 = d10I;
        trendEntity.dailyPrctile25 = d25I;
        trendEntity.dailyPrctile50 = d50I;
        trendEntity.dailyPrctile75 = d75I;
        trendEntity.dailyPrctile90 = d90I;
        trendEntity.mbg = valuePeriodMBG;
        trendEntity.lbgi = valuePeriodLBGI;
        //L/I/H
        double[] ranges = new double[]{0, lowThresh, highThresh, 30};
        double[][] Period_PT;
        Period_PT = mCGA.getPeriodPT(ranges);
        if (cnt >= Constants.ONE_DAY_NUM_GLUCOSE) {
            lpt = Period_PT[Period_PT.length - 1][0];
            mpt = Period_PT[Period_PT.length - 1][1];
            hpt = Period_PT[Period_PT.length - 1][2];
        }
        trendEntity.mpt = mpt;
        trendEntity.hpt = hpt;
        trendEntity.lpt  =lpt;
        trendEntity.hba1c = mCGA.getHBA1C();
        return trendEntity;
    }


    /**
     * Appends without a duplicate check. The listener receives each broadcast status only while
     * the current mode's entity has a token.
     */
    public void addCgmStatusChangeListener(StatusListener broadcastCallback) {
        mListBroads.add(broadcastCallback);
    }


    /**
     * 添加血糖数据集更新
     */
    public void addHistoriesChangeListener(HistoriesChangeListener historyChangeListener) {
        // Appends without a duplicate check. The listener is notified on each history addition of
        // the current mode while its token is set.
        mListHistoryChange.add(historyChangeListener);
    }

    /**
     * 添加工程数据集更新
     */
    private void addEngineeringDataChangeListener(EngineeringDataChangeListener historyChangeListener) {
        mListRawHistoryChange.add(historyChangeListener);
    }

    /**
     * Removes every history listener at once; a single listener cannot be removed.
     */
    public void removeHistoriesChangeListener() {
        mListHistoryChange.clear();
    }

    private void removeEngineeringDataChangeListener() {
        mListRawHistoryChange.clear();
    }

    public void removeCgmStatusChangeListener() {
        mListBroads.clear();
    }

    @Override
    public void pair(String userId, String deviceSn, Callback callback) {
        // Public pairing, where the isNew flag is the inverse of the value given to
        // setLegacyModeCompatible.
        pair(userId, !mHasCompatLegacyMode, deviceSn, callback);
    }

    @Override
    public void unPair(Callback callback) {
        // Unlike the other commands, the mode checks come before isHavePermission, so a missing or
        // unpaired mode reports its code even before init has succeeded.
        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.isPair) {
            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
            return;
        }
        if (!isHavePermission(hasInitConfig, callback)) return;
        this.callback = callback;
        if (mCgmMode != null) {
            // isUnPair is set on the mode before the controller starts. The result returns to the
            // stored callback through messageCallBack.
            mCgmMode.isUnPair = true;
            mCgmMode.controller.unpair();
        }
    }

    /**
     * 新旧传感器确认
     *
     * @param isNewTransmitter 是否为新传感器
     */
    @Override
    public void newSensor(boolean isNewTransmitter, Date date, Callback callback) {
        // Check order is init and Bluetooth state, then mode present, paired, and task enabled.
        // The first failing check reports its code and nothing is sent.
        if (!isHavePermission(hasInitConfig, callback)) return;
        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.isPair) {
            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
            return;
        }
        if (!mCgmMode.enableTask) {
            callback.onFailure(ErrorCode.ERROR_TASK_CLOSE);
            return;
        }
        this.callback = callback;
        // A new sensor first gets default parameters from the settings file for expirationTime 7,
        // 10 or 14, if that file exists.
        if (isNewTransmitter) {
            int expirationTime = mCgmMode.entity.expirationTime;
            LogUtils.debug("DFU-expirationTime:" + expirationTime);
            String filePath = "";
            if (expirationTime == 7) {
                filePath = FileUtils.getPath(mContext, "settings7.json");
            } else if (expirationTime == 10) {
                filePath = FileUtils.getPath(mContext, "settings10.json");
            } else if (expirationTime == 14) {
                filePath = FileUtils.getPath(mContext, "settings14.json");
            }
            File file = new File(filePath);
            if (file.exists()) {
                String config = FileUtils.readFile(filePath);
                float[] config1 = FileUtils.getConfig(config);
                LogUtils.debug("Cgm config :" + Arrays.toString(config1));
                //设置默认参数
                if (config1 != null) {
                    mCgmMode.controller.setDefaultParamData(config1);
                }
            } else {
                LogUtils.debug("Cgm config not found");
            }
        }
        // The date is sent in whole seconds, so 12,345,678 ms becomes 12,345.
        mCgmMode.controller.newSensor(isNewTransmitter, date.getTime() / 1000);
    }

    /**
     * OTA runs only when all five conditions hold: an update file exists, the sensor is new, a
     * check is requested, UtilHelper.versionCompare(cur, remote) returns true, and userId is set.
     * Empty stored versions never trigger OTA. In every other case this falls back to the plain
     * newSensor.
     */
    public void newSensor(boolean isNewTransmitter, Date date, boolean isOtaCheck, NewSensorCallBack callback) {
        if (!isHavePermission(hasInitConfig, callback)) return;
        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.isPair) {
            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
            return;
        }
        if (!mCgmMode.enableTask) {
            callback.onFailure(ErrorCode.ERROR_TASK_CLOSE);
            return;
        }
        // SP_VERSION is the same key that init logs and clearInfo removes.
        String curVersion = (String) SPUtils.get(mContext, "SP_VERSION", "");
        String remoteVersion = (String) SPUtils.get(mContext, "SP_VERSION_REMOTE", "");
        boolean isNeedOta = false;
        if (!TextUtils.isEmpty(curVersion) && !TextUtils.isEmpty(remoteVersion)) {
            if (UtilHelper.versionCompare(curVersion, remoteVersion)) {
                isNeedOta = true;
            } else {
                isNeedOta = false;
            }
        } else {
            isNeedOta = false;
        }
        int expirationTime = mCgmMode.entity.expirationTime;
        LogUtils.otaDebug("curVersion: " + curVersion + ",remoteVersion :" + remoteVersion);
        LogUtils.otaDebug("expirationTime：" + expirationTime + "，isNewSensor ：" + isNewTransmitter + "，isOtaCheck ：" + isOtaCheck + "curVersion :" + curVersion + ",remoteVersion:" + remoteVersion + "， isNeedOta ：" + isNeedOta);
        // The firmware archive is picked by expirationTime in the same way as the settings files.
        // Any other value gives an empty path, no file and so no update.
        String filePath = "";
        if (expirationTime == 7) {
            filePath = FileUtils.getPath(mContext, "G7_T01B.zip");
        } else if (expirationTime == 10) {
            filePath = FileUtils.getPath(mContext, "G7_T01A.zip");
        } else if (expirationTime == 14) {
            filePath = FileUtils.getPath(mContext, "G7_T01.zip");
        }
        File file = new File(filePath);
        boolean hasExistFile = false;
        if (file.exists()) {
            LogUtils.otaDebug("exist OTA file");
            hasExistFile = true;
        }
        //OTA需要：存在升级文件，是新传感器，需要检测，版本需要升级，有用户ID
        if (hasExistFile && isNewTransmitter && isOtaCheck && isNeedOta && (mCgmMode.entity.userId != null)) {
            LogUtils.otaDebug("OTA update");
            // Parking the callback in mSensorcallback hands the result over to the handler flow.
            // The versions and expirationTime stored in Constants are kept for the update report.
            mSensorcallback = callback;
            Constants.mStartTimeOta = System.currentTimeMillis();
            Constants.oldVersion = curVersion;
            Constants.concurrentVersion = remoteVersion;
            Constants.oldEt = expirationTime;
            otaUpdate(filePath);
        } else {
            LogUtils.otaDebug("not OTA");
            // On this path the result comes back through the shared callback field, not through
            // the update flow.
            newSensor(isNewTransmitter, date, callback);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 发送校正
     *
     * @param glucose 血糖值
     */
    @Override
    public void calibration(float glucose, Date appDate, Callback callback) {
        // Same check order as newSensor, plus isEnableCalibrate, which fails with
        // ERROR_CALIBRATION_TIME.
        if (!isHavePermission(hasInitConfig, callback)) return;
        if (mCgmMode == null) {
            callback.onFailure(ErrorCode.ERROR_USER_UNPAIR);
            return;
        }
        if (!mCgmMode.isPair) {
            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
            return;
        }
        if (!mCgmMode.enableTask) {
            callback.onFailure(ErrorCode.ERROR_TASK_CLOSE);
            return;
        }
        if (!mCgmMode.isEnableCalibrate()) {
            callback.onFailure(ErrorCode.ERROR_CALIBRATION_TIME);
            return;
        }
        this.callback = callback;
        // The glucose value is sent as given, with the app date in seconds; the answer arrives
        // through messageCallBack.
        mCgmMode.controller.calibration(glucose, appDate.getTime() / 1000);
    }

    /**
     * 强制删除发射器
     */
    @Override
    public void forceDelete() {
        // Drops the mode and tells the database that the transmitter is deleted. No device command
        // is sent.
        mCgmMode = null;
        LogUtils.i("force delete succ，please pair");
        DbManager.getInstance().onTransmitterDelete();
    }

    /**
     * 设置任务状态
     *
     * @param isEnable 是否激活
     */
    @Override
    public void setEnabledTask(boolean isEnable) {
        // Ignored without notice before init succeeds or when there is no mode.
        if (mCgmMode != null && hasInitConfig) {
            mCgmMode.setEnabledTask(isEnable);
        }
    }

    public List<String> getGlucoseDateRange() {
        return DbManager.getInstance().getGlucoseDateRange();
    }

    /**
     * 设置是否上传数据
     *
     * @param enableUpload true 上传   false 不上传
     */
    @Override
    public void setEnableUploadData(boolean enableUpload) {
        // Each timer run checks this flag. Turning it off skips the run, and the readings stay in
        // the database for a later run.
        this.enableUploadData = enableUpload;
    }

    /**
     * 是否上传数据
     */

    public boolean isEnableUploadData() {
        return enableUploadData;
    }

    /**
     * 设置日志
     *
     * @param isEnable    true 打印日志  false 不打印日志
     * @param logListener 打印日志回调
     */
    public void setLogListener(boolean isEnable, OnLogListener logListener) {
        // Switches LogUtils output on or off globally; the listener receives messages through
        // log().
        LogUtils.setEnable(isEnable);
        mLogListener = logListener;
    }

    public void destroy() {
    }

    /**
     * Validation runs in a fixed order and reports the first failure: init and Bluetooth, already
     * paired, empty userId, serial number, network. A null userId or deviceSn throws instead of
     * reporting.
     */
    private void pair(String userId, boolean isNew, String deviceSn, Callback callback) {
        if (!isHavePermission(hasInitConfig, callback)) return;
        if (mCgmMode != null && mCgmMode.isPair) {
            callback.onFailure(ErrorCode.ERROR_USER_PAIRING);
            return;
        }
        if (userId.isEmpty()) {
            callback.onFailure(ErrorCode.ERROR_USERID_EMPTY);
            return;
        }
        // The serial number must be exactly 6 letters or digits, so 1a2B3c passes and 1a2B3 fails.
        // onPair upper-cases it later.
        if (deviceSn.isEmpty() || deviceSn.length() != 6 ||
                !StrValidate.isLetterDigit(deviceSn)) {
            callback.onFailure(ErrorCode.ERROR_DEVICE_SN);
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            callback.onFailure(ErrorCode.ERROR_NETWORK_UNAVAILABLE);
            return;
        }
        // The BLE adapter is initialized again for every pairing, so it exists even when init
        // found no stored transmitter.
        if (mContext != null) {
            G7BleAdapter.init(mContext);
            BleController.setBleAdapter(G7BleAdapter.getInstance());
            BleController.setDiscoveredCallback(new BleController.DiscoveredCallback() {
                @Override
                public void onDiscovered(BleControllerInfo controllerInfo) {

                }
            });
        }
        // The callback is also stored in the shared field, while tempMessage answers through the
        // parameter it captures.
        this.callback = callback;

        if (!hasEnableAuthentication()) {//未鉴权状态下直接配对
            LogUtils.d("disable authentication");
            if (callback != null) {
                onPair(deviceSn, userId,isNew, callback);
            }
            return;
        }
        // The serial number is authorized online first. A failure is posted to the main thread,
        // while success calls onPair on the thread that delivers the HTTP result.
        HttpUtils2.authorizeDevice(deviceSn, new Callback() {
            @Override
            public void onFailure(int type) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onFailure(type);
                    }
                });
            }

            @Override
            public void onSuccess() {
                onPair(deviceSn, userId, isNew,callback);
            }
        });
    }

    private void onPair(String deviceSn, String userId, boolean isNewTransmitter,  Callback callback) {
        // Without a completed init this only logs, and the callback is never answered.
        if (hasInitConfig) {
            mTempCgmMode = new CgmMode(new TransmitterEntity(deviceSn.toUpperCase(), userId, isNewTransmitter));
            // During the update flow, isForceDelete makes the new mode reuse the old MAC, so the
            // controller connects to the same device.
            if (Constants.isForceDelete && mCgmMode != null && mCgmMode.entity.deviceMac != null) {
                mTempCgmMode.controller.setMac(mCgmMode.entity.deviceMac);
            }
            // The new mode replaces mCgmMode only when tempMessage sees operation 4 succeed; until
            // then the old mode stays active.
            mTempCgmMode.controller.pair();
            tempMessage(callback);
        } else {
            LogUtils.error("初始化失败");
        }

    }

    /**
     * Wires the current mCgmMode: broadcast, history and raw-history events go to the listeners,
     * and operation results settle the shared callback. Listeners are notified only while the
     * mode's entity has a token. It must run again whenever mCgmMode is replaced.
     */
    private void messageCallBack() {
        mCgmMode.setBroadCallback(new CgmMode.BroadCastCallback() {
            @Override
            public void onReceive(CgmStatusEntity cgmStatusEntity) {
                if (mStateDfu == 3) { // the broadcast read of step 3 is handled: on to step 5
                    mStateDfu = 5;
                    mMainHandler.sendEmptyMessage(5);
                }
                if (mCgmMode != null && mCgmMode.entity.token != null) {
                    LogUtils.d("AD :" + cgmStatusEntity);
                    for (StatusListener callback : mListBroads) {
                        callback.onStatusChange(cgmStatusEntity);
                    }
                }
            }
        });
        mCgmMode.setHistoryChangeCallback(new CgmMode.HistoryChangeCallback() {
            @Override
            public void onAdd() {
                if (mCgmMode != null && mCgmMode.entity.token != null) {
                    LogUtils.d("history data update");
                    for (HistoriesChangeListener callback : mListHistoryChange) {
                        callback.onHistoriesChangeListener();
                    }
                }
            }
        });
        mCgmMode.setRawHistoryChangeCallback(new CgmMode.RawHistoryChangeCallback() {
            @Override
            public void onAdd() {
                if (mCgmMode != null && mCgmMode.entity.token != null) {
                    LogUtils.d("raw history data update");
                    for (EngineeringDataChangeListener callback : mListRawHistoryChange) {
                        callback.engineeringDataChangeListener();
                    }
                }
            }
        });

        // Here callback is the shared field. Each result is delivered once and the field is then
        // nulled, so a later event cannot fire it again.
        mCgmMode.setMessageCallback(new CgmMode.MessageCallback() {
            @Override
            public void onReceive(int operation, boolean success, byte[] b) {
                switch (operation) {
                    // Operations 1 and 2 report ERROR_DEVICE_MISS and ERROR_CONNECT_ERROR only on
                    // failure; a success is not reported.
                    case 1:
                        if (!success)
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_DEVICE_MISS);
                                callback = null;
                            }
                        break;
                    case 2:
                        if (!success)
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_CONNECT_ERROR);
                                callback = null;
                            }
                        break;
                    // Case 18 reports 15 once and clears the callback.
                    case 18:
                        if (callback != null) {
                            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
                            callback = null;
                        }
                        break;
                    // A failed operation 3 reports ERROR_MESSAGE_TIMEOUT. During step 3 of the
                    // update flow, it also asks the handler to read the broadcast again.
                    case 3:
                        if (!success && callback != null) {
                            callback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                            callback = null;
                        }
                        if (!success && mStateDfu == 3) {
                            LogUtils.error("获取广播通信超时，重新获取");
                            mMainHandler.sendEmptyMessage(3);
                        }
                        break;
                    // On success these operations report onSuccess once and clear the callback. On
                    // failure they report code 0 once and clear it. Operation 4 also
                    // promotes the temporary pairing mode and rewires its callbacks.
                    case 4:
                    case 5:
                    case 8:
                    case 11:
                    case 17:
                        if (success) {
                            // On success, operation 4 promotes mTempCgmMode and rewires the
                            // callbacks before answering.
                            if (operation == 4) {
                                mCgmMode = mTempCgmMode;
                                messageCallBack();
                            }
                            if (callback != null) {
                                callback.onSuccess();
                                callback = null;
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_OPERATION);
                                callback = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Handles the results of a pairing in progress on the temporary mode. It answers the callback
     * captured from onPair, not the shared field, and does not clear it.
     */
    private void tempMessage(Callback callback) {
        mTempCgmMode.setMessageCallback(new CgmMode.MessageCallback() {
            @Override
            public void onReceive(int operation, boolean success, byte[] b) {
                LogUtils.d("配对返回结果operation:" + operation + ",success:" + success + ",callback:" + callback);
                switch (operation) {
                    case 1:
                        if (!success)
                            if (callback != null)
                                callback.onFailure(ErrorCode.ERROR_DEVICE_MISS);
                        break;
                    case 2:
                        if (!success)
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_CONNECT_ERROR);
                            }
                        break;
                    // As in messageCallBack, this reports 15 once.
                    case 18:
                        if (callback != null) {
                            callback.onFailure(ErrorCode.ERROR_PAIR_INVALID);
                        }
                        break;
                    case 3:
                        if (!success)
                            if (callback != null) {
                                callback.onFailure(ErrorCode.ERROR_MESSAGE_TIMEOUT);
                            }
                        break;
                    // Success promotes the temporary mode to mCgmMode and calls messageCallBack,
                    // which replaces this handler on that mode, so later results go to the shared
                    // callback field.
                    case 4:
                        if (success) {
                            mCgmMode = mTempCgmMode;
                            messageCallBack();
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null)
                                callback.onFailure(ErrorCode.ERROR_OPERATION);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private boolean isHaveWritePermission() {
        // The write-storage permission is checked only on API level 32 and below. Newer levels
        // count as granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                LogUtils.v("缺少权限---->Manifest.permission.WRITE_EXTERNAL_STORAGE");
                return false;
            }
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private boolean isHaveInitPermission(Callback callback) {
        return true;
    }

    /**
     * Returns the array unchanged unless more than (1 − ratio) of its entries are NaN. With ratio
     * 0.75 and 100 entries, 25 NaNs pass and 26 give null. A null array throws.
     */
    private double[] getValidArray(double[] array, Float ratio) {
        int count = 0;
        for (Double d : array) {
            if (d.isNaN()) {
                count++;
            }
        }
        //缺失率超出比例时视为无效
        if (count > array.length * (1 - ratio)) {
            return null;
        }
        return array;
    }

    /**
     * Shared guard for the commands. It reports code 13 when init has not succeeded and code 4
     * when there is no Bluetooth adapter or it is off. It calls callback.onFailure directly, so
     * callback must not be null.
     */
    private boolean isHavePermission(boolean hasInitConfig, Callback callback) {
        if (!hasInitConfig) {
            callback.onFailure(13);
            return false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.onFailure(4);
            return false;
        }
        return true;
    }

    /**
     * Starts the DFU transfer to the current mode's MAC and arms the connect timeout (message 10).
     * Progress and error callbacks are ignored once that timeout has fired. Otherwise both
     * completion and an error lead to step 2 pairing.
     */
    private void otaUpdate(String filePath) {
        File file = new File(filePath);
        try {
            // getCanonicalPath can throw IOException, which is caught below; in that case no
            // transfer starts.
            LogUtils.otaDebug("file :" + file.exists() + ",file size :" + file.getCanonicalPath());
            if (file.exists()) {
                // The device name passed here is a fixed string.
                DfuManager.getInstance().startDfuService(mContext, mCgmMode.entity.deviceMac, "AiDEX", filePath);
                DfuManager.getInstance().registerDfuProgressListener(mContext);
                if (mSensorcallback != null) {
                    mSensorcallback.onOtaStateChange(Constants.STATE_DFU_BEGIN, hasOtaSucc);
                }
                Constants.hasOTAProcess = true;
                Constants.hasOtaConnectTimeout = false;
                mCountPair = 1;
                // Only one connect timeout is kept pending at a time.
                mMainHandler.removeMessages(10);
                mMainHandler.sendEmptyMessageDelayed(10, Constants.OTA_CONNECT_TIMEOUT);
                DfuManager.getInstance().setOnProgressChangeListener(new OnProgressChangeListener() {
                    @Override
                    public void onStateChange(int state, int progress) {
                        // Only message 10 sets hasOtaConnectTimeout, so this check drops late
                        // callbacks once the fallback has started.
                        if (Constants.hasOtaConnectTimeout) {
                            //已经做超时了
                            LogUtils.error("OTA已经超时了，不处理回调结果");
                        } else {
                            // COMPLETE_OPERATION means the transfer is done. This resets the pairing
                            // counter, requests a broadcast read, and starts pairing 12 s later.
                            if (state == DfuManager.COMPLETE_OPERATION) {
                                mCountPair = 1;
                                Constants.hasNeedGetBroadcast = true;
                                hasOtaSucc = true;
                                if (mSensorcallback != null) {
                                    mSensorcallback.onOtaStateChange(state, hasOtaSucc);
                                }
                                LogUtils.otaDebug("OTA Complete");
                                mMainHandler.removeMessages(10);
                                mMainHandler.sendEmptyMessageDelayed(2, 12000);
                            } else {
                                // Intermediate states are passed on with hasOtaSucc unchanged.
                                if (mSensorcallback != null) {
                                    mSensorcallback.onOtaStateChange(state, hasOtaSucc);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        LogUtils.e("Ota Error " + errorCode);
                        if (Constants.hasOtaConnectTimeout) {
                            //已经做超时了
                            LogUtils.error("OTA已经超时了，不处理回调结果");
                        } else {
                            // A DFU error falls back to pairing in 3 s without the broadcast read,
                            // the same path as a connect timeout.
                            if (mSensorcallback != null) {
                                LogUtils.otaDebug("OTA DFU打开失败，开始新传感器确认过程");
                                Constants.hasNeedGetBroadcast = false;
                                hasOtaSucc = false;
                                mMainHandler.removeMessages(10);
                                mMainHandler.sendEmptyMessageDelayed(2, 3000);
                            }
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes a log line to the listener set by setLogListener; without a listener nothing happens.
     */
    protected void log(int level, String log) {
        if (mLogListener != null) {
            mLogListener.onLogListener(level, log);
        }
    }


    /**
     * Returns true, so the timer, authorize and authorizeDevice paths are always taken.
     */
    private boolean hasEnableAuthentication() {
        return true;
    }

    /**
     * 下载配置文件
     */
    private void downloadConfig() {
        // Called only after init succeeds and the write-permission check passes.
        HttpUtils2.config(mContext);
    }

    /**
     * 根据时间，deviceSn 查询工程数据
     */
    private List<EngineeringDataEntity> getEngineeringData(String deviceSn, Date start, Date end) {
        return DbManager.getInstance().queryFullHistoryData(deviceSn, start, end);
    }

    /**
     * Runs on the Timer thread every five minutes. It reads the rows from getRawHistoryList and
     * posts them as one JSON list. Only a reply with code 200 marks them through
     * updateGlucoseData; otherwise they stay and the next run sends them again.
     */
    private void uploadTask() {

        if (!CgmManager.getInstance().isEnableUploadData()) {
            return;
        }
        final List<GlucoseEntity> cgmData = DbManager.getInstance().getRawHistoryList();
        LogUtils.i("size :" + cgmData.size() + ",count:" + count);
        if (cgmData.isEmpty() || cgmData == null || cgmData.isEmpty()) {
            return;
        }
        LogUtils.i("size :" + cgmData.size());
        // Body shape is {list: [{deviceTime, deviceSn, data, sensorId}, ...]}. A JSONException is
        // only printed, and the object built up to that point is still sent.
        JSONObject jsonAllObject = new JSONObject();
        JSONArray snArray = new JSONArray();
        try {
            for (int i = 0; i < cgmData.size(); i++) {
                JSONObject historyObject = new JSONObject();//json对象
                GlucoseEntity cgmGlucoseEntity = cgmData.get(i);
                historyObject.put("deviceTime", cgmGlucoseEntity.deviceTime);
                historyObject.put("deviceSn", cgmGlucoseEntity.deviceSn);
                historyObject.put("data", cgmGlucoseEntity.data);
                historyObject.put("sensorId", cgmGlucoseEntity.sensorId);
                snArray.put(historyObject);
            }
            jsonAllObject.putOpt("list", snArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String params = jsonAllObject.toString();
        try {
            // count grows on every attempt and goes back to 1 after a success.
            count++;
            HttpUtils2.doPostAsyn(Constants.getHost() + "/backend/datacenter/cgm-record/saveCgmRecordData", params, new HttpUtils2.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    LogUtils.i("ul：" + result);
                    try {
                        JSONObject root = new JSONObject(result);
                        int code = root.optInt("code");
                        // Only the list captured for this request is marked, so rows added while
                        // the request was in flight wait for the next run.
                        if (code == 200) {
                            //上传成功后更新数据库中的上传状态
                            count = 1;
                            DbManager.getInstance().updateGlucoseData(cgmData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    // Network errors are only logged; the rows remain for the next run.
                    LogUtils.i("onError：" + error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives each broadcast status from the current mode while its entity has a token.
     */
    public interface StatusListener {
        void onStatusChange(CgmStatusEntity cgmBroadcastEntity);
    }

    public interface HistoriesChangeListener {
        void onHistoriesChangeListener();
    }

    /**
     * Declared public, but its add and remove methods are private, so only this class can register
     * such listeners.
     */
    public interface EngineeringDataChangeListener {
        void engineeringDataChangeListener();
    }
}
