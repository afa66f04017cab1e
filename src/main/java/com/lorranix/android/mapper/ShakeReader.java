package com.lorranix.android.mapper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * responsible for accelerometer sensing by the phone. if the x or y
 * acceleration exceeds the limit it will trigger a panToLocation event
 */

public class ShakeReader {
	private SensorManager _phoneSensors;
	private Sensor _shakeSensor;
	private shakelisten _listener;
	private SearchMapper _mapHandle;

	/** constructs a shakereader */
	public ShakeReader(SearchMapper mapper) {
		_phoneSensors = (SensorManager) mapper
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = _phoneSensors
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		_listener = new shakelisten();
		// without an accelerometer no listener is registered, so shakes never trigger a pan.
		if (sensors.size() > 0) {
			_shakeSensor = sensors.get(0);

			// SENSOR_DELAY_GAME delivers samples often enough to catch a short shake.
			_phoneSensors.registerListener(_listener, _shakeSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		_mapHandle = mapper;
	}

	/** stops listening to the accelerometer */
	protected void stop() {
		_phoneSensors.unregisterListener(_listener);
	}

	/** handler to handle when a shake is detected by the phone */
	private class shakelisten implements SensorEventListener {

		/*
		 * Upon sensing the shake, it will force a panToLocation
		 */
		public void onSensorChanged(SensorEvent event) {
			// x and y are in m/s²; 20 is about twice gravity (9.81). Only the positive direction
			// is checked, and every sample over the limit triggers another pan.
			if (event.values[0] > 20 || event.values[1] > 20) {
				_mapHandle.panToLocation();
			}

		}

		/**
		 * accuracy changes do not affect shake detection.
		 */
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

}
