/*
 * Wraps android.util.Log with a level threshold and a prefix naming the calling method and its
 * source line. A static block sets the threshold once: VERBOSE when isDebug is true, otherwise the
 * level named by the logLevel key that FileUtils.readProperties returns, and NONE if that throws.
 * Each of v, d, i, w and e checks the threshold against its own level. It then takes a stack trace
 * from a new Throwable and passes it to createLog, which reads the caller from element 1. The w
 * and e overloads that take a Throwable first flatten it with creatThrowableInfo.
 */
package com.zendalia.base.utils;

import android.util.Log;

/**
 *  日志管理类
 *
 */
public class LogUtils {

	private static final String TAG = "LogUtils";

	private static final String TEMPLATE1 = "[%s.%s(L:%d)]%s";
	public static final String DEBUG_INFO = "debugInfo";
	private static final String LOG_LEVEL = "logLevel";
	public static final String LOG_FILE_NAME_PATTERN = "yyyy-MM-dd";

	private static Levle mLogLevel;
	/**
	 * The static block reads this only once, when the class loads, so changing it later leaves
	 * mLogLevel unchanged.
	 */
	public static boolean isDebug = true;

	static {
		try {
			if (!isDebug) {
				mLogLevel = Levle.NONE;
				// NONE's name is passed as the default, so a missing file or key keeps logging
				// off.
				String levelName = FileUtils.readProperties(LOG_LEVEL, Levle.NONE
						.getName());
				mLogLevel = Levle.getInstanceByName(levelName);
			} else {
				mLogLevel = Levle.VERBOSE;
			}

		} catch (Exception e) {
			mLogLevel = Levle.NONE;
			e.printStackTrace();
		}
	}

	private LogUtils() {
	}

	public static void v(String tagName, String log) {
		// compareTo follows declaration order, NONE, ERROR, WARN, INFO, DEBUG, VERBOSE; a WARN
		// threshold lets e and w through but skips i, d and v.
		if (mLogLevel.compareTo(Levle.VERBOSE) >= 0) {
			// The Throwable is built inside v, so element 0 of its trace is v and element 1 is the
			// code that called v.
			String formattedLog = createLog(Levle.VERBOSE, new Throwable()
					.getStackTrace(), tagName, log);
			Log.v(tagName, formattedLog);
		}
	}

	public static void d(String tagName, String log) {
		if (mLogLevel.compareTo(Levle.DEBUG) >= 0) {
			String formattedLog = createLog(Levle.DEBUG, new Throwable()
					.getStackTrace(), tagName, log);
			Log.d(tagName, formattedLog);
		}
	}

	public static void i(String tagName, String log) {
		if (mLogLevel.compareTo(Levle.INFO) >= 0) {
			String formattedLog = createLog(Levle.INFO, new Throwable()
					.getStackTrace(), tagName, log);
			Log.i(tagName, formattedLog);
		}
	}

	public static void w(String tagName, String log) {
		if (mLogLevel.compareTo(Levle.WARN) >= 0) {
			String formattedlog = createLog(Levle.WARN, new Throwable()
					.getStackTrace(), tagName, log);
			Log.w(tagName, formattedlog);
		}
	}

	public static void w(String tagName, Throwable ex) {
		if (mLogLevel.compareTo(Levle.WARN) >= 0) {
			String log = creatThrowableInfo(ex);
			String formattedLog = createLog(Levle.WARN, new Throwable()
					.getStackTrace(), tagName, log);
			Log.w(tagName, formattedLog);
		}
	}

	public static void e(String tagName, String log) {
		if (mLogLevel.compareTo(Levle.ERROR) >= 0) {
			String formattedLog = createLog(Levle.ERROR, new Throwable()
					.getStackTrace(), tagName, log);
			Log.e(tagName, formattedLog);
		}
	}

	public static void e(String tagName, Throwable ex) {
		if (mLogLevel.compareTo(Levle.ERROR) >= 0) {
			String log = creatThrowableInfo(ex);
			String formattedLog = createLog(Levle.ERROR, new Throwable()
					.getStackTrace(), tagName, log);
			Log.e(tagName, formattedLog);
		}
	}

	/**
	 * Appends each frame of ex, then its message after "causeBy:", then the frames of its direct
	 * cause only; causes further down the chain are left out.
	 */
	private static String creatThrowableInfo(Throwable ex) {
		StringBuffer sb_record = new StringBuffer();
		StackTraceElement[] elements = ex.getStackTrace();
		for (StackTraceElement element : elements) {
			sb_record.append(element.toString() + "\n");
		}
		sb_record.append("\ncauseBy:" + ex.getMessage() + "\n");
		Throwable cause = ex.getCause();
		if (cause != null) {
			StackTraceElement[] causesElements = cause.getStackTrace();
			for (StackTraceElement element : causesElements) {
				sb_record.append(element.toString() + "\n");
			}
		}
		return sb_record.toString();
	}

	private static synchronized String createLog(Levle saveLevel,
			StackTraceElement[] data, String tagName, String logMsg) {
		// Element 1 holds the caller of the public logging method, because element 0 is the method
		// that built the Throwable.
		String methodName = data[1].getMethodName();
		int lineNumber = data[1].getLineNumber();

		return String.format(TEMPLATE1, tagName, methodName, lineNumber,
				logMsg);
	}

	enum Levle {
		NONE("LEVEL_NONE"), ERROR("LEVEL_ERROR"), WARN("LEVEL_WARN"), INFO(
				"LEVEL_INFO"), DEBUG("LEVEL_DEBUG"), VERBOSE("LEVEL_VERBOSE");
		private final String name;

		private Levle(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Checks every constant and keeps the last one whose name matches exactly; with no match
		 * it returns null.
		 */
		public static Levle getInstanceByName(String name) {
			Levle instance = null;
			Levle values[] = values();
			for (Levle level : values) {
				if (level.getName().equals(name)) {
					instance = level;
				}
			}
			return instance;
		}
	}

}
