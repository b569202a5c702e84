/*
 * Installs one process-wide handler for uncaught exceptions. init records the context and the
 * handler being replaced. uncaughtException logs the error, saves its stack trace to a timestamped
 * file, and then passes it to that earlier handler.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to files/crash/<time>.txt, then hands it to the previous handler.
 */
public class MDUncatchExHandler implements Thread.UncaughtExceptionHandler {
    private static final MDUncatchExHandler INSTANCE = new MDUncatchExHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static MDUncatchExHandler getAppExceptionHandler() {
        return INSTANCE;
    }

    /**
     * Uses only the given context: it runs before MDApplication.getInstance() is set.
     */
    public void init(Context context) {
        this.context = context;
        // Skipping a repeated init keeps defaultHandler from becoming this handler, which would
        // make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("MDUncatchExHandler", "uncaught in " + thread.getName(), ex);
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        // A millisecond timestamp names the file, and try-with-resources closes the writer even if
        // printing fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".txt")))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Passing the exception on keeps the platform's usual crash handling once the trace is
        // saved.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
