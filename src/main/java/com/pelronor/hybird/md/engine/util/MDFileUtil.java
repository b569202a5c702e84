package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.os.Environment;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.File;

public class MDFileUtil {

    /** Where a release build unpacks its bundled widget: files/widget (the zip's top folder). */
    public static File getRealseWidgetPath(Context context) {
        return new File(context.getFilesDir(), "widget");
    }

    /** The app's own directory on external storage: <sdcard>/<package name>. */
    public static String getAppSdcardPath() {
        // Created on first call. The photo, photo_compress and video directories all sit under
        // this one.
        return mkdirs(new File(Environment.getExternalStorageDirectory(),
                MDApplication.getContext().getPackageName())).getPath();
    }

    /** Photos taken with the camera. */
    public static File getPhotoBaseFile(Context context) {
        return mkdirs(new File(getAppSdcardPath(), "photo"));
    }

    /** Compressed copies of picked or taken photos. */
    public static File getPhotoCompressBaseFile(Context context) {
        return mkdirs(new File(getAppSdcardPath(), "photo_compress"));
    }

    /** Recorded videos. */
    public static File getVideoBaseFile(Context context) {
        return mkdirs(new File(getAppSdcardPath(), "video"));
    }

    /**
     * Returns the directory whether or not mkdirs succeeded, so callers can build paths on it
     * straight away.
     */
    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
