/*
 * Creates and upgrades the SQLite schema for stored glucose history (CgmsHistoryEntity) and
 * transmitter details (TransmitterEntity). The database always opens at DBVERSION 2: a fresh
 * install gets both tables with every column from onCreate, while a version 1 database gets its
 * four missing columns from onUpgrade.
 */
package com.zenlator.cgmlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.zenlator.cgmlib.LogUtils;

public class DBHelper extends SQLiteOpenHelper {

    private static final int DBVERSION = 2;

    public DBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        // The version argument is ignored and DBVERSION is passed instead, so the schema version
        // is changed only through that constant.
        super(context, name, factory, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 历史血糖
        String sql = "create table CgmsHistoryEntity(" +
                "id integer primary key autoincrement," +
                "deviceTime varchar(20)," +
                "deviceTimeL varchar(20)," +
                "eventIndex integer," +
                "dataStatus integer," +
                "sensorIndex integer," +
                "eventType integer," +
                "eventValue varchar(20)," +
                "deviceSn varchar(20)," +
                "sensorId varchar(200)," +
                "other varchar(200)," +
                "data varchar(200))";
        // Runs only when no database exists yet; these columns include the four that
        // addUpgradeToVersion2 adds, so fresh and upgraded databases end up with the same column
        // names.
        db.execSQL(sql);

        // 传感器相关数据
        String sqlTransmitter = "create table TransmitterEntity(" +
                "id integer primary key autoincrement," +
                "token varchar(100)," +
                "deviceMac varchar(20)," +
                "deviceSn varchar(200)," +
                "userId varchar(200)," +
                "other varchar(200)," +
                "expirationTime integer," +
                "sensorFirstTime integer," +
                "isSensorInsertError integer," +
                "sensorIndex integer," +
                "eventIndex integer," +
                "fullEventIndex integer," +
                "fullSensorIndex integer)";
        db.execSQL(sqlTransmitter);
    }

    /**
     * Only the exact step from 1 to 2 is handled; any other pair of versions changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion 旧版本的信息
        // newVersion 新版本的信息
        // 两者进行比对，然后做出对应的操作

        if (oldVersion==1 && newVersion==2){
            //升级到第二个版本
            addUpgradeToVersion2(db);
        }
    }

    private void addUpgradeToVersion2(SQLiteDatabase db){
        LogUtils.debug("升级到第二个版本");

        String sql1 = "ALTER TABLE  CgmsHistoryEntity ADD COLUMN  " + "sensorId "+ " varchar";
        String sql2 = "ALTER TABLE  CgmsHistoryEntity ADD COLUMN  " + "other "+ " varchar";

        String sql3 = "ALTER TABLE TransmitterEntity ADD COLUMN userId varchar";
        String sql4 = "ALTER TABLE TransmitterEntity ADD COLUMN other varchar";

        // ALTER TABLE ADD COLUMN fails if the column already exists, so this relies on a version 1
        // schema lacking all four; existing rows get null in the new columns.
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
    }

}
