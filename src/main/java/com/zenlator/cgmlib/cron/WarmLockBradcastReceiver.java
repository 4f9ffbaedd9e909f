/*
 * Runs a repeating background upload of stored glucose records. startTask fetches the
 * AlarmManager, builds a broadcast PendingIntent for LOCK_ACTION and fires it at once; onReceive
 * then takes a wake lock, calls uploadTask and re-arms the alarm one TIME_INTERVAL later, so
 * uploads repeat roughly once a minute. uploadTask posts every row returned by getRawHistoryList
 * as JSON and, on a reply whose code is 200, hands that same list to DbManager.updateGlucoseData.
 */
package com.zenlator.cgmlib.cron;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlator.cgmlib.CgmManager;
import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.db.DbManager;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.utils.HttpUtils2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarmLockBradcastReceiver extends BroadcastReceiver {

    /**
     * 60000 ms between runs.
     */
    long TIME_INTERVAL = 1000L * 60;
    /**
     * Incremented before each post and reset to 1 on a code-200 reply; it is read only by the log
     * line, so after two posts with no 200 reply the next run logs count:3.
     */
    long count = 1L;
    /**
     * Set only by startTask, so onReceive re-arms only on the instance whose startTask ran; on any
     * other instance both fields are null and no next alarm is scheduled.
     */
    AlarmManager alarmManager;
    PendingIntent pendingIntent;

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.LOCK_ACTION.equals(intent.getAction())) {
            LogUtils.d("task begin");
            PowerManager mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Aidex");
            // The 15000 ms timeout releases the lock by itself; no explicit release follows.
            mWakeLock.acquire(15000);
            uploadTask();
            // re-arm the alarm for the next run
            if (null != alarmManager) {
                // API 34 and later use inexact set, API 23 to 33 use setExactAndAllowWhileIdle so
                // the alarm can fire while the device is idle, API 19 to 22 use setExact, and
                // below API 19 nothing is re-armed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TIME_INTERVAL, pendingIntent);
                }
            }
        }
    }

    public void startTask(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction(Constants.LOCK_ACTION);
        // Request code 0 with the fixed action gives a matching PendingIntent on every call, so a
        // second startTask replaces the pending alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Trigger time is the current elapsed time, so the first upload runs right away;
                // the same version ladder as in onReceive picks the alarm call.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        }
    }

    public void uploadTask(){
        // While uploading is disabled nothing is read or sent, but onReceive still re-arms the
        // alarm.
        if (!CgmManager.getInstance().isEnableUploadData()) {
            return;
        }
        // 上传数据
        final List<GlucoseEntity> cgmData = DbManager.getInstance().getRawHistoryList();
        LogUtils.i("size :" + cgmData.size() + ",count:" + count);
        // cgmData is final so the reply callback passes exactly the list that was sent to
        // updateGlucoseData; an empty list sends nothing.
        if (cgmData != null && !cgmData.isEmpty()){
            LogUtils.i("size :" + cgmData.size() );
            // Body shape: {"list":[{"deviceTime":…,"deviceSn":…,"data":…,"sensorId":…},…]}. If a
            // put throws, the loop stops, "list" is never added and the body sent is {}.
            JSONObject jsonObject = new JSONObject();
            JSONArray cgmDataArr = new JSONArray();
            try {
                for (int i = 0; i < cgmData.size(); i++) {
                    JSONObject json = new JSONObject();
                    GlucoseEntity glucoseEntity = cgmData.get(i);
                    json.put("deviceTime", glucoseEntity.deviceTime);
                    json.put("deviceSn", glucoseEntity.deviceSn);
                    json.put("data",glucoseEntity.data);
                    json.put("sensorId",glucoseEntity.sensorId);
                    cgmDataArr.put(json);
                }
                jsonObject.putOpt("list",cgmDataArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String postContent = jsonObject.toString();
            try {
                count++;
                HttpUtils2.doPostAsyn(Constants.getHost() + Constants.URL_UPLOAD_DATA, postContent, new HttpUtils2.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        LogUtils.i("ul：" + result);
                        try {
                            final JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            // Only a reply whose JSON code field is 200 updates the database; a
                            // non-JSON reply goes to the catch and, like onError, makes no
                            // database call.
                            if (code == 200) {
                                count = 1;
                                DbManager.getInstance().updateGlucoseData(cgmData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(String error) {
                        LogUtils.i("onError：" + error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
