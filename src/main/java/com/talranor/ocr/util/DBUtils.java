/*
 * Reads and writes settings in MySQLite's settings table through a database passed in by the
 * caller. add inserts a row, every query reads only the row with the lowest id (ordered by id,
 * limit 1), and every update writes one column to all rows.
 */
package com.talranor.ocr.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 设置表的读写
 */
public class DBUtils {

    private static final String TABLE = MySQLite.TABLE_SETTINGS;

    private SQLiteDatabase db;

    public DBUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 新增设置行
     */
    public void add(String phone, String password, String version, int tts, float rate) {
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("password", password);
        values.put("trained_data_version", version);
        values.put("tts", tts);
        values.put("rate", rate);
        // Each call adds one more row; queries keep reading the lowest id while updates change
        // every row.
        db.insert(TABLE, null, values);
    }

    /**
     * 本地字库版本，没有设置行时返回null
     */
    public String queryTrainedDataVersion() {
        return queryString("trained_data_version");
    }

    public String queryPhone() {
        return queryString("phone");
    }

    public String queryPassword() {
        return queryString("password");
    }

    /**
     * 语速，没有设置行时返回0
     */
    public float queryRate() {
        // Orders by id with limit "1", so only the first row is read.
        Cursor cursor = db.query(TABLE, new String[]{"rate"}, null, null, null, null, "id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getFloat(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 语音播报开关：1开 0关，没有设置行时返回0
     */
    public int queryTTS() {
        Cursor cursor = db.query(TABLE, new String[]{"tts"}, null, null, null, null, "id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void updatePhone(String phone) {
        update("phone", phone);
    }

    public void updatePassword(String password) {
        update("password", password);
    }

    public void updateTrainedDataVersion(String version) {
        update("trained_data_version", version);
    }

    public void updateTTS(int tts) {
        ContentValues values = new ContentValues();
        values.put("tts", tts);
        // A null where clause updates every row; with an empty table nothing is written, so add
        // must come first for values to persist.
        db.update(TABLE, values, null, null);
    }

    public void updateRate(float rate) {
        ContentValues values = new ContentValues();
        values.put("rate", rate);
        db.update(TABLE, values, null, null);
    }

    /**
     * Shared by the string queries; null when the table has no rows.
     */
    private String queryString(String column) {
        Cursor cursor = db.query(TABLE, new String[]{column}, null, null, null, null, "id", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void update(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(TABLE, values, null, null);
    }
}
