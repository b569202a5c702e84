package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving, scaling and encoding of photos.
 */
public class MDImageUtil {

    /** Copies the image into the system album, so the file may be deleted afterwards. */
    public static void saveImageToAlbum(File file, Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            // If decoding fails (a missing file or not an image), nothing is inserted and no error
            // is reported.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, file.getName(), null);
        }
    }

    /**
     * Scales src down to fit width x height (a size of 0 sets no bound) and saves it to dst, as
     * PNG when dst ends in ".png", else as JPEG of the given quality.
     */
    public static boolean savePhotoImage(File src, File dst, int quality, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
        if (bitmap == null) {
            return false;
        }
        // Starts at 1 and only ever shrinks, so images are never enlarged. For example, 4000x3000
        // with width 1000 and height 0 gives scale 0.25, which is 1000x750.
        float scale = 1;
        if (width > 0) {
            scale = Math.min(scale, (float) width / bitmap.getWidth());
        }
        if (height > 0) {
            scale = Math.min(scale, (float) height / bitmap.getHeight());
        }
        if (scale < 1) {
            // Math.max keeps each side at least 1 pixel, since createScaledBitmap throws on a zero
            // size.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return saveCompressBitmap(bitmap, dst, quality);
    }

    /** The file's bytes in Base64, null when it cannot be read. */
    public static String encodeImageTo64(File file) {
        // A missing file has length 0. The open below then throws FileNotFoundException, so the
        // method returns null.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // NO_WRAP gives a single line with no line breaks, so the text fits in a JSON string or
        // data URL.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** PNG when the file name ends in ".png", else JPEG of the given quality. */
    public static boolean saveCompressBitmap(Bitmap bitmap, File file, int quality) {
        // PNG is lossless and ignores quality. Only JPEG uses it.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Creates the file, or truncates an existing one.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
