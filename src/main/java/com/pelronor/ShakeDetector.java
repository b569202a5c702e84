/*
 * Detects shakes from the accelerometer. It registers itself at game rate when constructed. For
 * each sample arriving at least 50 ms after the last one it compares the new axis values with the
 * stored ones, and it calls the listener when the scaled rate of change reaches the threshold.
 * setListener must be called before a shake arrives, and unregister stops the samples.
 */
package com.pelronor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
	/**
	 * Measured as the change in m/s² per millisecond times 10000: a combined change of 25 m/s²
	 * over a 50 ms gap gives 25 / 50 × 10000 = 5000, just enough.
	 */
	private static final int SHAKE_THRESHOLD = 5000;
	private static final int MIN_INTERVAL_MS = 50;

	private ShakeListener listener;
	private Context context;
	private SensorManager sensorManager;
	private Sensor sensor;
	private float lastX, lastY, lastZ;
	private long lastTime;
	
	public interface ShakeListener {
		void onShake();
	}
	
	public ShakeDetector(Context context) {
		this.context = context;
		register();
	}
	
	public void register() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
	}
	
	public void unregister() {
		sensorManager.unregisterListener(this);
	}
	
	public void setListener(ShakeListener shakeListener) {
		listener = shakeListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first sample sees lastTime 0, so its gap is huge and its speed near zero; it only
		// sets the stored axis values.
		long curTime = System.currentTimeMillis();
        long diffTime = curTime - lastTime;
        if (diffTime >= MIN_INTERVAL_MS) {
            lastTime = curTime;
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
                    + deltaZ * deltaZ)
                    / diffTime * 10000;
            if (speed >= SHAKE_THRESHOLD) {
                listener.onShake();
            }
        }
	}

}
