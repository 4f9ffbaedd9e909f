/*
 * Stores one paired transmitter and its CGM history records in SQLite, through a single eagerly
 * created instance whose helper is set by init(Context). Transmitter rows are kept to one by
 * clearing the table on each add; reads take the first row and updates match on deviceSn. History
 * enters through addHistory and updateHistory, either one row at a time or in batch transactions
 * that stamp each item with a serial and an MD5-derived sensorId. It leaves through queries that
 * map rows to GlucoseEntity, CgmsHistoryEntity or EngineeringDataEntity. Every method is
 * synchronized on the shared instance, and the overloads taking an SQLiteDatabase reuse the
 * caller's open handle inside those transactions.
 */
package com.zenlator.cgmlib.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.db.inter.ICgmHistoryService;
import com.zenlator.cgmlib.db.inter.ITransmitterService;
import com.zenlator.cgmlib.entity.CgmsHistoryEntity;
import com.zenlator.cgmlib.entity.EngineeringDataEntity;
import com.zenlator.cgmlib.entity.GlucoseEntity;
import com.zenlator.cgmlib.entity.HistoryEntity;
import com.zenlator.cgmlib.entity.TransmitterEntity;
import com.zenlator.cgmlib.mode.CgmMode;
import com.zenlator.cgmlib.utils.Md5Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据库管理
 */
public class DbManager implements ITransmitterService, ICgmHistoryService {
    /**
     * Null until init runs; every method except getRawHistoryList dereferences it directly, so
     * init(Context) has to come first.
     */
    DBHelper dbHelper;

    private DbManager() {
    }

    /**
     * Created when the class loads, so getInstance returns the same non-null object every time,
     * and that object is the monitor for every synchronized method below.
     */
    private static DbManager instance = new DbManager();

    public static DbManager getInstance() {
        return instance;
    }

    /**
     * Builds the helper for the file cgmlib.db; calling it again replaces the helper that all
     * later calls on the shared instance use.
     */
    public void init(Context context) {
        dbHelper = new DBHelper(context, "cgmlib.db", null, 0);
    }

    /**
     * 发射器配对成功
     */
    @Override
    public synchronized void onTransmitterAdd(TransmitterEntity entity) {
        // Clearing the table first leaves only the newly paired transmitter afterwards.
        // onTransmitterDelete closes its own handle, so a fresh one is opened next, and the
        // reentrant monitor lets this nested synchronized call proceed.
        onTransmitterDelete();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceMac", entity.deviceMac);
        values.put("deviceSn", entity.deviceSn);
        values.put("token", entity.token);
        values.put("userId", entity.userId);
        values.put("sensorFirstTime", entity.sensorFirstTime);
        values.put("expirationTime", entity.expirationTime);
        values.put("sensorIndex", entity.sensorIndex);
        values.put("eventIndex", entity.eventIndex);
        values.put("isSensorInsertError", entity.isSensorInsertError);
        values.put("fullEventIndex", entity.fullEventIndex);
        values.put("fullSensorIndex", entity.fullSensorIndex);
        values.put("other", entity.other);
        // insert returns the new row id, or -1 when the row could not be written; the value is
        // only logged.
        long result = db.insert("TransmitterEntity", null, values);
        LogUtils.e("插入发射器数据成功:" + result);
        db.close();
    }

    /**
     * 解绑发射器
     */
    @Override
    public synchronized void onTransmitterDelete() {
        // Deletes every transmitter row whatever its serial; history rows stay, and clearing them
        // takes deleteAllHistory.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("TransmitterEntity", null, null);
        db.close();
        LogUtils.e("删除发射器数据成功:");
    }

    /**
     * 获取发射器信息
     */
    @SuppressLint("Range")
    @Override
    public synchronized TransmitterEntity getTransmitter() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("TransmitterEntity", null, null, null, null, null, null, null);
        LogUtils.d("count:" + cursor.getCount());
        // Only the first row is mapped, which is the single row onTransmitterAdd leaves; an empty
        // table gives null rather than an empty entity.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            TransmitterEntity model = new TransmitterEntity();
            model.setId(cursor.getInt(cursor.getColumnIndex("id")));
            model.setDeviceMac(cursor.getString(cursor.getColumnIndex("deviceMac")));
            model.setDeviceSn(cursor.getString(cursor.getColumnIndex("deviceSn")));
            model.setToken(cursor.getString(cursor.getColumnIndex("token")));
            model.setOther(cursor.getString(cursor.getColumnIndex("other")));
            model.isSensorInsertError = cursor.getInt(cursor.getColumnIndex("isSensorInsertError"));
            model.setEventIndex(cursor.getInt(cursor.getColumnIndex("eventIndex")));
            model.sensorFirstTime = cursor.getInt(cursor.getColumnIndex("sensorFirstTime"));
            model.userId = cursor.getString(cursor.getColumnIndex("userId"));
            model.setExpirationTime(cursor.getInt(cursor.getColumnIndex("expirationTime")));
            model.setFullEventIndex(cursor.getInt(cursor.getColumnIndex("fullEventIndex")));
            model.setFullSensorIndex(cursor.getInt(cursor.getColumnIndex("fullSensorIndex")));
            model.setSensorIndex(cursor.getInt(cursor.getColumnIndex("sensorIndex")));
            cursor.close();
            db.close();
            return model;
        } else {
            cursor.close();
            db.close();
            return null;
        }
    }

    /**
     * 更新发射器信息
     */
    @Override
    public synchronized void onTransmitterUpdate(TransmitterEntity transmitterEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceMac", transmitterEntity.deviceMac);
        values.put("deviceSn", transmitterEntity.deviceSn);
        values.put("token", transmitterEntity.token);
        values.put("userId", transmitterEntity.userId);
        values.put("expirationTime", transmitterEntity.expirationTime);
        values.put("sensorIndex", transmitterEntity.sensorIndex);
        values.put("eventIndex", transmitterEntity.eventIndex);
        values.put("isSensorInsertError", transmitterEntity.isSensorInsertError);
        values.put("fullEventIndex", transmitterEntity.fullEventIndex);
        values.put("fullSensorIndex", transmitterEntity.fullSensorIndex);
        values.put("sensorFirstTime", transmitterEntity.sensorFirstTime);
        values.put("other", transmitterEntity.other);
        // Rows are matched by the entity's own deviceSn, so when it differs from the stored serial
        // no row changes and nothing reports it; the id column is never written here.
        db.update("TransmitterEntity", values, "deviceSn=?", new String[]{transmitterEntity.deviceSn});
        db.close();
    }

    /**
     * 添加当前传感器的历史数据
     */
    @Override
    public synchronized void addHistory(CgmsHistoryEntity cgmsHistory) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // deviceTimeL and eventValue are stored as text through String.valueOf and parsed back by
        // the readers with Long.parseLong and Float.parseFloat, e.g. 5000L is written as "5000".
        // This single-row variant puts no sensorId.
        values.put("deviceTimeL", String.valueOf(cgmsHistory.deviceTimeL));
        values.put("deviceTime", cgmsHistory.deviceTime);
        values.put("eventIndex", cgmsHistory.eventIndex);
        values.put("sensorIndex", cgmsHistory.sensorIndex);
        values.put("dataStatus", cgmsHistory.dataStatus);
        values.put("eventType", cgmsHistory.eventType);
        values.put("eventValue", String.valueOf(cgmsHistory.eventValue));
        values.put("data", cgmsHistory.data);
        values.put("deviceSn", cgmsHistory.deviceSn);
        db.insert("CgmsHistoryEntity", null, values);
        LogUtils.e("插入历史数据成功:" + cgmsHistory.eventIndex);
        db.close();
    }

    /**
     * 更新当前传感器的历史数据
     */
    @Override
    public synchronized void updateHistory(CgmsHistoryEntity cgmsHistory) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", cgmsHistory.data);
        // Only data changes, and the match ignores deviceTimeL, so every row sharing deviceSn,
        // sensorIndex and eventIndex receives the same data, including rows the batch insert kept
        // apart by time.
        db.update("CgmsHistoryEntity", values, "deviceSn=? and sensorIndex =? and eventIndex=?", new String[]{cgmsHistory.deviceSn, String.valueOf(cgmsHistory.sensorIndex), String.valueOf(cgmsHistory.eventIndex)});
        LogUtils.e("更新历史数据成功:" + cgmsHistory.eventIndex);
    }

    /**
     * 删除历史数据
     */
    @Override
    public synchronized void deleteAllHistory() {
        // Removes history for every device and sensor at once, not just the current one; the
        // transmitter row is left in place.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("CgmsHistoryEntity", null, null);
        db.close();
        LogUtils.e("删除历史数据成功:");
    }


    /**
     * 数据是否存在
     */
    @Override
    public synchronized boolean isExistHistory(CgmsHistoryEntity cgmsHistory) {
        // Matches on three keys only, while the overload below also requires deviceTimeL, so the
        // two can disagree for a row stored with a different time.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity", null, "deviceSn=? and sensorIndex =? and eventIndex=? ", new String[]{cgmsHistory.deviceSn, String.valueOf(cgmsHistory.sensorIndex), String.valueOf(cgmsHistory.eventIndex)}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            return true;
        } else {
            cursor.close();
            db.close();
            return false;
        }
    }

    /**
     * 数据是否存在
     */
    public synchronized boolean isExistHistory(SQLiteDatabase db, CgmsHistoryEntity cgmsHistory) {
        // Works on the caller's handle and never closes it, so it can run inside the batch
        // transactions; true when at least one row matches all four keys.
        Cursor cursor = db.query("CgmsHistoryEntity", null, "deviceSn=? and sensorIndex =? and eventIndex=? and deviceTimeL=? ", new String[]{cgmsHistory.deviceSn, String.valueOf(cgmsHistory.sensorIndex), String.valueOf(cgmsHistory.eventIndex), String.valueOf(cgmsHistory.deviceTimeL)}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * 添加数据
     */
    public synchronized void addHistory(SQLiteDatabase db, CgmsHistoryEntity cgmsHistory) {
        // Writes to the caller's handle without opening or closing it, and unlike the public
        // addHistory it stores sensorId, which the batch methods set just before calling it.
        ContentValues values = new ContentValues();
        values.put("deviceTimeL", String.valueOf(cgmsHistory.deviceTimeL));
        values.put("deviceTime", cgmsHistory.deviceTime);
        values.put("eventIndex", cgmsHistory.eventIndex);
        values.put("sensorIndex", cgmsHistory.sensorIndex);
        values.put("dataStatus", cgmsHistory.dataStatus);
        values.put("sensorId", cgmsHistory.sensorId);
        values.put("eventType", cgmsHistory.eventType);
        values.put("eventValue", String.valueOf(cgmsHistory.eventValue));
        values.put("data", cgmsHistory.data);
        values.put("deviceSn", cgmsHistory.deviceSn);
        db.insert("CgmsHistoryEntity", null, values);
        LogUtils.i("insert history :" + cgmsHistory.eventIndex);
    }

    /*添加数据*/
    public synchronized void addHistory(List<CgmsHistoryEntity> list, String deviceSn, long mSensorStartTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The whole batch shares one transaction: setTransactionSuccessful is reached only when
        // the loop finishes, so an exception makes endTransaction roll back every row of this
        // batch before it propagates. An empty list commits an empty transaction.
        db.beginTransaction();
        try {
            LogUtils.debug("mSensorStartTime :" + mSensorStartTime);
            for (CgmsHistoryEntity item : list) {
                // The caller's items are changed in place. sensorId hashes the left-to-right
                // string concatenation of serial, sensorIndex and start time; e.g. "SN1", 3 and
                // 5000 give "SN135000", so items with the same sensorIndex in one call share one
                // sensorId.
                item.deviceSn = deviceSn;
                item.sensorId = Md5Util.getMD5(deviceSn + item.sensorIndex + mSensorStartTime);
                // This check also matches on deviceTimeL, unlike the public isExistHistory. A row
                // with the same deviceSn, sensorIndex and eventIndex but a different time is
                // therefore inserted as a new row.
                if (!isExistHistory(db, item)) {
                    addHistory(db, item);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
        }
        db.close();
    }


    /*添加或更新数据*/
    public synchronized void updateHistory(List<CgmsHistoryEntity> list, String deviceSn, long mSensorStartTime) {
        // Upsert form of the batch insert, with the same stamping and single transaction, but an
        // item already present by the four-key match has its data overwritten instead of being
        // skipped; the row's other columns keep their stored values.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CgmsHistoryEntity item : list) {
                item.deviceSn = deviceSn;
                item.sensorId = Md5Util.getMD5(deviceSn + item.sensorIndex + mSensorStartTime);
                if (!isExistHistory(db, item)) {
                    addHistory(db, item);
                } else {
                    updateHistory(db, item);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Four-key counterpart of the public updateHistory: it writes data only to rows that also
     * match deviceTimeL, using the caller's handle and leaving it open.
     */
    public synchronized void updateHistory(SQLiteDatabase db, CgmsHistoryEntity cgmsHistory) {
        ContentValues values = new ContentValues();
        values.put("data", cgmsHistory.data);
        db.update("CgmsHistoryEntity", values, "deviceSn=? and sensorIndex =? and eventIndex=? and deviceTimeL=? "
                , new String[]{cgmsHistory.deviceSn, String.valueOf(cgmsHistory.sensorIndex), String.valueOf(cgmsHistory.eventIndex), String.valueOf(cgmsHistory.deviceTimeL)});
        LogUtils.e("update history :" + cgmsHistory.eventIndex);
    }

    /**
     * 获取该传感器的历史数据集合
     */
    @SuppressLint("Range")
    @Override
    public synchronized List<GlucoseEntity> getHistoryList() {
        // Returns every history row for all devices and sensors, unfiltered and in whatever order
        // the query yields, with only data, deviceSn, deviceTime and sensorId filled; an empty
        // table gives an empty list, not null.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("CgmsHistoryEntity", null, null, null, null, null, null, null);
        LogUtils.d("count:" + cursor.getCount());
        List<GlucoseEntity> listHistory = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                GlucoseEntity model = new GlucoseEntity();
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                model.sensorId = cursor.getString(cursor.getColumnIndex("sensorId"));
                listHistory.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return listHistory;
    }

    /**
     * 根据条件查询数据
     */
    @SuppressLint("Range")
    public synchronized List<String> getGlucoseDateRange() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Two single-row queries fetch the earliest and then the latest deviceTime among rows of
        // the six event types queryGlucoseData reads. The list has 0 entries when nothing matches
        // and 2 otherwise; with one matching row both entries are that row's deviceTime.
        String sql = "SELECT deviceTime  FROM CgmsHistoryEntity WHERE  eventType in (0,5,6,7,8,14) order by deviceTime limit 1";
        Cursor cursor = db.rawQuery(sql, null);
        LogUtils.d("result count: " + cursor.getCount());
        List<String> dataStr = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String result = cursor.getString(cursor.getColumnIndex("deviceTime"));
            dataStr.add(result);
        }
        cursor.close();

        String sql2 = "SELECT deviceTime  FROM CgmsHistoryEntity WHERE  eventType in (0,5,6,7,8,14) order by deviceTime desc limit 1";
        Cursor cursor2 = db.rawQuery(sql2, null);
        if (cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            String result = cursor2.getString(cursor2.getColumnIndex("deviceTime"));
            dataStr.add(result);
        }
        LogUtils.d("result : " + dataStr);
        cursor2.close();
        db.close();
        return dataStr;
    }

    /**
     * 根据条件查询数据
     */
    @SuppressLint("Range")
    public synchronized HistoryEntity queryGlucoseData(String deviceSn, Date startDate, Date endDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        // A null or empty deviceSn drops the serial filter and returns rows from all devices. The
        // range is inclusive at both ends and compares deviceTimeL with each Date's epoch
        // milliseconds, so both dates must be non-null.
        if (TextUtils.isEmpty(deviceSn)) {
            cursor = db.rawQuery("SELECT * FROM CgmsHistoryEntity WHERE deviceTimeL >= " + startDate.getTime() + " and  deviceTimeL  <= " + endDate.getTime() + " and eventType in (0,5,6,7,8,14)", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM CgmsHistoryEntity WHERE deviceTimeL >= " + startDate.getTime() + " and  deviceTimeL  <= " + endDate.getTime() + " and eventType in (0,5,6,7,8,14) and deviceSn= ?", new String[]{deviceSn});
        }
        LogUtils.d("count:" + cursor.getCount());
        HistoryEntity history = new HistoryEntity();
        List<GlucoseEntity> listGlucose = new ArrayList<>();
        List<GlucoseEntity> listError = new ArrayList<>();
        List<GlucoseEntity> listStartUp = new ArrayList<>();
        List<GlucoseEntity> listExpired = new ArrayList<>();
        List<GlucoseEntity> listCalibration = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                GlucoseEntity model = new GlucoseEntity();
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.sensorId = cursor.getString(cursor.getColumnIndex("sensorId"));
                // sensorIndex is read only for the log line.
                String sensorIndex = cursor.getString(cursor.getColumnIndex("sensorIndex"));
                LogUtils.d("sensorIndex : " + sensorIndex);
                int type = cursor.getInt(cursor.getColumnIndex("eventType"));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                // The WHERE clause admits only types 0, 5, 6, 7, 8 and 14, so each row lands in
                // exactly one list. glucose is filled from eventValue only for types 7, 8 and 14;
                // e.g. a type 5 row goes to listError with glucose unset.
                if (type == 7 || type == 8) {
                    model.glucose = cursor.getString(cursor.getColumnIndex("eventValue"));
                    listGlucose.add(model);
                } else if (type == 0) {
                    listStartUp.add(model);
                } else if (type == 5) {
                    listError.add(model);
                } else if (type == 6) {
                    listExpired.add(model);
                } else if (type == 14) {
                    model.glucose = cursor.getString(cursor.getColumnIndex("eventValue"));
                    listCalibration.add(model);
                }

                cursor.moveToNext();
            }
        }
        // All five lists are always assigned, empty rather than null when nothing matched.
        history.listStartUp = listStartUp;
        history.listError = listError;
        history.listExpired = listExpired;
        history.listGlucose = listGlucose;
        history.listCalibration = listCalibration;
        cursor.close();
        db.close();
        return history;
    }

    /**
     * 根据条件查询数据
     */
    @SuppressLint("Range")
    public synchronized List<EngineeringDataEntity> queryFullHistoryData(String deviceSn, Date startDate, Date endDate) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor;
        // Same optional serial filter and inclusive time range as queryGlucoseData, but across
        // every event type, keeping only rows whose data is not null; each result carries just
        // data, deviceSn and deviceTime.
        if (TextUtils.isEmpty(deviceSn)) {
            cursor = db.rawQuery("SELECT * FROM CgmsHistoryEntity WHERE data IS NOT NULL and deviceTimeL >= " + startDate.getTime() + " and  deviceTimeL  <= " + endDate.getTime(), null);
        } else {
            cursor = db.rawQuery("SELECT * FROM CgmsHistoryEntity WHERE data IS NOT NULL and deviceTimeL >= " + startDate.getTime() + " and  deviceTimeL  <= " + endDate.getTime() + " and deviceSn= ?", new String[]{deviceSn});
        }
        LogUtils.d("count:" + cursor.getCount());

        List<EngineeringDataEntity> listHistoryAll = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                EngineeringDataEntity model = new EngineeringDataEntity();
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                listHistoryAll.add(model);
                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();
        return listHistoryAll;
    }

    /**
     * 获取该传感器的历史数据集合
     */
    @SuppressLint("Range")
    @Override
    public synchronized List<GlucoseEntity> getRawHistoryList() {
        // The only method that tolerates a missing init, returning null instead of throwing;
        // callers see null here but an empty list from the other queries.
        if (dbHelper == null) return null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Picks rows that have data and whose dataStatus is still 0, highest eventIndex first, at
        // most 288 of them; updateGlucoseData sets dataStatus to 1, which keeps those rows out of
        // later results.
        Cursor cursor = db.rawQuery("SELECT * FROM CgmsHistoryEntity WHERE data IS NOT NULL and dataStatus = 0 ORDER BY eventIndex DESC LIMIT 288", null);
        LogUtils.d("count2:" + cursor.getCount());

        List<GlucoseEntity> listHistory = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                GlucoseEntity model = new GlucoseEntity();
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                model.sensorId = cursor.getString(cursor.getColumnIndex("sensorId"));
                listHistory.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return listHistory;
    }

    /**
     * 更新发射缓存数据
     */
    public synchronized void updateGlucoseData(List<GlucoseEntity> data) {
        // An empty list returns before any database handle is opened.
        if (data.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each entity marks every row with the same deviceSn and data text, not one row by id. No
        // transaction wraps the loop, so each update is committed on its own.
        for (int i = 0; i < data.size(); i++) {
            GlucoseEntity glucoseEntity = data.get(i);
            ContentValues values = new ContentValues();
            values.put("dataStatus", 1);
            db.update("CgmsHistoryEntity", values, "deviceSn=? and data =?", new String[]{glucoseEntity.deviceSn, String.valueOf(glucoseEntity.data)});

        }
        db.close();

    }


    /**
     * 获取当前传感器的历史数据集合
     */
    @SuppressLint("Range")
    @Override
    public synchronized List<CgmsHistoryEntity> getCurDeviceHistoryList(String deviceSn, int sensorIndex) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns all rows for one serial and sensorIndex with every column mapped, in unspecified
        // order since no orderBy is given; deviceTimeL and eventValue are parsed back from the
        // text addHistory wrote.
        Cursor cursor = db.query("CgmsHistoryEntity", null, "deviceSn=? and sensorIndex =?", new String[]{deviceSn, String.valueOf(sensorIndex)}, null, null, null, null);
        LogUtils.d("history count:" + cursor.getCount());
        List<CgmsHistoryEntity> listHistory = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                CgmsHistoryEntity model = new CgmsHistoryEntity();

                model.id = cursor.getInt(cursor.getColumnIndex("id"));
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
                model.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
                model.dataStatus = cursor.getInt(cursor.getColumnIndex("dataStatus"));
                model.sensorId = cursor.getString(cursor.getColumnIndex("sensorId"));
                model.sensorIndex = cursor.getInt(cursor.getColumnIndex("sensorIndex"));
                model.eventValue = Float.parseFloat(cursor.getString(cursor.getColumnIndex("eventValue")));
                model.deviceTimeL = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));

                listHistory.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return listHistory;
    }

    /**
     * 计算是否传感器错误
     */
    @SuppressLint("Range")
    @Override
    public synchronized boolean isSensorInsertError(CgmMode cgmMode) {

        // Serial and sensorIndex come from the entity held by the mode, not from the stored
        // transmitter row.
        TransmitterEntity transmitter = cgmMode.entity;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //当前传感器的所有错误信息，按eventIndex 正序排序
        Cursor cursor = db.query("CgmsHistoryEntity", null, "deviceSn=? and sensorIndex =? and eventType=? ", new String[]{transmitter.deviceSn, String.valueOf(transmitter.sensorIndex), String.valueOf(5)}, null, null, "eventIndex asc", null);
        LogUtils.d("sensor error count:" + cursor.getCount());
        // Fewer than four rows can never fill a window of four, so this returns false without
        // building the list.
        if (cursor.getCount() < 4) {
            cursor.close();
            db.close();
            return false;
        }
        List<CgmsHistoryEntity> listHistory = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                CgmsHistoryEntity model = new CgmsHistoryEntity();
                model.id = cursor.getInt(cursor.getColumnIndex("id"));
                model.data = cursor.getString(cursor.getColumnIndex("data"));
                model.deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                model.sensorId = cursor.getString(cursor.getColumnIndex("sensorId"));
                model.dataStatus = cursor.getInt(cursor.getColumnIndex("dataStatus"));
                model.eventIndex = cursor.getInt(cursor.getColumnIndex("eventIndex"));
                model.eventType = cursor.getInt(cursor.getColumnIndex("eventType"));
                model.sensorIndex = cursor.getInt(cursor.getColumnIndex("sensorIndex"));
                model.eventValue = Float.parseFloat(cursor.getString(cursor.getColumnIndex("eventValue")));
                model.deviceTimeL = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
                model.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
                listHistory.add(model);
                cursor.moveToNext();
            }
        }

        //遍历计算
        for (int i = 3; i < listHistory.size(); i++) {
            CgmsHistoryEntity history = listHistory.get(i);
            CgmsHistoryEntity last3History = listHistory.get(i - 3);
            long durationTime = history.deviceTimeL - last3History.deviceTimeL;
            if (Math.abs(durationTime) <= 7200000L) { // 连续4次error 在2小时内
                cursor.close();
                db.close();
                return true;
            }
        }

        cursor.close();
        db.close();
        return false;
    }

    /**
     * 获取当前传感器的开始工作时间
     */
    @SuppressLint("Range")
    @Override
    public synchronized long getSensorStartTime(String deviceSn, int sensorIndex) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Start time is the deviceTimeL of the eventIndex 1 row for this serial and sensorIndex;
        // with several such rows, descending id order picks the highest id. No such row gives 0L
        // rather than an exception.
        Cursor cursor = db.query("CgmsHistoryEntity", null, "deviceSn=? and sensorIndex =? and eventIndex=? ", new String[]{deviceSn, String.valueOf(sensorIndex), String.valueOf(1)}, null, null, "id desc", null);
        LogUtils.d("getSensorStartTime count:" + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long startTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("deviceTimeL")));
            LogUtils.d("传感器开始时间 ：" + new Date(startTime));
            LogUtils.d("传感器SensorIndex ：" + sensorIndex);
            cursor.close();
            db.close();
            return startTime;
        } else {
            cursor.close();
            db.close();
            return 0L;
        }
    }

}
