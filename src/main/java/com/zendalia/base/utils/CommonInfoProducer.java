/*
 * Collects device, network, cell-tower and app identifiers in one process-wide instance and
 * formats them as request parameters, either appended to a URL query string or written as a JSON
 * object. Creating the instance runs init, which fills most cached fields once. Later reads return
 * the cached value unless it is empty, while the network type and pdunid are read fresh on each
 * call. The cuid is looked up in shared preferences, then a system setting, then an encrypted file
 * on external storage, and is generated only when all three are empty. A value found in the
 * setting or the file, or a newly generated one, is copied to the stores that lacked it. IMEI,
 * IMSI, MAC, LAC, CID and BSSID are AES-encrypted with the cached cuid as the key argument and
 * then URL-encoded before they are sent.
 */
package com.zendalia.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONStringer;

public class CommonInfoProducer {
    private static final String TAG = "CommonInfoProducer";
    /**
     * Declared volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile CommonInfoProducer sInstance = null;

    /**
     * Only the context passed to the first getInstance call is kept, and it lives as long as the
     * instance does.
     */
    private Context mContext = null;
    private String mAppId = "0000";
    private String mSdkChannel = "0000";
    private String mOsVersion = "";
    private String mSdkVersion = "";// SDK版本
    private String mIMSI = "";
    private String mCuid = "";
    /**
     * The value 6 equals NET_NONE.
     */
    private int mNetType = 6;
    private String mDeviceInfo = "";
    /**
     * These four stay "0" unless getStationInfo can read the cell and operator data.
     */
    private String mMCC = "0";
    private String mMno = "0";
    private String mLAC = "0";
    private String mCID = "0";
    private String mMac = "";
    private String mAndroidID = "";
    private String mOsLevel = "";
    private String mBssID = "";
    private String mResolution = "";
    private int mDpi = 0;
    private String mIp = "";
    private String mClientVersionCode = "";

    /**
     * Public and static, so the cached IMEI is shared and other classes can read it; getIMEI only
     * queries the phone while it is empty.
     */
    public static String mIMEI = "";
    private static final String SDK_VERSION_KEY = "sdk_version";
    public static final String DOWNLOAD_NET_LEVEL = "download_net_level";
    private static final String APPID_KEY = "app_id";
    private static final String ChannlID_KEY = "channel_id";
    private static final String DEFAULT_CHANNELID = "0000";
    private static final String DEFAULT_APPID = "0000";

    /**
     * Reads "logSwitch" from the hjinfo properties the first time, defaulting to "0". The result
     * is cached once it is non-empty.
     */
    public String getLogSwitch() {
        if (TextUtils.isEmpty(mLogSwitch)) {
            mLogSwitch = getProperties().getProperty("logSwitch", "0");
        }

        return mLogSwitch;
    }

    private String mLogSwitch = "";

    /**
     * Passed as both key arguments to AESUtil when the cuid backup file on external storage is
     * written or read.
     */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    /**
     * Name of the system setting that holds a copy of the cuid.
     */
    private static final String KEY_SYSTEM_SETTINGS_CUID = "com.zendalia.stub.cuid.20140311.v1";
    /**
     * Path of the cuid backup file, relative to the external storage root.
     */
    private static final String EXT_FILE = "zendalia/.cuid";

    /**
     * Loaded lazily by getProperties.
     */
    private Properties hjinfoProperties = null;

    // Constructor
    private CommonInfoProducer(Context ctx) {
        mContext = ctx;
        // init runs after mContext is assigned because every getter it calls reads mContext.
        init();
    }

    // 获取系统版本号
    private String getOsVersion() {
        if (TextUtils.isEmpty(mOsVersion)) {
            mOsVersion = android.os.Build.VERSION.RELEASE;
            if (TextUtils.isEmpty(mOsVersion)) {
                mOsVersion = "0.0";
            } else {
                // Underscores become hyphens, as getDeviceInfo also does; for example "4.4_W"
                // becomes "4.4-W".
                mOsVersion = mOsVersion.replace("_", "-");
            }
        }

        return mOsVersion;
    }

    // 获取IMEI
    private String getIMEI() {
        // A failed or empty lookup leaves "" in the cache, so the phone is queried again on the
        // next call.
        if (TextUtils.isEmpty(mIMEI)) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    mIMEI = tm.getDeviceId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // checkImei turns null into "", so callers never receive null.
            mIMEI = checkImei(mIMEI);
        }

        return mIMEI;
    }

    // 检查IMEI
    private String checkImei(String imei) {
        // A value that contains a colon is dropped; for example "12:34" becomes "". The same check
        // is reused for the IMSI.
        if (imei != null && imei.contains(":")) {
            imei = "";
        } else if (TextUtils.isEmpty(imei)) {
            imei = "";
        }

        return imei;
    }

    // 获取IMSI
    private String getIMSI() {
        if (TextUtils.isEmpty(mIMSI)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    mIMSI = telephonyManager.getSubscriberId();
                }
                // If getSubscriberId throws, this step is skipped and the cache keeps its earlier
                // value.
                mIMSI = checkImei(mIMSI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mIMSI;
    }

    // 根据设备唯一信息+随机数形成md5
    private String getCuid() {
        // Shared preferences are checked first, and createCuid runs only when they hold nothing.
        if (TextUtils.isEmpty(mCuid)) {
            mCuid = loadCUID();

            if (TextUtils.isEmpty(mCuid)) {
                mCuid = createCuid();
                if (!TextUtils.isEmpty(mCuid)) {
                    // The cuid is saved to preferences only when it is non-empty, so an empty
                    // result makes the next call try createCuid again.
                    SharedPreferences sp = mContext.getSharedPreferences(
                            Config.PREFERENCE_NAME, Context.MODE_PRIVATE);
                    sp.edit().putString(Config.PREFERENCE_KEY_CUID, mCuid)
                            .commit();
                }
            }
        }
        return mCuid;
    }

    private static boolean isPermissionAllowed(Context context,
                                               String permissiontype) {
        // Checks the permission for the calling process or this app itself.
        int result = context.checkCallingOrSelfPermission(permissiontype);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void writeSystemSettings(String key, String val) {
        // Without WRITE_SETTINGS the write is skipped silently, so the external file may be the
        // only other copy of the cuid.
        if (isPermissionAllowed(mContext, "android.permission.WRITE_SETTINGS")) {
            try {
                android.provider.Settings.System.putString(
                        mContext.getContentResolver(), key, val);
            } catch (Exception e) {
                LogUtils.e(TAG,
                        "Settings.System.getString or putString failed");
            }
        }
    }

    public String createCuid() {
        LogUtils.d(TAG, "**** createCuid ****");
        // The IMEI and Android ID are read here but are only used when a new cuid has to be
        // generated.
        String tmDeviceId = this.getIMEI();
        String androidId = getAndroidId();
        LogUtils.d(TAG, "imei " + tmDeviceId);
        LogUtils.d(TAG, "android id = " + androidId);

        String cuid = "";
        // Any exception from the settings read leaves cuid as "".
        try {
            cuid = Settings.System.getString(mContext.getContentResolver(),
                    KEY_SYSTEM_SETTINGS_CUID);
            LogUtils.d(TAG, "<<< Try to get CUID from sys");
        } catch (Exception e) {
            LogUtils.e(TAG,
                    "Settings.System.getString or putString failed");
        }
        // When the system setting has a cuid, the external file is rewritten with it.
        if (!TextUtils.isEmpty(cuid)) {
            setExternalCuid(cuid);
        } else {
            // Falls back to the external file, and copies a value found there into the system
            // setting.
            cuid = getExternalCuid();
            if (!TextUtils.isEmpty(cuid)) {
                LogUtils.d(TAG, "<<< Get CUID from ext");
                this.writeSystemSettings(KEY_SYSTEM_SETTINGS_CUID, cuid);
            }
            if (TextUtils.isEmpty(cuid)) {
                // Hashing the IMEI, the Android ID and a random UUID together means two
                // generations on the same device still give different cuids.
                String uuid = UUID.randomUUID().toString();
                cuid = Utils
                        .toMd5(
                                (tmDeviceId + androidId + uuid).getBytes(), true);
                LogUtils.d(TAG, "CUID-generated");
                this.writeSystemSettings(KEY_SYSTEM_SETTINGS_CUID, cuid);
                setExternalCuid(cuid);
            }
        }

        return cuid;
    }

    // 获取联网方式：WIFI、2G、3G、4G等
    private int getNetType() {
        // The result starts as NET_NONE (6), and any exception while reading the network leaves it
        // there.
        int netType = NET_NONE;
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectionManager != null) {
                NetworkInfo networkInfo = connectionManager
                        .getActiveNetworkInfo();
                int type = networkInfo.getType();
                // Wi-Fi maps to 1 and mobile is classed by subtype. Any other connection type
                // keeps NET_NONE.
                if (type == android.net.ConnectivityManager.TYPE_WIFI) {
                    netType = NET_WIFI;
                } else if (type == android.net.ConnectivityManager.TYPE_MOBILE) {
                    netType = getMobileNetClass(networkInfo.getSubtype());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return netType;
    }

    // 获取设备信息
    private String getDeviceInfo() {
        if (TextUtils.isEmpty(mDeviceInfo)) {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;

            // An empty part becomes "NUL". Underscores inside a part become hyphens so that the
            // single "_" added below separates the two parts. For example, manufacturer "Ab_C" and
            // model "M_1" give "Ab-C_M-1".
            if (TextUtils.isEmpty(model)) {
                model = "NUL";
            } else {
                model = model.replace("_", "-");
            }

            if (TextUtils.isEmpty(manufacturer)) {
                manufacturer = "NUL";
            } else {
                manufacturer = manufacturer.replace("_", "-");
            }

            mDeviceInfo = manufacturer + "_" + model;
        }

        return mDeviceInfo;
    }

    // 获取Mac地址
    private String getMac() {
        if (TextUtils.isEmpty(mMac)) {
            try {
                WifiManager wifiManager = (WifiManager) mContext
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        mMac = wifiInfo.getMacAddress();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null MAC is stored as "", so the lookup is retried on the next call.
            if (TextUtils.isEmpty(mMac)) {
                mMac = "";
            }
        }
        return mMac;
    }

    // 获取adroid_id
    private String getAndroidId() {
        if (TextUtils.isEmpty(mAndroidID)) {
            try {
                // Reads the ANDROID_ID secure setting; a null or failed read is stored as "".
                mAndroidID = Settings.Secure.getString(
                        mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                LogUtils.e(TAG,
                        "Settings.System.getString or putString failed");

                e.printStackTrace();
            }
            if (TextUtils.isEmpty(mAndroidID)) {
                mAndroidID = "";
            }
        }

        return mAndroidID;
    }

    /**
     * Build.VERSION.SDK_INT(int)
     */
    private String getOsLevel() {
        if (TextUtils.isEmpty(mOsLevel)) {
            mOsLevel = String.valueOf(Build.VERSION.SDK_INT);
            if (TextUtils.isEmpty(mOsLevel)) {
                mOsLevel = "0";
            }
        }
        return mOsLevel;
    }

    /**
     * wifi bssid
     */
    private String getBSSID() {
        if (TextUtils.isEmpty(mBssID)) {
            try {
                WifiManager wifiManager = (WifiManager) mContext
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        // A null BSSID, for example when there is no Wi-Fi connection info, is
                        // cached as "" and looked up again on the next call.
                        mBssID = wifiInfo.getBSSID();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(mBssID)) {
                mBssID = "";
            }
        }
        return mBssID;
    }

    /**
     * resolution 分辨率
     */
    @SuppressLint("NewApi")
    private String getResolution() {
        if (TextUtils.isEmpty(mResolution)) {
            try {
                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // Above API 13 the size comes from getSize, and older versions use getWidth and
                // getHeight. Both are formatted as "width_height", for example "1080_1920".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    mResolution = size.x + "_" + size.y;
                } else {
                    mResolution = display.getWidth() + "_" + display.getHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(mResolution)) {
                mResolution = "";
            }
        }
        return mResolution;
    }

    /**
     * dpi
     */
    private int getDpi() {
        // Zero means "not read yet", so a failed read is retried on the next call.
        if (mDpi == 0) {
            try {
                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                mDpi = dm.densityDpi;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mDpi;
    }

    /**
     * ip
     */
    private String getIp() {
        if (TextUtils.isEmpty(mIp)) {
            try {
                WifiManager wifiManager = (WifiManager) mContext
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        int ipInt = wifiInfo.getIpAddress();
                        StringBuffer sb = new StringBuffer();
                        sb.append((ipInt & 0xFF)).append(".");
                        sb.append(((ipInt >> 8) & 0xFF)).append(".");
                        sb.append(((ipInt >> 16) & 0xFF)).append(".");
                        sb.append(((ipInt >> 24) & 0xFF));
                        mIp = sb.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(mIp)) {
                mIp = "";
            }
        }
        return mIp;
    }

    // 获取基站信息 LAC:位置区域码 CID:基站id MCC:国家码 MNC:网络码
    private void getStationInfo() {
        try {
            // Both location permissions are required. Returning early here still runs the finally
            // block, which leaves LAC and CID as "0".
            if (!isPermissionAllowed(mContext, "android.permission.ACCESS_COARSE_LOCATION")
                    || !isPermissionAllowed(mContext, "android.permission.ACCESS_FINE_LOCATION")) {
                return;
            }
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                CellLocation location = telephonyManager.getCellLocation();
                String operator = telephonyManager.getNetworkOperator();
                // The first three characters are the MCC and the rest the MNC; for example "12345"
                // gives MCC "123" and mno "45". Strings of three or fewer characters are ignored.
                if (operator != null && operator.length() > 3) {
                    mMCC = operator.substring(0, 3);
                    // The operator string sets mno only while it is still the default. The CDMA
                    // branch below overwrites it unconditionally with the system ID.
                    if (TextUtils.isEmpty(mMno) || mMno.equals("0")) {
                        mMno = operator.substring(3);
                    }
                }

                // For GSM, LAC and CID come straight from the cell. For CDMA, the network ID and
                // base-station ID fill those two fields.
                if (location != null && location instanceof GsmCellLocation) {
                    GsmCellLocation loc = (GsmCellLocation) location;
                    mLAC = "" + loc.getLac();
                    mCID = "" + loc.getCid();
                } else if (location != null
                        && location instanceof CdmaCellLocation) {
                    CdmaCellLocation loc = (CdmaCellLocation) location;
                    mLAC = "" + loc.getNetworkId();
                    mCID = "" + loc.getBaseStationId();
                    // cdma的mno通过此方法获取
                    mMno = String.valueOf(loc.getSystemId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including an early return or an exception, so LAC and CID
            // are never empty.
            mLAC = checkStationInfo(mLAC);
            mCID = checkStationInfo(mCID);
        }
    }

    private String checkStationInfo(String id) {
        // Empty values and values containing a colon become "0".
        if (TextUtils.isEmpty(id) || id.contains(":")) {
            id = "0";
        }

        return id;
    }

    public Properties getProperties() {
        if (hjinfoProperties == null) {
            // Cached once non-null; a null result is loaded again on the next call.
            hjinfoProperties = Utils.getProperties(mContext, "hjinfo");
        }
        return hjinfoProperties;
    }

    /**
     * 加载cuid缓存
     */
    private String loadCUID() {
        // Returns "" when no cuid has been cached yet.
        SharedPreferences sp = mContext.getSharedPreferences(
                Config.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(Config.PREFERENCE_KEY_CUID, "");
    }

    /**
     * Extra subtype values that getMobileNetClass matches alongside the TelephonyManager
     * constants.
     */
    public static final int NETWORK_TYPE_EHRPD = 20;
    public static final int NETWORK_TYPE_EVDO_B = 18;
    public static final int NETWORK_TYPE_HSPAP = 21;
    public static final int NETWORK_TYPE_LTE = 19;

    /**
     * Codes returned by getNetType and sent as net_type.
     */
    public static final int NET_WIFI = 1;
    public static final int NET_4G = 2;
    public static final int NET_3G = 3;
    public static final int NET_2G = 4;
    public static final int NET_UNKNOWN = 5;
    public static final int NET_NONE = 6;

    /**
     * Maps a mobile subtype to a generation code; for example EDGE gives NET_2G (4). Subtypes that
     * are not listed give NET_UNKNOWN (5).
     */
    private static int getMobileNetClass(int networkType) {
        int netType = NET_UNKNOWN;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netType = NET_2G;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EHRPD:
                netType = NET_3G;
                break;
            case NETWORK_TYPE_LTE:
                netType = NET_4G;
                break;
            default:
                netType = NET_UNKNOWN;
        }
        return netType;
    }

    public String encrypt(String value) {
        String encryptValue = value;
        try {
            // Uses the cached cuid as the key argument, so the cuid must be loaded first, which
            // init does. If encryption fails, the plain value is returned.
            encryptValue = AESUtil.encrypt(mCuid, encryptValue);
        } catch (Exception e) {
            LogUtils.e(TAG, "encrypt ChannelID error.");
        }

        return encryptValue;
    }

    /**
     * URL-encodes the value as utf-8
     */
    private String getEncodeValue(String value) {
        try {
            // If the encoding is rejected, the value is returned unchanged.
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Encrypts a non-empty value, then URL-encodes it
     */
    private String getEncryptEncodeValue(String value) {
        try {
            // An empty value is returned as is, without encryption. Otherwise the ciphertext is
            // URL-encoded so it can go into a query string.
            if (!TextUtils.isEmpty(value)) {
                value = encrypt(value);
                value = URLEncoder.encode(value, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    private static String getExternalCuid() {
        FileReader fr;
        BufferedReader br;
        // Reads every line of the backup file and joins them without separators. The result is
        // Base64-decoded and then AES-decrypted. A missing file, an unreadable file or a failed
        // decryption all return "".
        File file = new File(Environment.getExternalStorageDirectory(), EXT_FILE);
        String cur_cuid = "";
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            StringBuilder strBuilder = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                strBuilder.append(s);
            }
            br.close();

            String encodeStr = strBuilder.toString();
            // A file that holds only whitespace counts as empty.
            if (!TextUtils.isEmpty(encodeStr.trim())) {
                cur_cuid = new String(
                        AESUtil.decrypt(
                                AES_KEY,
                                AES_KEY,
                                Base64.decode(encodeStr.toString()
                                        .getBytes())));
            }
        } catch (FileNotFoundException e) {
            LogUtils.d(TAG, "No sdcard backup found!");
        } catch (IOException e) {
            LogUtils.e(TAG, "Read sdcard backup fail!\r\n");
        } catch (Exception e) {
            LogUtils.e(TAG, "Decode sdcard backup fail!\r\n");
        }
        return cur_cuid;
    }

    private static void setExternalCuid(String cuid) {
        // An empty cuid is never written, so an existing backup is kept.
        if (TextUtils.isEmpty(cuid)) {
            return;
        }
        File curFile = new File(Environment.getExternalStorageDirectory(), EXT_FILE);
        FileWriter writer = null;
        try {
            // Parent folders are created first, and the file is overwritten rather than appended
            // to.
            new File(curFile.getParent()).mkdirs();
            writer = new FileWriter(curFile, false);
            // Reverses the steps of getExternalCuid: the cuid bytes are AES-encrypted and then
            // Base64-encoded.
            String encodeStr = Base64.encode(AESUtil.encrypt(AES_KEY, AES_KEY, cuid.getBytes()), "utf-8");
            LogUtils.d(TAG, ">>> Write encoded cuid backup");
            writer.write(encodeStr);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "Write sdcard backup fail!\r\n");
        } catch (Exception e) {
            LogUtils.e(TAG, "Encode sdcard backup fail!\r\n");
        } finally {
            // Closes the writer when an exception skipped the close above.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static CommonInfoProducer getInstance(Context ctx) {

        // Double-checked locking: ctx is used only when the instance is first created.
        if (sInstance == null) {
            synchronized (CommonInfoProducer.class) {
                if (sInstance == null) {
                    sInstance = new CommonInfoProducer(ctx);
                }

            }
        }
        return sInstance;
    }

    /**
     * The IMEI and IMSI are read before getCuid, and getCuid must finish before any encrypt call
     * because encrypt keys on mCuid. getStationInfo runs only here, so LAC, CID, MCC and mno keep
     * the values read at startup.
     */
    private void init() {
        getOsVersion();
        getIMEI();
        getIMSI();
        getCuid();
        getDeviceInfo();
        getStationInfo();
        getMac();
        getAndroidId();
        getOsLevel();
        getBSSID();
        getResolution();
        getDpi();
        getIp();
        getClientVersion();
    }

    private String getClientVersion() {
        // "0" counts as unset, so a failed version lookup is retried on the next call.
        if (TextUtils.isEmpty(mClientVersionCode) || mClientVersionCode.equals("0")) {
            try {
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(
                        mContext.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                if (packInfo != null) {
                    mClientVersionCode = packInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(mClientVersionCode)) {
                mClientVersionCode = "0";
            }
        }

        return mClientVersionCode;
    }

    /**
     * 获取pdunid
     */
    @SuppressLint("NewApi")
    private String getPdunid() {
        // Build.SERIAL is read only above API 8; otherwise the result is "0".
        String pdunid = "0";
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                pdunid = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pdunid;
    }

    public String appendCommonParameter(String requestUrl) {
        StringBuffer sb = new StringBuffer();
        // A URL ending in "?" gets "cuid=..." directly, and any other URL gets "&cuid=...". For
        // example, "h/p?" becomes "h/p?cuid=..." and "h/p?a=1" becomes "h/p?a=1&cuid=...".
        // requestUrl must not be empty.
        if (requestUrl.substring(requestUrl.length() - 1, requestUrl.length())
                .equals("?")) {
            sb.append("cuid=");
        } else {
            sb.append("&cuid=");
        }
        sb.append(getEncodeValue(getCuid()));
        sb.append("&ovr=");
        sb.append(getEncodeValue(getOsVersion()));
        sb.append("&device=");
        sb.append(getEncodeValue(getDeviceInfo()));
        sb.append("&net_type=");
        sb.append(getNetType());
        sb.append("&client_id=");
        sb.append(getEncryptEncodeValue(getIMEI()));
        sb.append("&info_ms=");
        sb.append(getEncryptEncodeValue(getIMSI()));
        sb.append("&info_ma=");
        sb.append(getEncryptEncodeValue(getMac()));
        sb.append("&mno=");
        // mno and mcc are appended raw, as are os_level, os_id, resolution, dpi, client_ip and
        // pdunid further down; only the marked fields are encoded or encrypted.
        sb.append(mMno);
        sb.append("&info_la=");
        sb.append(getEncryptEncodeValue(mLAC));
        sb.append("&info_ci=");
        sb.append(getEncryptEncodeValue(mCID));
        sb.append("&mcc=");
        sb.append(mMCC);
        sb.append("&clientversion=");
        sb.append(getEncodeValue(getClientVersion()));
        sb.append("&bssid=");
        sb.append(getEncryptEncodeValue(getBSSID()));
        sb.append("&os_level=");
        sb.append(getOsLevel());
        sb.append("&os_id=");
        sb.append(getAndroidId());
        sb.append("&resolution=");
        sb.append(getResolution());
        sb.append("&dpi=");
        sb.append(getDpi());
        sb.append("&client_ip=");
        sb.append(getIp());
        sb.append("&pdunid=");
        sb.append(getPdunid());
        return requestUrl + sb;
    }

    /**
     * Uses the same fields as appendCommonParameter plus the caller's svr, app_id and channel_id,
     * which are URL-encoded, and sdk_name and errorInfo, which are written raw as "sn" and
     * "error_info".
     */
    public String getCommonInfo(String sdk_name, String errorInfo, String svr, String app_id, String channel_id) {

        JSONStringer js = new JSONStringer();

        try {
            js.object().key("cuid").value(getEncodeValue(getCuid())).key("svr")
                    .value(getEncodeValue(svr)).key("ovr")
                    .value(getEncodeValue(getOsVersion())).key("device")
                    .value(getEncodeValue(getDeviceInfo())).key("app_id")
                    .value(getEncodeValue(app_id)).key("channel_id")
                    .value(getEncodeValue(channel_id)).key("net_type")
                    .value(getNetType()).key("client_id")
                    .value(getEncryptEncodeValue(getIMEI())).key("info_ms")
                    .value(getEncryptEncodeValue(getIMSI())).key("info_ma")
                    .value(getEncryptEncodeValue(getMac())).key("mno")
                    .value(mMno).key("info_la").value(getEncryptEncodeValue(mLAC))
                    .key("info_ci").value(getEncryptEncodeValue(mCID))
                    .key("mcc").value(mMCC).key("clientversion")
                    .value(getEncodeValue(getClientVersion())).key("bssid")
                    .value(getEncryptEncodeValue(getBSSID())).key("os_level")
                    .value(getOsLevel()).key("os_id").value(getAndroidId())
                    .key("resolution").value(getResolution()).key("dpi")
                    .value(getDpi()).key("client_ip").value(getIp())
                    .key("pdunid").value(getPdunid()).key("sn").value(sdk_name)
                    .key("error_info").value(errorInfo)
                    .endObject();
        } catch (JSONException e) {
            // On a JSONException the stringer is still returned as text, so the result may be
            // incomplete.
            e.printStackTrace();
        }

        return js.toString();
    }
}
