/*
 * Creates the SQLite file holding the report_info table, with one row of report data, download
 * URL, timestamp and state per package. Only version 1 exists and onUpgrade is empty, so raising
 * DATABASE_VERSION would leave the schema unchanged.
 */
package com.zendalia.rsdk.report.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "report_info.db";
    private static final int DATABASE_VERSION = 1;

    public ReportDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless if the table is already present when onCreate
        // runs.
        String sql = "CREATE TABLE IF NOT EXISTS report_info"
                + " ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , "
                + "package_name TEXT , "
                + "report_data TEXT , "
                + "download_url TEXT , "
                + "timestamp BIGINT , "
                + "state INTEGER , "
                + "reserved1 TEXT , "
                + "reserved2 TEXT );";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
