/*
 * Finds the widget folder and its sync staging folder under the app's storage path, and swaps a
 * staged sync folder in place of the widget folder.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;

public class WidgetStorage {
	public static final String WIDGET_DIR = "widget";
	public static final String SYNC_DIR = "wgtSync";
	/**
	 * Set on the first getWidgetDir call and reused afterwards; the folder is created only at that
	 * first call.
	 */
	public static String cachedWidgetDir;

	public static String getWidgetDir() {
		if (MDTextUtil.isEmpty(cachedWidgetDir)) {
			File sdcard = new File(MDFileUtil.getAppSdcardPath());
			File widgetDir = new File(sdcard,WIDGET_DIR);
			if (!widgetDir.exists()) {
				widgetDir.mkdirs();
			}
			cachedWidgetDir = widgetDir.toString();
		}
		return cachedWidgetDir;
	}
	
	public static File getSyncDir() {
		File sdcard = new File(MDFileUtil.getAppSdcardPath());
		return new File(sdcard,SYNC_DIR);
	}
	
	/**
	 * Returns true when there is nothing to apply or the swap succeeds, and false before any
	 * rename when the old widget tree cannot be fully deleted.
	 */
	public static boolean applySync() {
		File sync = getSyncDir();
		if(sync.exists()) {
			File widget = new File(getWidgetDir());
			if(deleteRecursive(widget)) {
				widget.delete();
				return sync.renameTo(new File(getWidgetDir()));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes depth-first and stops at the first failure, so a false result can leave part of the
	 * tree in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean success = false;
	    if (fileOrDirectory.isDirectory()) {
	        for (String child : fileOrDirectory.list()) {
	        	if (!deleteRecursive(new File(fileOrDirectory, child))) {
	        		return success;
	        	}
	        }
	    }
	    success = fileOrDirectory.delete();
	    return success;
	}
}
