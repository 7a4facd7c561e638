/*
 * Defines the SQLite schema for stored download records and opens the database through
 * SQLiteOpenHelper. The column names, CREATE_TABLE and ADD_SQL are public, so the manager builds
 * its queries from the same constants. Each record is keyed by its download URL, so one URL holds
 * at most one row.
 */
package com.zendalia.base.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBHelper extends SQLiteOpenHelper{
    private static final String TAG = "DownloadDBHelper";
    /**
     * 数据库名
     */
    public static final String DATABASE_NAME = "download_info.db";
    /**
     * 表名
     */
    public static final String TABLE_NAME = "download_info";
    /*************************表中的属性描述********************************/
    /**
     * 文件名
     */
    public static final String FILE_NAME = "name";
    /**
     * 文件大小
     */
    public static final String FILE_SIZE = "size";
    /**
     * 文件描述
     */
    public static final String FILE_DESC = "desc";
    /**
     * 文件下载地址
     */
    public static final String FILE_DOWN_URL = "down_url";
    /**
     * 下载完成上报地址
     */
    public static final String DOWNLOADED_TRACKER = "downloaded_tracker";
    /**
     * 安装完成上报地址
     */
    public static final String INSTALLED_TRACKER = "installed_tracker";
    /**
     * 打开上报地址
     */
    public static final String OPEN_TRACKER= "open_tracker";
    /**
     * 点击上报地址
     */
    public static final String CLICK_TRACKER = "click_tracker";
    /**
     * 保存文件的位置
     */
    public static final String FILE_DOWN_PATH = "down_path";
    /**
     * 文件的状态
     */
    public static final String FILE_STATE = "file_state";
    /**
     * 文件的过期时间
     */
    public static final String EXPIRATION_TIME = "expiration_time";
    /**
     * 文件开始下载的时间
     */
    public static final String START_TIME = "start_time";
    /**
     * 文件开始下载时的网络状况
     */
    public static final String NET_TYPE = "net_type";
    /**
     * HTTP ETag标记
     */
    public static final String E_TAG = "e_tag";

    /**
     * Passed to SQLiteOpenHelper. Raising this value makes the framework call onUpgrade, whose
     * body is empty, so the table is left unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    // 创建table
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            " " + FILE_NAME + " TEXT ," +
            " " + FILE_SIZE + " INTEGER ," +
            " " + FILE_DESC + " TEXT ," +
            " " + FILE_DOWN_URL + " TEXT ," +
            " " + DOWNLOADED_TRACKER + " TEXT ," +
            " " + INSTALLED_TRACKER + " TEXT ," +
            " " + OPEN_TRACKER + " TEXT ," +
            " " + CLICK_TRACKER + " TEXT ," +
            " " + FILE_DOWN_PATH + " TEXT ," +
            " " + FILE_STATE + " INTEGER ," +
            " " + EXPIRATION_TIME + " INTEGER ," +
            " " + START_TIME + " INTEGER ," +
            " " + NET_TYPE + " INTEGER ," +
            " " + E_TAG + " TEXT ," +
            "PRIMARY KEY(" + FILE_DOWN_URL + ")" +
            ");";

    /**
     * REPLACE INTO removes any row whose down_url already exists and inserts the new values, so
     * adding the same URL twice leaves one row. The fourteen placeholders must be bound in the
     * column order listed here.
     */
    public static final String ADD_SQL = "REPLACE INTO " + TABLE_NAME + "(" + FILE_NAME
            + " , " + FILE_SIZE + " , " + FILE_DESC + " , " + FILE_DOWN_URL + " , " + DOWNLOADED_TRACKER + " , " + INSTALLED_TRACKER
            + " , " + OPEN_TRACKER + " , " + CLICK_TRACKER + " , " + FILE_DOWN_PATH + " , " + FILE_STATE + " , " + EXPIRATION_TIME
            + " , " + START_TIME + " , " + NET_TYPE + " , " + E_TAG + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public DownloadDBHelper(Context context) {
        // A null cursor factory selects the default cursors. The database file is not opened here;
        // it is opened by the first getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. IF NOT EXISTS makes the statement
        // harmless if the table is already there.
        db.execSQL(CREATE_TABLE);
    }

    /**
     * With an empty body, a version bump keeps the existing table and its rows exactly as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
