/*
 * Opens the app's local SQLite database through SQLiteOpenHelper. When the database is first
 * created, it builds one settings table with columns for the login phone, password, trained-data
 * version, a 0/1 speech flag and a speech rate.
 */
package com.talranor.ocr.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：一张设置表，只有一行
 */
public class MySQLite extends SQLiteOpenHelper {

    public static final String TABLE_SETTINGS = "settings";

    public MySQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 登录手机号、密码、字库版本、语音播报开关(0/1)、语速
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone TEXT, "
                + "password TEXT, "
                + "trained_data_version TEXT, "
                + "tts INTEGER, "
                + "rate REAL)");
    }

    /**
     * Nothing is done here when the version number rises, so the table keeps the columns it was
     * created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
