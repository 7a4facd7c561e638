/*
 * Provides process-wide SQLite access to report rows keyed by package name, on top of
 * ReportDbHelper. Each public operation is synchronized and opens the database through
 * openDatabase. It works inside a transaction that commits only if setTransactionSuccessful is
 * reached, and in finally it ends the transaction and calls closeDatabase. openDatabase and
 * closeDatabase share a counter, so the handle is fetched on the first open and closed when the
 * count returns to zero. Exceptions are printed and swallowed, so callers get an empty or partly
 * filled result rather than an error.
 */
package com.zendalia.rsdk.report.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.rsdk.report.raw.bean.ReportBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportStore {

    /**
     * Static, and set only by the constructor, which getInstance runs once.
     */
    private static SQLiteOpenHelper helper;
    private static ReportStore instance;
    private SQLiteDatabase database;
    /**
     * Counts outstanding openDatabase calls; every method balances its open with closeDatabase in
     * finally.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private ReportStore(Context context) {
        helper = new ReportDbHelper(context);
    }

    public synchronized static ReportStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReportStore(context);
        }
        return instance;
    }


    /**
     * Returns null when zero rows or several rows match, and the filled bean on exactly one match.
     * If an exception is thrown before filling, the bean comes back empty or partly filled.
     */
    public synchronized ReportBean queryReport(String packageName) {
        ReportBean reportBean = new ReportBean();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            cursor = db.query(
                    "report_info",
                    new String[]{"package_name", "report_data"},
                    "package_name = ?",
                    new String[]{packageName}, null, null, null);

            if (cursor == null || cursor.getCount() == 0 || cursor.getCount() > 1) {
                // Returning here skips setTransactionSuccessful, but finally still closes the
                // cursor, ends the transaction and balances openDatabase.
                return null;
            }

            cursor.moveToFirst();

            String storedPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
            String data = cursor.getString(cursor.getColumnIndex("report_data"));

            reportBean.setPackageName(storedPackageName);
            reportBean.setObject(data);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            closeDatabase();
        }
        return reportBean;
    }

    /**
     * Returns a map with the keys "time" and "url", or null on zero or several matches, or an
     * empty map if an exception occurs first. The timestamp is read as a string, so a stored 1500
     * comes back as "1500".
     */
    public synchronized Map<String, String> queryTimeAndUrl(String packageName) {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            cursor = db.query(
                    "report_info",
                    new String[]{"package_name"
                            , "timestamp"
                            , "download_url"},
                    "package_name = ?",
                    new String[]{packageName}, null, null, null);

            if (cursor == null || cursor.getCount() == 0 || cursor.getCount() > 1) {
                return null;
            }

            cursor.moveToFirst();

            String time = cursor.getString(cursor.getColumnIndex("timestamp"));
            String url = cursor.getString(cursor.getColumnIndex("download_url"));

            map.put("time", time);
            map.put("url", url);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            closeDatabase();
        }
        return map;
    }

    /**
     * Selects rows whose state is -1. The value is bound as the text "-1", and the INTEGER
     * affinity of the state column converts it to a number for the comparison.
     */
    public synchronized List<ReportBean> getPendingReports() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<ReportBean> reportBeanList = new ArrayList<>();
        try {
            db = openDatabase();
            db.beginTransaction();
            cursor = db.query(
                    "report_info",
                    new String[]{"package_name"
                            , "report_data"
                            , "state"},
                    "state = ?",
                    new String[]{"-1"}, null, null, null);

            // No pending rows gives null rather than an empty list; an exception gives whatever
            // was collected before it.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            while (cursor.moveToNext()) {
                ReportBean bean = new ReportBean();
                String storedPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
                String data = cursor.getString(cursor.getColumnIndex("report_data"));
                bean.setPackageName(storedPackageName);
                bean.setObject(data);
                reportBeanList.add(bean);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            closeDatabase();
        }
        return reportBeanList;
    }

    public synchronized void deleteByPackage(String packageName) {
        if (packageName == null) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = openDatabase();
            db.beginTransaction();
            db.delete("report_info", "package_name = ? ",
                    new String[]{packageName});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            closeDatabase();
        }
    }

    /**
     * expired is a span in milliseconds, passed as decimal text, and a row is deleted when now
     * minus its timestamp exceeds it. For example, with expired "1000" and timestamp 5000, a call
     * at now 7000 gives 2000 > 1000 and deletes the row, while a call at now 5800 gives 800 and
     * keeps it.
     */
    public synchronized void deleteExpired(String expired) {
        // the limit is bound as text; "+ 0" turns it back into a number for the comparison
        String where = " ? - timestamp > ? + 0";
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            // Now is taken in Java at call time, the same clock saveReport writes into timestamp.
            db.delete("report_info", where, new String[]{System.currentTimeMillis() + "", expired});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            closeDatabase();
        }
    }

    /**
     * Upserts by package name: update first, and insert only when no row matched, both in one
     * transaction so the pair is atomic. Each save resets timestamp to now, which restarts the
     * row's expiry window in deleteExpired. A null bean does nothing.
     */
    public synchronized void saveReport(ReportBean bean, int state, String url) {
        SQLiteDatabase db = null;
        if (bean != null) {
            try {
                db = openDatabase();
                db.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put("package_name", bean.getPackageName());
                cv.put("report_data", bean.getObject());
                cv.put("timestamp", System.currentTimeMillis());
                cv.put("state", state);
                cv.put("download_url", url);
                int update = db.update("report_info", cv, "package_name = ?",
                        new String[]{bean.getPackageName()});

                // update returns the number of rows changed, so 0 means this package has no row
                // yet.
                if (update == 0) {
                    db.insert("report_info", null, cv);
                }

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
                closeDatabase();
            }
        }
    }

    /**
     * Changes only state and leaves timestamp as it is, so expiry is unaffected; a package with no
     * row is left unchanged without error.
     */
    public synchronized void updateState(String packageName, int state) {

        if (packageName == null) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("state", state);

            db.update("report_info", cv, "package_name = ?", new String[]{packageName});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            closeDatabase();
        }
    }

    /**
     * Only the call that raises the count to 1 fetches the writable handle from the helper; nested
     * calls reuse it. Because the methods are synchronized on this object, no two store operations
     * interleave.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {

        // Closing only when the count reaches zero keeps the handle usable for an outer caller
        // after a nested close; the next first open then fetches it again from the helper.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }
}
