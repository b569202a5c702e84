/*
 * Puts widget packages on disk with ZipExtractor: the bundled widget.zip asset, unpacked above the
 * release widget folder, and external zip files unpacked to a chosen or default folder. The
 * bundled copy is skipped when the installed config.json already names the app's package version.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDFileUtil;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WidgetInstaller {		
	
	/**
     * 复制应用内置的widget
     */
    public static boolean installBundled(Context context) {
    	boolean success = false;
		try {
			// The archive unpacks into the parent of the release widget folder, with a trailing
			// separator; the entry paths inside widget.zip decide where files land below it.
			String widgetPath = MDFileUtil.getRealseWidgetPath(context).getParentFile().toString() + File.separator;
			File config = new File(MDFileUtil.getRealseWidgetPath(context),"config.json");
			if(config.exists()) {
				FileInputStream fis = new FileInputStream(config);
				String configString = MDConfigLoad.decodeInputStream(fis);
				ConfigInfo configInfo = MDGsonUtil.getInstance().fromJson(configString, ConfigInfo.class);
				DebugLogger.log("",DebugLogger.TARGET_MD_LOGGER, "appInfo.version---" + configInfo.appInfo.version + "-----getPackageVersion----" + MDResourcesUtil.getPackageVersion(), DebugLogger.LEVEL_DEBUG);
				// A matching version means the installed copy came from this package version, so
				// it returns true without opening widget.zip; a missing config.json always falls
				// through to extraction.
				if(configInfo.appInfo.version.equals(MDResourcesUtil.getPackageVersion()))  return true;
			}
			InputStream in = context.getAssets().open("widget.zip");
			if(in == null) {
				DebugLogger.log("",DebugLogger.TARGET_MD_LOGGER, "widget.zip不存在" , DebugLogger.LEVEL_DEBUG);
				return false;
			}
			Extractor extractor = new ZipExtractor();
			success = extractor.extract(in, widgetPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
    }
	
	
	/**
     * 复制外部widget-->默认目录
     *@param source--外部源文件
     *@param dest--目标widget
     */
    public static boolean extractWidgetFile(Context context,String source,String dest,String defaultEntryName) {
    	String targetPath;
    	// An empty dest targets the parent of the release widget folder, as installBundled does;
    	// otherwise dest and source both go through the engine's path mapping before extraction.
    	if(MDTextUtil.isEmpty(dest)) {
    		targetPath = MDFileUtil.getRealseWidgetPath(context).getParentFile().toString();
    	} else {
    		targetPath = MDModlueUtil.getRealFilePath(dest,context);
    	}
    	source = MDModlueUtil.getRealFilePath(source,context);
    	Extractor extractor = new ZipExtractor();
    	return extractor.extractZip(source, targetPath, defaultEntryName);
    }

}
