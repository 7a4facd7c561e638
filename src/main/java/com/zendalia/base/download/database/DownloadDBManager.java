/*
 * Stores, reads, updates and removes download records in the download_info table, sharing one
 * database connection across callers of the singleton. Every operation gets the connection from
 * openDatabase and releases it with closeDatabase. A counter makes the first open create the
 * connection and the last close shut it, so each open must be paired with a close. Records are
 * matched by download URL. query first purges expired rows, then reads the rest back into
 * HjDownloadItem objects. The other methods catch and print their failures, but add lets them
 * reach the caller.
 */
package com.zendalia.base.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendalia.base.download.HjDownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadDBManager{
    private static final String TAG = "DownloadDBManager";
    /**
     * Created once by getInstance and never cleared afterwards.
     */
    private static DownloadDBManager mInstance;
    private SQLiteDatabase mDatabase;
    /**
     * The field is static but set in the constructor, so it holds the helper created by the single
     * instance.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    /*当前数据库打开的连接数*/
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private DownloadDBManager(Context context){
        mDatabaseHelper = new DownloadDBHelper(context);
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static synchronized DownloadDBManager getInstance(Context context){
        if (mInstance == null) {
            mInstance = new DownloadDBManager(context);
        }
        return mInstance;
    }

    /**
     * 添加一条新的下载项
     * @param info 要添加的下载信息
     */
    public void add(HjDownloadItem info) throws Exception {
        SQLiteDatabase db = openDatabase();
        // add is not synchronized, but openDatabase and closeDatabase are, which keeps the counter
        // consistent. The start time is stamped with the current clock on every add, so replacing
        // a row restarts its expiry period. SQL errors propagate to the caller after the finally
        // block releases the connection.
        try {
            //如果主键重复，执行更新操作
            db.execSQL(DownloadDBHelper.ADD_SQL, new Object[]{info.getName(), info.getCurrentFileSize(), info.getDescription()
                    , info.getDownLoadUrl(), info.getDownloadedTracker(), info.getInstalledTracker(), info.getOpenTracker()
                    , info.getClickTracker(), info.getSavePath(), info.getCurrentState(), info.getExpirationTime()
                    , System.currentTimeMillis(), info.getNetType(), info.geteTag()
            });
        } finally {
            closeDatabase();
        }
    }

    /**
     * 查询出数据库中所有下载项<br>
     *     查询前先删除过期的信息
     * @return 包含所有下载项的一个列表
     */
    public synchronized ArrayList<HjDownloadItem> query(){
        SQLiteDatabase db = null;
        /*先删除过期的*/
        try{
            db = openDatabase();
            db.beginTransaction();
            // This deletes rows whose age exceeds their own expiry. With start_time 1000,
            // expiration_time 500 and a current time of 1600, 1600 - 1000 = 600 > 500, so that row
            // is removed. The current time is bound as text, and SQLite converts it to a number
            // for the subtraction. Expiry is therefore a duration in milliseconds measured from
            // start_time.
            db.delete(DownloadDBHelper.TABLE_NAME, " ? - " + DownloadDBHelper.START_TIME + " > " + DownloadDBHelper.EXPIRATION_TIME,
                    new String[]{System.currentTimeMillis() + ""});
            db.setTransactionSuccessful();
        } catch (Exception e){
            // A failed purge is only printed, and the read below still runs.
            e.printStackTrace();
        } finally {
            // Ending a transaction that was never marked successful rolls the delete back. The
            // connection count is released in either case.
            if (db != null){
                if(db.inTransaction()) {
                    db.endTransaction();
                }
                closeDatabase();
            }
        }

        Cursor cursor = null;
        ArrayList<HjDownloadItem> downloadInfos = new ArrayList<>();
        try {
            // The purge step released its count, so if no other caller still holds the connection,
            // this call reopens it.
            db = openDatabase();
            // START_TIME is not in the projection, so the returned items carry no start time.
            cursor = db.query(DownloadDBHelper.TABLE_NAME, new String[]{
                    DownloadDBHelper.FILE_DESC, DownloadDBHelper.FILE_SIZE, DownloadDBHelper.FILE_DOWN_PATH
                    , DownloadDBHelper.FILE_DOWN_URL, DownloadDBHelper.E_TAG, DownloadDBHelper.FILE_STATE
                    , DownloadDBHelper.EXPIRATION_TIME, DownloadDBHelper.FILE_NAME, DownloadDBHelper.DOWNLOADED_TRACKER
                    , DownloadDBHelper.OPEN_TRACKER, DownloadDBHelper.INSTALLED_TRACKER, DownloadDBHelper.CLICK_TRACKER, DownloadDBHelper.NET_TYPE
            }, null, null, null, null, null);

            // On an empty table, moveToFirst returns false and the method returns an empty list.
            if(cursor.moveToFirst()){
                do {
                    HjDownloadItem data = new HjDownloadItem();
                    data.setDescription(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DESC)));
                    data.setCurrentFileSize(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.FILE_SIZE)));
                    data.setSavePath(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DOWN_PATH)));
                    data.setDownLoadUrl(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DOWN_URL)));
                    data.seteTag(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.E_TAG)));
                    data.setCurrentState(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.FILE_STATE)));
                    data.setExpirationTime(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.EXPIRATION_TIME)));
                    data.setName(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_NAME)));
                    data.setDownloadedTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.DOWNLOADED_TRACKER)));
                    data.setOpenTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.OPEN_TRACKER)));
                    data.setInstalledTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.INSTALLED_TRACKER)));
                    data.setClickTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.CLICK_TRACKER)));
                    data.setNetType(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.NET_TYPE)));
                    downloadInfos.add(data);
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
          // After a read error, the list holds only the items collected before the error.
          e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            closeDatabase();
        }
        return downloadInfos;
    }

    /**
     * 删除指定的下载信息，同时删除本地文件
     * @param info 要删除的下载信息
     */
    public synchronized void delete(HjDownloadItem info){
        // A null item returns early without touching the database.
        if(info == null){
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            db.delete(DownloadDBHelper.TABLE_NAME, DownloadDBHelper.FILE_DOWN_URL + " = ? "
                    , new String[]{info.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (db != null){
                if(db.inTransaction())
                    db.endTransaction();
            }
            closeDatabase();
        }

        // The local file at the saved path is removed only after the row step has finished, and
        // only if the file exists.
        File file = new File(info.getSavePath());
        if(file == null || !file.exists()){
            return;
        }
        file.delete();
    }

    /**
     * 更新一条数据<br>
     *     文件状态只在状态为5或6时更新
     * @param info 更新的数据
     */
    public synchronized void update(HjDownloadItem info){
        if(info == null){
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            //更新对应的数据
            ContentValues values = new ContentValues();
            // Only the tracker columns, e-tag, size, net type and the state below are written.
            // Name, description, save path, URL and expiration time keep their stored values.
            values.put(DownloadDBHelper.DOWNLOADED_TRACKER, info.getDownloadedTracker());
            values.put(DownloadDBHelper.INSTALLED_TRACKER, info.getInstalledTracker());
            values.put(DownloadDBHelper.OPEN_TRACKER, info.getOpenTracker());
            values.put(DownloadDBHelper.CLICK_TRACKER, info.getClickTracker());
            // Any other state leaves FILE_STATE as stored. For example, an item in state 3 has its
            // size written, but the row keeps its previous state.
            if(info.getCurrentState() == 6
                    || info.getCurrentState() == 5){
                values.put(DownloadDBHelper.FILE_STATE, info.getCurrentState());
            }
            values.put(DownloadDBHelper.E_TAG, info.geteTag());
            values.put(DownloadDBHelper.FILE_SIZE, info.getCurrentFileSize());
            values.put(DownloadDBHelper.NET_TYPE, info.getNetType());
            // The row is matched by URL. If no row has that URL, nothing changes and no error is
            // raised.
            db.update(DownloadDBHelper.TABLE_NAME, values,
                    DownloadDBHelper.FILE_DOWN_URL + " = ? ",
                    new String[]{info.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (db != null){
                if(db.inTransaction())
                    db.endTransaction();
            }
            closeDatabase();
        }
    }

    /**
     * 打开数据库连接
     * @return SQLiteDatabase对象
     */
    public synchronized SQLiteDatabase openDatabase(){
        // incrementAndGet returns the new count, so only the call that moves it from 0 to 1 asks
        // the helper for a connection. When two callers overlap, the second one gets the same
        // mDatabase object.
        if(mOpenCounter.incrementAndGet() == 1) {
            //当打开数量为1时才打开
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * 关闭数据库连接
     */
    public synchronized void closeDatabase(){
        // Each close must follow an open. When the count returns to 0 the connection is closed,
        // and the next open gets a new one from the helper.
        if(mOpenCounter.decrementAndGet() == 0) {
            //当链接数为0时才关闭连接
            if(mDatabase != null)
                mDatabase.close();
        }
    }

    /**
     * 删除下载信息里面的某个跟踪链接
     * @param info 下载信息
     * @param columnName 对应的列名
     *                   四种情况：<br>
     *                   DOWNLOADED_TRACKER 对应下载完成后的下载链接<br>
     *                   INSTALLED_TRACKER 安装成功的链接<br>
     *                   OPEN_TRACKER 文件打开时的链接<br>
     *                   CLICK_TRACKER 文件点击时的链接<br>
     */
    public void deleteTracker(HjDownloadItem info, String columnName){
        if(info == null){
            //如果对应数据为空，提前退出
            return;
        }
        // The four tracker names also clear the matching field on the item. Any other name leaves
        // the item unchanged but is still used as the column in the update below, where an error
        // is caught and printed.
        switch (columnName){
            case DownloadDBHelper.DOWNLOADED_TRACKER:
                info.setDownloadedTracker("");
                break;
            case DownloadDBHelper.INSTALLED_TRACKER:
                info.setInstalledTracker("");
                break;
            case DownloadDBHelper.OPEN_TRACKER:
                info.setOpenTracker("");
                break;
            case DownloadDBHelper.CLICK_TRACKER:
                info.setClickTracker("");
                break;
            default:
                break;
        }
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            db.beginTransaction();
            //更新对应的数据
            ContentValues values = new ContentValues();
            // An empty string is written rather than null, matching the value set on the item
            // above.
            values.put(columnName, "");
            db.update(DownloadDBHelper.TABLE_NAME, values,
                    DownloadDBHelper.FILE_DOWN_URL + " = ? ",
                    new String[]{info.getDownLoadUrl()});
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (db != null){
                if(db.inTransaction())
                    db.endTransaction();
            }
            closeDatabase();
        }
    }
}
