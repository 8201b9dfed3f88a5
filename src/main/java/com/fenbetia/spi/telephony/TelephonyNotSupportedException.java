package com.fenbetia.spi.telephony;

/**
 * A narrower failure than its parent: TelephonyManagerImpl throws it when rild is not found, and
 * callers may still catch it as TelephonyNotAvailableException.
 */
public class TelephonyNotSupportedException extends TelephonyNotAvailableException {
    public TelephonyNotSupportedException(String msg) {
        super(msg);
    }

    public TelephonyNotSupportedException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
