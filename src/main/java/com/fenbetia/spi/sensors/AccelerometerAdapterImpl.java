/*
 * Reads the Android accelerometer: open looks up the SensorManager and registers a listener on the
 * first accelerometer sensor. The listener appends each sensor event to a buffer as an
 * Acceleration and fires event(); getData drains that buffer, and close unregisters the listener
 * and drops unread samples. The adapter's monitor guards all state, both through the synchronized
 * methods and through the listener's synchronized block, and the adapter counts as open exactly
 * while _manager is non-null.
 */
package com.fenbetia.spi.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class AccelerometerAdapterImpl extends AccelerometerAdapter {
	public AccelerometerAdapterImpl(Environment env) {
		_logger = Logger.getLogger(AccelerometerAdapterImpl.class);
		// The environment must be an AndroidEnvironment; any other type makes the cast throw
		// ClassCastException.
		_context = ((AndroidEnvironment) env).getContext();
		_data = new ArrayList<>();
	}

	@Override
	public synchronized void open() throws AccelerometerNotAvailableException {
		// A second open is a no-op, so the listener is never registered twice.
		if (isOpen()) {
			_logger.debug("accelerometer adapter already open");
			return;
		}

		SensorManager manager = null;

		try {
			// fetch the service on the Android executor, waiting at most two seconds for it
			Future<SensorManager> futureSensorManager =
					AndroidExecutor.submit(new Callable<SensorManager>() {
						public SensorManager call() {
							return (SensorManager) _context.getSystemService(
									Context.SENSOR_SERVICE);
						}
					});

			manager = futureSensorManager.get(2, TimeUnit.SECONDS);
		} catch (Throwable e) {
			throw new AccelerometerNotAvailableException("could not get accelerometer manager " +
					"service", e);
		}

		if (manager == null) throw new AccelerometerNotAvailableException("could not get " +
					"accelerometer manager service");

		List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (sensors.isEmpty()) {
			throw new AccelerometerNotAvailableException("no accelerometer in the list of sensors");
		}

		// Only the first accelerometer in the list is used, sampled at the SENSOR_DELAY_UI rate.
		if (!manager.registerListener(_listener, sensors.get(0),
				SensorManager.SENSOR_DELAY_UI)) {
			throw new AccelerometerNotAvailableException("unable to register accelerometer " +
					"listener");
		}

		// _manager is stored only after registration succeeds, so every failure above leaves the
		// adapter closed and open may be retried.
		_manager = manager;
	}

	@Override
	public synchronized void close() {
		if (!isOpen()) return;

		_logger.debug("closing adapter");

		_manager.unregisterListener(_listener);
		_manager = null;
		// Unread samples are discarded, so a reopened adapter starts with an empty buffer.
		_data.clear();
	}

	@Override
	public synchronized List<Acceleration> getData() {
		// Copying and clearing under the same lock hands each sample out exactly once; samples
		// arriving afterwards go to the next call.
		List<Acceleration> result = new ArrayList<Acceleration>(_data);
		_data.clear();
		return result;
	}

	@Override
	public String description() {
		return "androidNative:AccelerometerAdapterImpl";
	}

	@Override
	public String toString() {
		return description();
	}

	@Override
	protected AccelerometerAdapter clone(Environment env) {
		return new AccelerometerAdapterImpl(env);
	}

	private boolean isOpen() {
		return _manager != null;
	}

	private final SensorEventListener _listener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (AccelerometerAdapterImpl.this) {
				// Events delivered after close has cleared _manager are dropped.
				if (!isOpen()) {
					_logger.debug("got event while closed");
					return;
				}

				// values[0], values[1] and values[2] become x, y and z, and a new timer starts
				// this sample's age.
				_data.add(new Acceleration(event.values[0], event.values[1], event.values[2],
						Timer.getInstance()));

				event();
			}
		}
	};

	private final Logger _logger;
	private final Context _context;
	private SensorManager _manager = null;
	private final List<Acceleration> _data;
}
