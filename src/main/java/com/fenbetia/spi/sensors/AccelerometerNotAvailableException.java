/*
 * Thrown by accelerometer adapters when the sensor cannot be opened.
 */
package com.fenbetia.spi.sensors;

public class AccelerometerNotAvailableException extends Exception {
	public AccelerometerNotAvailableException(String s) {
		super(s);
	}

	public AccelerometerNotAvailableException(String s, Throwable ex) {
		super(s, ex);
	}
}
