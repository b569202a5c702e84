/*
 * Process-wide singleton that records the microphone as AMR narrowband into a file path the caller
 * gives. A non-null recorder marks a running recording, so startRecord and stopReord are meant to
 * be paired. stopReord works out the length from the wall-clock time saved once start succeeded.
 */
package com.pelronor.hybird.md.engine.device;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone to a file, one recording at a time.
 */
public class MDAudioManager {
    private static MDAudioManager instance;
    private MediaRecorder recorder;
    private String currentFilePath;
    private long startTime;

    public static synchronized MDAudioManager getInstance() {
        if (instance == null) {
            instance = new MDAudioManager();
        }
        return instance;
    }

    /** A recording still running is dropped. */
    public void startRecord(String path) {
        if (recorder != null) {
            recorder.release();
        }
        // Saved before prepare, so getCurrentFilePath can name a file that a failed start never
        // wrote.
        currentFilePath = path;
        recorder = new MediaRecorder();
        // MediaRecorder needs its source, then output format, then encoder and output file before
        // prepare; any other order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
            // Set only after start returns, so a recording that failed to start leaves the old
            // value behind.
            startTime = System.currentTimeMillis();
        } catch (IOException e) {
            e.printStackTrace();
            // With the recorder cleared, a later stopReord returns 0 instead of stopping a
            // recorder that never started.
            recorder.release();
            recorder = null;
        }
    }

    /** Returns the length of the recording in milliseconds, 0 when none is running. */
    public long stopReord() {
        if (recorder == null) {
            return 0;
        }
        try {
            // stop throws a RuntimeException when no valid audio was captured, for example when it
            // is called right after start. The finally block still releases the recorder, but no
            // length is returned.
            recorder.stop();
        } finally {
            recorder.release();
            recorder = null;
        }
        // For example, started at 1,000 ms and stopped at 4,500 ms gives 3,500.
        return System.currentTimeMillis() - startTime;
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }
}
