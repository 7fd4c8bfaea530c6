/*
 * Listens to the accelerometer between start and stop and calls the listener when the device is
 * shaken. Each reading is compared with the one before by adding up the absolute change on the
 * three axes. The first reading after start only sets the baseline. start and stop can be called
 * repeatedly, because started tracks whether the listener is registered.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Reports a shake when the acceleration changes by more than SHAKE_THRESHOLD between two
 * readings, at most once every SHAKE_INTERVAL ms.
 */
public class ShakeHelper implements SensorEventListener {
	private static final String TAG = "ShakeHelper";
	private static final float SHAKE_THRESHOLD = 15f;
	private static final long SHAKE_INTERVAL = 2000;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager sensorManager;
	private OnShakeListener listener;
	private boolean started;
	private float lastX, lastY, lastZ;
	private boolean hasLast;
	private long lastShakeTime;

	public ShakeHelper(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public void start() {
		if (started || sensorManager == null) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Log.d(TAG, "no accelerometer");
			return;
		}
		hasLast = false;
		// registerListener returns false when registration fails. started then stays false, so a
		// later start tries again.
		started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (started) {
			sensorManager.unregisterListener(this);
			started = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// For example, readings (0, 9.8, 0) and then (10, 2, 3) give 10 + 7.8 + 3 = 20.8, which is
		// above 15.
		float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
		boolean shaken = hasLast && delta > SHAKE_THRESHOLD;
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
		long now = System.currentTimeMillis();
		// lastShakeTime starts at 0, so the first shake passes. Shakes within 2000 ms of the last
		// reported one are dropped, but their readings still move the baseline.
		if (shaken && now - lastShakeTime > SHAKE_INTERVAL && listener != null) {
			lastShakeTime = now;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
