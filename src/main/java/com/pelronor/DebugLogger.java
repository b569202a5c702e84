/*
 * Routes a log call to one of three backends chosen by a target code and, when enabled, appends a
 * timestamped line to a per-day text file. log() checks showDebug first, so file writes happen
 * only while debug output is on. writeToFile() resolves the directory through getLogDirectory() on
 * every call, names the file after the current date, and opens it in append mode. deleteOldLogs()
 * uses getOffsetDate() to pick the date of the file it removes.
 */
package com.pelronor;

import android.content.Context;
import android.os.Environment;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志写入
 */
public class DebugLogger {

	public static final String LOG_TAG = "MDLIFE_Debuger";

	// 选择目标日志类型：0 - PrimaryLogger | 1 - MDLogger | 2 - SecondaryLogger
	public static final int TARGET_PRIMARY = 0;
	public static final int TARGET_MD_LOGGER = 1;
	public static final int TARGET_SECONDARY = 2;

	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;

	//是否显示调试信息
	public static Boolean showDebug = MDApplication.getInstance().isShowDebug();
	//是否将调试信息写入文件
	public static Boolean saveToFile = MDApplication.getInstance().isShowDebug() ;

	/**
	 * This is only the starting value: writeToFile replaces it with the getLogDirectory result
	 * before each write.
	 */
	private static String logDir =  Environment.getExternalStorageDirectory().getPath() + "/MDLIFE/log";
	/**
	 * The number of days getOffsetDate subtracts from today; at 0, deleteOldLogs targets today's
	 * file name.
	 */
	private static int dayOffset = 0;
	private static String logFileSuffix = "Log.txt";

	/**
	 * These formatters are static and shared by every call; SimpleDateFormat keeps internal state
	 * while formatting.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public Context context;

	/**
	 * 按目标分发日志，并按需写入文件
	 */
	public static void log(String tag, int target, String msg, int level) {
		if (showDebug) {
			switch (target) {
				case TARGET_PRIMARY:
					PrimaryLogger.log(level, tag, msg);
					break;
				case TARGET_MD_LOGGER:
					MDLogger.log(level, tag, msg);
					break;
				case TARGET_SECONDARY:
					SecondaryLogger.log(level, tag, msg);
					break;
			}
			if (saveToFile) {
				// The level is written as its number, so a warning appears as 2.
				writeToFile(String.valueOf(level), tag, msg);
			}
		}
	}

	/**
	 * 日志写入
	 */
	private static void writeToFile(String level, String tag, String msg) {

		Date currentDate = new Date();

		String currentDateTextOfFilename = dateFormat.format(currentDate);
		String currentDateTextForLog = dateTimeFormat.format(currentDate);

		// The fields are joined by four spaces: date and time, level number, tag, message.
		String logMessage = currentDateTextForLog + "    " + level + "    " + tag + "    " + msg;

		logDir = getLogDirectory(MDApplication.getContext(),"log");
		File fileDir = new File(logDir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// There is one file per calendar day, named with the date followed by Log.txt, so all
		// calls on one day append to the same file.
		File file = new File(fileDir.toString(), currentDateTextOfFilename + logFileSuffix);

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {

			}
		}

		try {
			FileWriter filerWriter = new FileWriter(file, true);
			BufferedWriter bufWriter = new BufferedWriter(filerWriter);
			bufWriter.write(logMessage);
			bufWriter.newLine();

			bufWriter.close();
			filerWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * sd卡兼容
	 */
	public static String getLogDirectory(Context context, String type) {
		String path;
		// When external storage is mounted, the app-specific external directory for type is used;
		// otherwise a type subfolder of the internal files directory is used. Either way it is
		// created if absent.
		if ( android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
			path = context.getExternalFilesDir(type).getAbsolutePath();
		} else {
			path = context.getFilesDir()+ File.separator + type;
		}
		File file = new File(path);
		if ( ! file.exists() ) {
			file.mkdirs();
		}
		return path;
	}


	public static void deleteOldLogs() {

		String oldDateTextForFilename = dateFormat.format(getOffsetDate());

		File sdcard = Environment.getExternalStorageDirectory();
		File delFile = new File(sdcard, oldDateTextForFilename + logFileSuffix);

		// If no file of that name exists, nothing happens.
		if (delFile.exists()) {
			delFile.delete();
		}
	}

	private static Date getOffsetDate() {
		Date now = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);

		int currentDay = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month. For
		// example, day 3 with an offset of 5 gives day -2, which is the 29th after a 31-day month.
		cal.set(Calendar.DAY_OF_MONTH, currentDay - dayOffset);

		return cal.getTime();
	}
}
