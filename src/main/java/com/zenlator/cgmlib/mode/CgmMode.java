/*
 * Keeps the phone-side state of one transmitter and turns its Bluetooth messages into stored
 * history and status updates. The constructor restores the token, event indices and cached history
 * from the stored TransmitterEntity and DbManager. It then installs one controller callback that
 * dispatches on operation code. Broadcasts go through handleAdvertisement, which reports status
 * via sendAD and decides whether to request incremental or full histories. Their replies return
 * through the same callback into the save-and-continue methods, which chain further requests until
 * nextEventIndex and nextFullEventIndex catch up with targetEventIndex. Database writes run in
 * AsyncTasks started from the main-thread handler, which also delivers delayed change
 * notifications.
 */
package com.zenlator.cgmlib.mode;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.controller.CgmController;
import com.zenlator.blecomm.parser.CgmParser;
import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.constants.GlucoseTrend;
import com.zenlator.cgmlib.constants.SensorStatus;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.CgmInfoEntity;
import com.zenlator.cgmlib.entity.CgmStatusEntity;
import com.zenlator.cgmlib.entity.CgmsBroadcastEntity;
import com.zenlator.cgmlib.entity.CgmsConfigEntity;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.utils.Base64Utils;
import com.zenlator.cgmlib.utils.Md5Util;
import com.zenlator.cgmlib.utils.SPUtils;
import com.zenlator.cgmlib.utils.UtilHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CgmMode {
    /**
     * Gap between targetEventIndex and nextFullEventIndex that triggers a full-history pull; for
     * example, with nextFullEventIndex 10 the pull starts once targetEventIndex reaches 40.
     */
    private final int NEED_GET_FULLHISTORY_NUM = 30;
    /**
     * Day length in seconds; mSensorStartTime, mLastAdTime and broadcast dateTime are all compared
     * in seconds, so these constants must stay in seconds too.
     */
    private final long ONE_DAY = 24 * 60 * 60;
    private final long ONE_HOUR = 3600;

    // region VARIABLES

    private List<CgmsHistoryEntity> cgmsListHistorys = new ArrayList<>();

    public TransmitterEntity entity;

    /**
     * Last status handed to broadCallback; only replaced when a callback is set, so it can be
     * stale or null otherwise.
     */
    public CgmStatusEntity mCurStatusEntity;

    public CgmController controller;
    /**
     * Counts automatic new-sensor confirmations sent while the sensor reports the new-sensor
     * state; capped at 5 and reset by any other broadcast.
     */
    public int numAutoSubmit = 0;

    /**
     * Sensor and event index most recently reported by a broadcast; the sync methods keep
     * requesting pages until the saved indices reach these.
     */
    private int targetSensorIndex;
    private int targetEventIndex;
    /**
     * Index of the next incremental history record expected; a reply page is only saved when its
     * first record has exactly this index.
     */
    private int nextEventIndex;

    /**
     * Same as nextEventIndex but for the full-history stream, which advances separately and is
     * requested only after the incremental stream has caught up.
     */
    private int nextFullEventIndex;
    /**
     * When false, successful broadcasts are not parsed, so no status, sync or time correction
     * happens.
     */
    public boolean enableTask = true;

    /**
     * Event index and value of the previous broadcast, used only to drop repeats after
     * handleAdvertisement has already run.
     */
    private int mLastEventIndex;
    private float mLastEventValue;

    private int mTreadGlucose;
    private long mSensorStartTime;
    /**
     * Phone time in seconds at the last broadcast, also sent to the device when its clock drifts.
     */
    private long mLastAdTime;
    /**
     * Set from each broadcast (event type 6); forces remaining time to 0 and lets full history be
     * pulled even below the 30-record gap.
     */
    private boolean expired;
    /**
     * Once true it is only cleared by a new sensor or a successful operation 11; saveHistories
     * never resets it.
     */
    private boolean isSensorInsertError;
    /**
     * Set after a successful bond so the next history reply only records the sensor start time
     * instead of being saved.
     */
    private boolean isCgmPairing;
    private CgmsBroadcastEntity mRecentBroadCast;
    /**
     * Consecutive failed verifications; reset to 0 by a successful one.
     */
    public int mCountBondError;
    /**
     * Latest positive glucose from a broadcast and the record's device time; zero or negative
     * broadcasts leave both unchanged.
     */
    public float glucose;
    public Date glucoseTime;
    /**
     * False when no token was stored or verification failed twice; while false, broadcasts still
     * produce status but trigger no clock correction or history sync.
     */
    public boolean isPair = true;

    /**
     * Numeric slope computed by updateGlucoseTrend; set to 0 whenever the trend is unknown.
     */
    public float glucoseTread;
    /**
     * Set by a caller before an unbind; a failed verification then counts as a successful unbond
     * instead of a bond error.
     */
    public boolean isUnPair;

    public void setEnabledTask(boolean enableTask) {
        this.enableTask = enableTask;
    }

    public interface BroadCastCallback {
        void onReceive(CgmStatusEntity entity);
    }

    public interface MessageCallback {
        void onReceive(int operation, boolean success, byte[] data);
    }

    public interface HistoryChangeCallback {
        void onAdd();
    }

    public interface RawHistoryChangeCallback {
        void onAdd();
    }

    private BroadCastCallback broadCallback = null;
    private MessageCallback messageCallback = null;
    private HistoryChangeCallback historyChangeCallback = null;
    private RawHistoryChangeCallback rawHistoryChangeCallback = null;

    public void setRawHistoryChangeCallback(RawHistoryChangeCallback rawHistoryChangeCallback) {
        this.rawHistoryChangeCallback = rawHistoryChangeCallback;
    }

    public void setHistoryChangeCallback(HistoryChangeCallback historyChangeCallback) {
        this.historyChangeCallback = historyChangeCallback;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setBroadCallback(BroadCastCallback broadCallback) {
        this.broadCallback = broadCallback;
    }

    /**
     * Sets up the controller from the stored entity, restores sync position and cached history,
     * and registers the single message handler that drives all later work.
     */
    public CgmMode(TransmitterEntity entity) {
        this.entity = entity;
        controller = new CgmController();
        controller.setMac(entity.deviceMac);
        controller.setSn(entity.deviceSn);
        controller.setName("AiDEX");
        // The token carries the controller id and key (see setToken); without it the transmitter
        // is treated as unpaired so the UI can pair again.
        if (!TextUtils.isEmpty(entity.token)) {
            setToken(entity.token);
        } else {
            LogUtils.e("token为空");
            isPair = false;
        }
        targetSensorIndex = entity.sensorIndex;
        targetEventIndex = entity.eventIndex;
        // Stored indices are the last saved ones, so the next request starts one past them; a
        // fresh entity with 0 starts at 1.
        nextEventIndex = entity.eventIndex + 1;
        nextFullEventIndex = entity.fullEventIndex + 1;

        isSensorInsertError = entity.isSensorInsertError == 1;
        LogUtils.i("BLE mac :" + entity.deviceMac + "id:" + entity.userId);
        // The controller is only registered once a MAC is known; after bonding, case 4 stores the
        // MAC and registers again.
        if (!TextUtils.isEmpty(entity.deviceMac)) {
            controller.register();
        }
        if (entity.userId != null) {
            try {
                // Host address is the MD5 string of userId when other is null or "new", otherwise
                // userId's raw UTF-8 bytes; the encoding exception cannot occur for UTF-8 and is
                // only logged.
                if ((entity.other == null) || ("new".equals(entity.other))) {
                    byte[] host = Md5Util.getMD5(entity.userId).getBytes("UTF-8");
                    LogUtils.debug("user new :" + Arrays.toString(host));
                    LogUtils.debug("other :" + entity.other);
                    controller.setHostAddress(host);
                } else {
                    byte[] host = entity.userId.getBytes("UTF-8");
                    LogUtils.debug("user old:" + Arrays.toString(host) + ",old:" + entity.userId);
                    controller.setHostAddress(host);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        // Divided by 1000 because the remaining-time and 15-day/6-hour checks work in seconds.
        mSensorStartTime = DbManager.getInstance().getSensorStartTime(entity.deviceSn, targetSensorIndex) / 1000;
        // Seeds the trend cache with this sensor's saved history so a trend can be shown before
        // new data arrives.
        cgmsListHistorys.addAll(DbManager.getInstance().getCurDeviceHistoryList(entity.deviceSn, targetSensorIndex));

        controller.setMessageCallback(new BleController.MessageCallback() {

            @Override
            public void onReceive(int operation, boolean success, byte[] payload) {
                LogUtils.d("operation :" + operation + " , success:" + success);

                switch (operation) {
                    case 1: { // broadcast
                        // Broadcasts are ignored until CgmManager holds device info, and while
                        // enableTask is false.
                        if (success && enableTask && CgmManager.getInstance().getCgmInfo() != null) {

                            CgmsBroadcastEntity broadcastEntity = (CgmsBroadcastEntity) CgmParser.getBroadcast(payload);

                            handleAdvertisement(broadcastEntity);

                            CgmsHistoryEntity historyEntity = broadcastEntity.history;
                            // Either a matching index or a matching value counts as a repeat;
                            // handleAdvertisement has already run, so this only keeps the
                            // last-seen fields from being rewritten.
                            if (historyEntity.eventIndex == mLastEventIndex || historyEntity.eventValue == mLastEventValue) {
                                return;
                            }
                            mLastEventIndex = historyEntity.eventIndex;
                            mLastEventValue = historyEntity.eventValue;
                            break;
                        }

                        break;
                    }
                    case 4: { // bond
                        if (success) {
                            LogUtils.d("pair succ");
                            // After bonding, asks for config, device info and history from index
                            // 1; the first history reply is routed to saveHistoriesSimple because
                            // isCgmPairing is set below.
                            controller.getDefaultParamData();
                            controller.getDeviceInfo();
                            controller.getHistories(1);
                            entity.deviceMac = controller.getMac();
                            entity.token = getToken();
                            controller.register();
                            // Persists the new MAC and a token built from the controller's id and
                            // key so the next start can restore the pairing.
                            isCgmPairing = true;
                            isPair = true;
                            DbManager.getInstance().onTransmitterAdd(entity);
                        }

                        break;
                    }
                    case 5: { // unbond
                        if (success) {
                            controller.unregister();
                            DbManager.getInstance().onTransmitterDelete();
                            CgmManager.getInstance().clearInfo();

                        }
                        break;
                    }
                    case 6: { // verify
                        // A failed verification during an unbind is rewritten as a successful
                        // operation 5 so the final forwarding step reports a completed unbond.
                        if (!success) {
                            if (isUnPair) {
                                success = true;
                                operation = 5;
                                controller.unregister();
                                DbManager.getInstance().onTransmitterDelete();
                                CgmManager.getInstance().clearInfo();
                            } else {
                                mCountBondError++;
                                LogUtils.error("bond false count :" + mCountBondError);
                                // First failure is reported as operation 3 (failed); from the
                                // second on, operation 18 is reported, the token is cleared and
                                // isPair drops so the app asks to pair again.
                                if (mCountBondError < 2) {
                                    if (messageCallback != null)
                                        messageCallback.onReceive(3, false, payload);
                                } else {
                                    if (messageCallback != null)
                                        messageCallback.onReceive(18, true, payload);
                                    isPair = false;//配对无效
                                    entity.token = "";//触发页面重新配对
                                    DbManager.getInstance().onTransmitterUpdate(entity);
                                }
                                // pairing failed
                            }
                        } else {
                            // Any success clears the failure streak; isUnPair is cleared after
                            // every verification either way.
                            mCountBondError = 0;
                        }
                        isUnPair = false;
                        break;
                    }
                    case 9: { // history
                        // Only the first reply after bonding takes the simple path; all later
                        // replies go through the contiguity check and chained requests.
                        if (isCgmPairing) {
                            LogUtils.i("pair，get first history");
                            isCgmPairing = false;
                            saveHistoriesSimple(payload);

                        } else {
                            saveHistoriesAndContinueSync(payload);
                        }
                        break;
                    }
                    case 10: { // full history
                        // Failed full-history replies are ignored, so that chain stops until a
                        // later broadcast requests it again.
                        if (success)
                            saveFullHistoriesAndContinueSync(payload);
                        break;
                    }

                    case 4877: { // default param data
                        if (success) {
                            CgmsConfigEntity configEntity = (CgmsConfigEntity) CgmParser.getDeviceConfig(payload);
                            // Expiration time from the config is stored as whole days;
                            // getSensorRemainingTime requests this config again while it is still
                            // 0.
                            float day = configEntity.expirationTime;
                            LogUtils.d("cgm expirationTime ："+day);
                            entity.setExpirationTime((int) day);
                            DbManager.getInstance().onTransmitterUpdate(entity);
                        }

                        break;
                    }
                    case 11: { // sensor insert error
                        if (success) {
                            // Success of this operation clears the insert-error flag both in
                            // memory and in the stored entity.
                            isSensorInsertError = false;
                            entity.isSensorInsertError = 0;
                            DbManager.getInstance().onTransmitterUpdate(entity);


                        }
                        break;
                    }
                    //获取传感器信息
                    case 4096: {
                        CgmInfoEntity cgmInfoEntity = (CgmInfoEntity) CgmParser.getDeviceInfo(payload);
                        String versions = cgmInfoEntity.edition;
                        LogUtils.d("versions :" + versions);
                        if (!versions.isEmpty()) {

                            String[] ver = versions.split("\\.");
                            if (ver.length == 4) {
                                // 设置版本号 2 3 4 进行组合
                                String edition = ver[3] + "." + ver[2] + "." + ver[1];
                                LogUtils.d("保存版本号：" + edition);
                                Context context = CgmManager.getInstance().getContext();
                                SPUtils.put(context, "SP_VERSION", edition);
                            }
                        }


                    }
                    break;
                }
                // Forwards only the listed operations and never a successful broadcast; failed
                // broadcasts and the rewritten unbond from case 6 do pass through.
                if (messageCallback != null && ((operation != 1) || !success)
                        && (operation == 1 || operation == 2 || operation == 4357
                        || operation == 18 || operation == 3 || operation == 4
                        || operation == 5 || operation == 8 || operation == 11
                        || operation == 17))
                    messageCallback.onReceive(operation, success, payload);
            }
        });
    }

    // token = base64(id + key)
    private String getToken() {
        // Returns null when the controller has no id yet; the id and key are concatenated before
        // Base64 encoding, matching the split done in setToken.
        if (controller != null) {
            if (controller.getId() == null)
                return null;

            byte[] result = Base64Utils.concat(controller.getId(), controller.getKey());
            LogUtils.d("Id length :" + controller.getId().length + " , byte[] :" + Base64Utils.byte2HexStr(controller.getId()));
            return Base64Utils.encodeBase64(result);
        }
        return "";
    }

    // set controller id and key from token
    private void setToken(String token) {
        if (controller != null) {
            // Decodes the stored token and splits it at offset 6: the leading bytes become the
            // controller id, the rest taken with subByte(result, 6, 16) the key.
            byte[] result = Base64Utils.decodeBase64(token);

            LogUtils.d("token length :" + result.length);

            byte[] id = Base64Utils.subByte(result, 0, 6);

            byte[] key = Base64Utils.subByte(result, 6, 16);
            controller.setId(id);
            controller.setKey(key);
        }
    }


    // record the sensor start time from the first history
    private void saveHistoriesSimple(byte[] payload) {
        // Only the first record's device time is used, converted from milliseconds to seconds; the
        // histories themselves are not saved here.
        List<CgmsHistoryEntity> cgmsHistoryList = CgmParser.getHistories(payload);
        if (cgmsHistoryList.isEmpty()) {
            return;
        }
        entity.sensorFirstTime = (int) (cgmsHistoryList.get(0).deviceTimeL / 1000);
        mSensorStartTime = entity.sensorFirstTime;
        updateCgmTransmitter(entity);
    }



    // save histories
    private void saveHistoriesAndContinueSync(byte[] history) {
        LogUtils.d("History :" + UtilHelper.binaryToHexString(history));
        // Every record is tagged with targetSensorIndex before saving, so a page is filed under
        // the sensor named by the latest broadcast.
        List<CgmsHistoryEntity> cgmsHistoryList = CgmParser.getHistories(history);
        LogUtils.d("histories :" + cgmsHistoryList);
        if (cgmsHistoryList.isEmpty())
            return;
        for (CgmsHistoryEntity temEntity : cgmsHistoryList) {
            temEntity.sensorIndex = targetSensorIndex;
        }
        // A page not starting at nextEventIndex is dropped; saveHistories advances nextEventIndex
        // at once, so the follow-up request below already uses the new value. Example: next 1,
        // page 1..10 saved, next becomes 11, target 25, so index 11 is requested.
        if (cgmsHistoryList.get(0).eventIndex == nextEventIndex) {
            saveHistories(cgmsHistoryList,false);
            LogUtils.e("targetEventIndex : " + targetEventIndex + " ,nextEventIndex :" + nextEventIndex);
            // Incremental history is finished first; only when it has caught up does the chain
            // switch to full history.
            if (targetEventIndex >= nextEventIndex) {
                LogUtils.d("get history nextEventIndex：" + nextEventIndex);
                controller.getHistories(nextEventIndex);
            } else if (targetEventIndex >= nextFullEventIndex) {
                controller.getFullHistories(nextFullEventIndex);
            }
        }

    }

    // save full histories
    private void saveFullHistoriesAndContinueSync(byte[] payload) {
        // Full histories are parsed with the sensor index passed in and then tagged with it, like
        // incremental pages.
        List<CgmsHistoryEntity> historyList = CgmParser.getEncrypFullHistories(payload, targetSensorIndex);
        if (historyList.isEmpty()) {
            return;
        }
        for (CgmsHistoryEntity temEntity : historyList) {
            temEntity.sensorIndex = targetSensorIndex;
        }
        // Same contiguity rule as incremental pages; the chain continues while targetEventIndex is
        // at or past the new nextFullEventIndex.
        if (historyList.get(0).eventIndex == nextFullEventIndex) {
            saveFullHistories(historyList);
            if (targetEventIndex >= nextFullEventIndex)
                controller.getFullHistories(nextFullEventIndex);
        }

    }

    /**
     * 根据血糖数据来处理事件
     *
     * @param device
     */
    private void handleAdvertisement(CgmsBroadcastEntity device) {
        // Corrects the device clock first: when paired and the broadcast time differs from phone
        // time by more than 60 s, the time is sent and the rest is skipped. This is not done in
        // the new-sensor state (type 4, value -1) or within 300000 ms of an OTA start.
        mLastAdTime = new Date().getTime() / 1000;
        mRecentBroadCast = device;
        LogUtils.d("CGM AD:" + device);
        CgmsHistoryEntity record = device.history;
        if (isPair && Math.abs(device.dateTime - mLastAdTime) > 60
                && !(record.eventType == 4 && record.eventValue == -1)
                && !(Constants.hasOTAProcess && (System.currentTimeMillis() - Constants.mStartTimeOta) <= 300000L)
        ) {
            LogUtils.d("setDate");
            controller.setDatetime(mLastAdTime);
            return;
        }

        // Indices are taken from every broadcast that passes the clock check;
        // Constants.hasNeedGetBroadcast is cleared only for the new-sensor state.
        expired = record.eventType == 6;
        targetSensorIndex = record.sensorIndex;
        targetEventIndex = record.eventIndex;
        //是否需要获取数据，不需要就不进去更新的
        Constants.hasNeedGetBroadcast = record.eventType != 4 || record.eventValue != -1;
        // Sensor index 0 means no glucose data yet, so no status is sent.
        if (targetSensorIndex == 0)
            //没有血糖数据的
            return;
        // A different sensor or an index that went backwards restarts both sync streams at 1.
        // Example: next 120 and broadcast index 50 gives 51 < 120, so the indices are reset.
        if (targetSensorIndex != entity.sensorIndex || targetEventIndex + 1 < nextEventIndex) {
            LogUtils.d("new sensor，nextEventIndex = 1");
            mSensorStartTime = 0;
            nextEventIndex = 1;
            nextFullEventIndex = 1;
            isSensorInsertError = false;
            entity.isSensorInsertError = isSensorInsertError ? 1 : 0;
            updateCgmTransmitter(entity);
        }

        // Only positive readings update the displayed glucose, so warm-up or error broadcasts keep
        // the last value.
        if (device.glucose > 0) {
            glucose = device.glucose;
            glucoseTime = new Date(record.deviceTimeL);
        }

        // Any replace state from the device is cleared first and set again below only from the
        // stored insert-error flag.
        device.remainDays = getSensorRemainingTime();
        if (device.state == SensorStatus.SENSOR_STATUS_REPLACE) {
            device.state = SensorStatus.SENSOR_STATUS_NORMAL;
        }
        // Event type 4 with a negative value marks a new sensor; otherwise its value is the
        // warm-up time left.
        if (record.eventType == 4) {
            if (record.eventValue < 0) {
                device.state = SensorStatus.SENSOR_STATUS_NEW;
            } else {
                device.state = SensorStatus.SENSOR_STATUS_WARMUP;
                device.warmUpRemainTime = (int) record.eventValue;
            }
        }
        if (record.eventType == 6) {
            device.state = SensorStatus.SENSOR_STATUS_EXPIRATION;
            device.remainDays = 0;
        }

        // In the new-sensor state an automatic confirmation is sent unless stored version strings
        // show an OTA is needed. It is sent only when the sensor's known start is over 15 days
        // old, at most 5 times, and it returns before status is sent.
        if (record.eventType == 4 && record.eventValue == -1) {
            boolean isNeedOTA = false;
            Context context = CgmManager.getInstance().getContext();
            if (context != null) {
                String version = (String) SPUtils.get(context, "SP_VERSION", "");// 当前版本
                String versionRemote = (String) SPUtils.get(context, "SP_VERSION_REMOTE", "");// 远端版本
                //是否需要OTA
                if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(versionRemote)) {
                    // Both version strings must be present; otherwise isNeedOTA stays false and
                    // confirmation may proceed.
                    isNeedOTA = UtilHelper.versionCompare(version, versionRemote);
                }
            }

            // if sensor is running >15Day then, it is need to confirm new sensor
            if (!isNeedOTA) {
                //没有OTA就自动确认
                if (isFirstInsertSensor() && numAutoSubmit < 5) {//第一次插入传感器且自动发送次数小于5
                    controller.newSensor(true, new Date().getTime() / 1000);
                    numAutoSubmit++;
                    LogUtils.d("auto confirm sensor....");
                    return;
                }
            }
        } else {
            numAutoSubmit = 0;
        }

        // Insert error is shown as replace only outside event type 4.
        if (record.eventType != 4 && isSensorInsertError) { // Insert Error
            device.state = SensorStatus.SENSOR_STATUS_REPLACE;
        }
        // Trend code from the last updateGlucoseTrend run; it may lag by one record because saving
        // runs in the background.
        device.glucoseTread = mTreadGlucose;

        LogUtils.d("sensor tread ：" + mTreadGlucose + " ,remainHours:" + device.remainDays + ",nextEventIndex :" + nextEventIndex);

        // Status is sent before the OTA and pairing checks, so the UI updates even when sync is
        // skipped.
        sendAD(device, record.eventIndex);//发送广播

        // No history sync while an OTA runs or within 180000 ms of its start.
        if (Constants.hasOTAProcess || System.currentTimeMillis() - Constants.mStartTimeOta < 180000L) {
            LogUtils.d("hasOTAProcess :$hasOTAProcess");
            return;
        }

        if (!isPair) {
            LogUtils.error("pairing invalid");
            return;
        }
        // Caught up exactly: type 30 and type 4 trigger a fetch; any other record is saved
        // directly from the broadcast, avoiding a round trip.
        if (targetEventIndex == nextEventIndex) {
            if (record.eventType == 30) {
                LogUtils.d("CGM get history targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
                controller.getHistories(nextEventIndex);
                return;
            } else {
                LogUtils.d("CGM save ad history");
            }

            if (record.eventType == 4) {
                isCgmPairing = false;
                LogUtils.d("CGM get history  targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
                controller.getHistories(nextEventIndex);
                return;
            }
            // The single broadcast record is saved with isFromAd true, which limits the change
            // notification to certain event types.
            List<CgmsHistoryEntity> historyEntities = new ArrayList<>();
            historyEntities.add(record);
            saveHistories(historyEntities,true);
        } else if (targetEventIndex > nextEventIndex) {
            //跨多页了 所以需要再次拉取
            LogUtils.d("CGM get history  targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
            isCgmPairing = false;
            // More than one record behind: request from nextEventIndex and let the reply chain
            // fill the gap, except in the type 4 state.
            if (record.eventType != 4) {
                controller.getHistories(nextEventIndex);
            }
            return;
        } else {
            LogUtils.d("CGM   targetIndex " + targetEventIndex + " nextEventIndex :" + nextEventIndex);
            // Already past the broadcast index, so only the trend is refreshed from the cache.
            mTreadGlucose = updateGlucoseTrend();
        }
        //如果需要拉取全小时数据
        if (targetEventIndex >= nextFullEventIndex + NEED_GET_FULLHISTORY_NUM || (targetEventIndex >= nextFullEventIndex && expired)) {
            // Full history is pulled when 30 or more records are pending, or any are pending and
            // the sensor has expired; type 4 never triggers it.
            if (record.eventType != 4) {
                controller.getFullHistories(nextFullEventIndex);
            }
        }
    }

    /**
     * Builds the status only when a listener is set; it carries both the trend code in
     * device.glucoseTread and the numeric slope glucoseTread.
     */
    public void sendAD(CgmsBroadcastEntity device, int eventIndex) {
        if (broadCallback != null) {

            mCurStatusEntity = new CgmStatusEntity(isPair, eventIndex, device.state, device.warmUpRemainTime,
                    device.remainDays, device.glucoseTread, glucoseTime, glucose, glucoseTread);
            broadCallback.onReceive(mCurStatusEntity);
            LogUtils.d("cgm sensor state change " + mCurStatusEntity);
        }
    }

    /**
     * Returns remaining hours: -1 when unknown or past end, 0 when expired. It asks for the config
     * when expiration days are still 0.
     */
    private int getSensorRemainingTime() {
        int Days = entity.expirationTime;
        if (Days == 0) {
            controller.getDefaultParamData();
            return -1;
        }
        if (expired) {
            return 0;
        }
        if (mSensorStartTime != 0 && mRecentBroadCast != null) {
            long endTime = (mSensorStartTime + Days * ONE_DAY);
            // Hours from the last broadcast to start plus days, rounded toward zero then plus one.
            // Example: 15 days, broadcast 14 days 30 minutes after start, 84600 s left, 23 + 1 =
            // 24. At 1800 s past the end, -1800/3600 is 0, so 1 is returned.
            int remainHours = (int) ((endTime - mRecentBroadCast.dateTime) / ONE_HOUR) + 1;
            LogUtils.d("Days：" + Days + "mSensorStartTime" + mSensorStartTime + " ,remainHours :" + remainHours);
            if (remainHours < 0) {
                remainHours = -1;
            }
            return remainHours;
        }
        return -1;
    }

    /**
     * 是否是新建或者上电启动传感器
     *
     * @return boolean
     */
    private boolean isFirstInsertSensor() {
        // Returns true only when the known start is over 15 days (1296000 s) ago; uses
        // entity.sensorFirstTime when mSensorStartTime is 0, and false when both are 0.
        int timeStatus = 15 * 24 * 60 * 60;// 15Day

        if (mSensorStartTime != 0) {
            if ((new Date().getTime() / 1000 - mSensorStartTime) > timeStatus) {
                LogUtils.d("new sensor running");
                return true;
            }
        } else {
            LogUtils.d("NEW SENSOR，entity sensorStartTime null");
            if (entity.sensorFirstTime != 0 && (new Date().getTime() / 1000 - entity.sensorFirstTime) > timeStatus) {
                LogUtils.d(" new sensor running");
                return true;
            }
        }
        LogUtils.d("new or old sensor running");
        return false;
    }

    public boolean isEnableCalibrate() {
        // Same rule as isFirstInsertSensor with a 6-hour (21600 s) threshold.
        int timeStatus = 6 * 60 * 60;// 6h
        if (mSensorStartTime != 0) {
            if ((new Date().getTime() / 1000 - mSensorStartTime) > timeStatus) {
                LogUtils.d(">6H，can calibration");
                return true;
            }
        } else {
            LogUtils.d("NEW SENSOR，entity sensorStartTime null");
            if (entity.sensorFirstTime != 0 && (new Date().getTime() / 1000 - entity.sensorFirstTime) > timeStatus) {
                LogUtils.d(">6H，can calibration");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main looper so AsyncTasks are created there and callbacks fire on the UI thread;
     * what 1 reports glucose history, what 2 full-history updates.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {//原始数据
                LogUtils.d("原始数据同步完成");
                if (rawHistoryChangeCallback != null) {
                    rawHistoryChangeCallback.onAdd();
                }

            } else if (msg.what == 1) {//血糖数据
                LogUtils.d("血糖数据同步完成");
                if (historyChangeCallback != null) {
                    historyChangeCallback.onAdd();
                }
            }
        }
    };

    /**
     * All entity writes go through here, from the main thread or from background tasks.
     */
    public void updateCgmTransmitter(TransmitterEntity entity) {
        DbManager.getInstance().onTransmitterUpdate(entity);
    }

    /**
     * Advances the sensor and event index from the last record, records the sensor start when
     * index 1 is present, and saves in the background. It notifies listeners once synchronisation
     * has caught up.
     */
    private void saveHistories(final List<CgmsHistoryEntity> cgmHistories, final boolean isFromAd) {
        // save entity
        entity.sensorIndex = cgmHistories.get(cgmHistories.size() - 1).sensorIndex;
        entity.eventIndex = cgmHistories.get(cgmHistories.size() - 1).eventIndex;
        // Updated before the async save so the chained request in saveHistoriesAndContinueSync
        // already asks for the following page.
        nextEventIndex = entity.eventIndex + 1;
        LogUtils.d("entity sensorIndex :" + targetSensorIndex + " ,nextEventIndex :" + nextEventIndex);

        int sensorBeginIndex = cgmHistories.get(0).eventIndex;
        // Index 1 is the sensor's first record, so its device time (ms to s) becomes the start
        // time.
        if (sensorBeginIndex == 1) {
            entity.sensorFirstTime = (int) (cgmHistories.get(0).deviceTimeL / 1000);
            mSensorStartTime = entity.sensorFirstTime;
            LogUtils.debug("开始数据 ："+mSensorStartTime);
        }
        // Falls back to the stored first time so addHistory is passed a start even when index 1 is
        // not in this page.
        if (mSensorStartTime == 0) {
            mSensorStartTime = entity.sensorFirstTime;
        }
        // Posting to the main handler ensures the AsyncTask is created on the main thread even
        // though this method runs from the controller callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {// save history table
                        // After saving, the start time is re-read from the database, so its stored
                        // value wins over the one set above.
                        DbManager.getInstance().addHistory(cgmHistories, entity.deviceSn, mSensorStartTime);
                        //传感器的开始时间
                        mSensorStartTime = DbManager.getInstance().getSensorStartTime(entity.deviceSn, targetSensorIndex) / 1000;
                        LogUtils.i("save hisory refresh sensorStartTime" + mSensorStartTime);
                        // Once detected, the insert error is not checked again.
                        if (!isSensorInsertError) {
                            isSensorInsertError = DbManager.getInstance().isSensorInsertError(CgmMode.this);
                        }
                        LogUtils.d("has Insert error :" + isSensorInsertError);
                        entity.isSensorInsertError = isSensorInsertError ? 1 : 0;
                        updateCgmTransmitter(entity);
                        // update cache; the trend is also read on the main thread
                        synchronized (CgmMode.this) {
                            // Locked on this instance because updateGlucoseTrend is synchronized
                            // on it and also runs on the main thread.
                            cgmsListHistorys.addAll(cgmHistories);
                            mTreadGlucose = updateGlucoseTrend();
                        }
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        // Notifies only when caught up; this check runs after the save, so next
                        // equals target + 1 once the target page is stored.
                        if (nextEventIndex == targetEventIndex || nextEventIndex == targetEventIndex+1) {
                            if (historyChangeCallback != null) {
                                // Broadcast-saved records notify only for event types 0, 5, 6, 7,
                                // 8 and 14; other types update silently.
                                if (isFromAd){
                                    CgmsHistoryEntity historyEntity = cgmHistories.get(0);
                                    if (historyEntity.eventType == 7 || historyEntity.eventType == 8|| historyEntity.eventType == 5
                                            || historyEntity.eventType == 6|| historyEntity.eventType == 0|| historyEntity.eventType == 14){
                                        handler.sendEmptyMessageDelayed(1,200);
                                    }
                                }else {
                                    handler.sendEmptyMessageDelayed(1,200);
                                }
                            }
                        }
                    }
                }.execute();
            }
        });

    }

    /**
     * Advances the full-history index at once and saves in the background; no sensor-start
     * handling here.
     */
    private void saveFullHistories(final List<CgmsHistoryEntity> cgmHistories) {
        entity.fullEventIndex = cgmHistories.get(cgmHistories.size() - 1).eventIndex;
        nextFullEventIndex = entity.fullEventIndex + 1;

        LogUtils.d("save fullHistory :" + cgmHistories);
        // Same main-handler and AsyncTask pattern as saveHistories.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // update history table
                        DbManager.getInstance().updateHistory(cgmHistories, entity.deviceSn, mSensorStartTime);
                        updateCgmTransmitter(entity);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        LogUtils.d("更新完成");

                        // Removing any pending message 2 before posting a new one means a run of
                        // pages produces a single notification 3 s after the last one.
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2,3000);
                    }
                }.execute();
            }
        });
    }

    /**
     * 根据历史数据的血糖值，查询对应的趋势
     *
     * @return int
     */
    private synchronized int updateGlucoseTrend() {
        // Computes a trend code from the newest four 5-minute slots of cached records; needs at
        // least 4 cached records, otherwise the trend and slope are unknown and 0.
        int calculateSize = 4;// 4 recently  and data float[4]
        float[] glucoseList = new float[calculateSize];
        boolean isExistCalibration = false;
        if (cgmsListHistorys.size() < calculateSize) {
            glucoseTread = 0;
            return GlucoseTrend.GLUCOSE_TREND_UNKOWN;// can`t display arrow
        }
        long targetTime = 0;
        // Walks from the newest record backwards; types 7, 8 and 14 are considered, and the first
        // one found sets the reference time.
        for (int i = cgmsListHistorys.size() - 1; i >= 0; i--) {
            CgmsHistoryEntity temEntity = cgmsListHistorys.get(i);
            if (temEntity.eventType != 14 && (temEntity.eventType != 7 && temEntity.eventType != 8)) {//非血糖数据和校准数据
                continue;
            }
            if (targetTime == 0) {
                targetTime = temEntity.deviceTimeL;
            }
            // Slot number from age in 5-minute steps, truncated. Example: 7 minutes older gives
            // 420000 / 300000 = 1.4, slot 1. A record in an already-filled slot overwrites it with
            // the older value.
            int index = (int) ((targetTime - temEntity.deviceTimeL) / (1000.0 * 60 * 5));// 5 minute slot
            float temGlucoseValue = temEntity.eventValue;
            // Records newer than the reference time are skipped.
            if (index < 0)
                continue;

            // The walk stops at the first record older than 4 slots.
            if (index >= calculateSize)// four data
                break;

            // A type 14 record in the window makes the trend unknown.
            if (temEntity.eventType == 14) {
                isExistCalibration = true;
                break;
            }
            glucoseList[index] = temGlucoseValue;
        }
        if (isExistCalibration) {
            glucoseTread = 0;
            return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
        }
        // A slot without a record stays 0.0f and goes through the same range check.
        for (int i = 0; i < glucoseList.length; i++) {
            if (glucoseList[i] > Constants.GLUCOSE_UPPER || glucoseList[i] < Constants.GLUCOSE_LOWER) {
                glucoseTread = 0;
                return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
            }
        }
        // Weighted slope with slot 0 newest. Example: 100, 95, 90, 85 gives (300 + 95 - 90 - 255)
        // / 50 = 1.0, compared against the Constants thresholds below.
        glucoseTread = (3.0f * glucoseList[0] + glucoseList[1] - glucoseList[2] - 3.0f * glucoseList[3]) / 50.0f;

        if (glucoseTread > Constants.SUPER_FAST_UP) {
            // rise rapidly
            return GlucoseTrend.GLUCOSE_TREND_FAST_UP;
        } else if (Constants.FAST_UP < glucoseTread && glucoseTread <= Constants.SUPER_FAST_UP) {
            // rise
            return GlucoseTrend.GLUCOSE_TREND_UP;
        } else if (Constants.SLOW_UP < glucoseTread && glucoseTread <= Constants.FAST_UP) {
            //rise slow
            return GlucoseTrend.GLUCOSE_TREND_SLOW_UP;
        } else if (Constants.SLOW_DOWN <= glucoseTread && glucoseTread <= Constants.SLOW_UP) {
            // steady
            return GlucoseTrend.GLUCOSE_TREND_STEADY;
        } else if (Constants.FAST_DOWN <= glucoseTread && glucoseTread < Constants.SLOW_DOWN) {
            //fall slow
            return GlucoseTrend.GLUCOSE_TREND_SLOW_DOWN;
        } else if (Constants.SUPER_FAST_DOWN <= glucoseTread && glucoseTread < Constants.FAST_DOWN) {
            // fall
            return GlucoseTrend.GLUCOSE_TREND_DOWN;
        } else if (Constants.SUPER_FAST_DOWN > glucoseTread) {
            // fall rapidly
            return GlucoseTrend.GLUCOSE_TREND_FAST_DOWN;
        }

        // Reached only when the slope fits none of the ranges, for example a NaN result.
        return GlucoseTrend.GLUCOSE_TREND_UNKOWN;
    }
}
