/*
 * Defines an event source for accelerometer readings: an implementation opens the sensor, buffers
 * Acceleration samples and hands them out through getData. Callers get an instance from
 * getAccelerometerAdapter, which builds the Android implementation unless setPrototype has stored
 * a prototype, in which case that prototype's clone supplies it. The prototype is static, so it is
 * shared by every later factory call.
 */
package com.fenbetia.spi.sensors;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.utils.AbstractEventSource;

import java.util.Collections;
import java.util.List;

public abstract class AccelerometerAdapter extends AbstractEventSource {
	/**
	 * An immutable sample of the three axes plus a timer giving its age; it is an inner class, so
	 * each sample belongs to an adapter instance.
	 */
	public class Acceleration implements HasAge {
		public Timer getAge() {
			return _age;
		}

		public float x() {
			return _x;
		}

		public float y() {
			return _y;
		}

		public float z() {
			return _z;
		}

		public double getMagnitude() {
			return _magnitude;
		}

		/**
		 * Package-private, so only adapters in this package create samples.
		 */
		Acceleration(float x, float y, float z, Timer age) {
			_age = age;
			_x = x;
			_y = y;
			_z = z;
			// The magnitude is computed once here; the squares are summed in float before
			// widening, e.g. (3, 4, 0) gives 5.0.
			_magnitude = Math.sqrt(x * x + y * y + z * z);
		}

		public String toString() {
			return "(" + _x + ", " + _y + ", " + _z + ") magnitude=" + _magnitude
					+ " age=" + _age.getElapsed() + "ms";
		}

		private final Timer _age;
		public final float _x;
		public final float _y;
		public final float _z;
		public final double _magnitude;
	}

	public abstract String description();

	public abstract void open() throws AccelerometerNotAvailableException;

	public abstract void close();

	public abstract List<Acceleration> getData();

	protected abstract AccelerometerAdapter clone(Environment environment);

	/**
	 * Get a new accelerometer adapter.
	 */
	public static AccelerometerAdapter getAccelerometerAdapter(Environment environment) {
		// With no prototype set, each call creates a fresh AccelerometerAdapterImpl.
		if (_prototype == null) return new AccelerometerAdapterImpl(environment);
		else return _prototype.clone(environment);
	}

	/**
	 * Set the prototype: if not null, it will be cloned instead of creating a new adapter.
	 */
	public static void setPrototype(AccelerometerAdapter prototype) {
		_prototype = prototype;
	}

	public static final AccelerometerAdapter NULL_ACCELEROMETER_ADAPTER =
			new AccelerometerAdapter() {
				@Override
				protected AccelerometerAdapter clone(Environment e) {
					// Cloning returns the same instance, so setting this as prototype makes every
					// factory call share it.
					return this;
				}

				@Override
				public void close() { }

				@Override
				public String description() {
					return "NULL_ACCELEROMETER_ADAPTER";
				}

				@Override
				public List<Acceleration> getData() {
					return Collections.emptyList();
				}

				@Override
				public void open() throws AccelerometerNotAvailableException {
					// Opening always fails, so callers handling AccelerometerNotAvailableException
					// treat this adapter as absent.
					throw new AccelerometerNotAvailableException(
							"can't open NULL_ACCELEROMETER_ADAPTER");
				}
			};

	private static AccelerometerAdapter _prototype = null;
}
