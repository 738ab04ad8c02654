package afzkl.development.mVideoPlayer.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells of a shake of the device, read from the accelerometer between resume() and pause(). A
 * shake is a reading of more than SHAKE_THRESHOLD_GRAVITY times the earth's gravity; one shake
 * is told once, readings within SHAKE_SLOP_TIME_MS of the last one told are ignored. The sensor
 * reports on the main thread, so onShake runs there.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	private static final long SHAKE_SLOP_TIME_MS = 1500;

	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private OnShakeListener mListener;
	private long mLastShake = 0;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	/** A device without an accelerometer never tells of a shake. */
	public void resume() {
		if (mAccelerometer != null) {
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		final float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		final float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		final double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		final long now = SystemClock.uptimeMillis();
		if (gForce > SHAKE_THRESHOLD_GRAVITY && (mLastShake == 0 || now - mLastShake > SHAKE_SLOP_TIME_MS)) {
			mLastShake = now;
			if (mListener != null) {
				mListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
