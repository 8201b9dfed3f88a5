/*
 * Checked exception signalling that telephony services cannot be obtained.
 */
package com.fenbetia.spi.telephony;

public class TelephonyNotAvailableException extends Exception {
	public TelephonyNotAvailableException(String msg) {
		super(msg);
	}

	public TelephonyNotAvailableException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
