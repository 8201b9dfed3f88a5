/*
 * Gives access to the IMEI and the roaming state, with instances obtained through
 * getTelephonyManager. That factory constructs TelephonyManagerImpl unless setPrototype has stored
 * a prototype, which is then cloned. NULL_TELEPHONY_MANAGER reports no IMEI and no roaming, and
 * returns itself when cloned.
 */
package com.fenbetia.spi.telephony;

import com.fenbetia.spi.Environment;

public abstract class TelephonyManager {
	public static final TelephonyManager NULL_TELEPHONY_MANAGER = createNullTelephonyManager();

	private static final TelephonyManager createNullTelephonyManager() {
		// The constructor declares a checked exception that this subclass never throws, so the
		// catch exists only to satisfy the compiler.
		TelephonyManager null_telephony_manager = null;
		try {
			null_telephony_manager = new NullTelephonyManagerImpl();
		} catch (TelephonyNotAvailableException e) { assert false; }
		return null_telephony_manager;
	}

	/**
	 * Package-private, so only classes in this package can extend this class.
	 */
	TelephonyManager() throws TelephonyNotAvailableException { }

	public abstract String description();

	public abstract String getIMEI();

	public abstract boolean isNetworkRoaming();

	protected abstract TelephonyManager clone(Environment environment)
			throws TelephonyNotAvailableException;

	/**
	 * Get a new telephony manager.
	 */
	public static TelephonyManager getTelephonyManager(Environment environment)
			throws TelephonyNotAvailableException {
		// Without a prototype, construction can throw TelephonyNotAvailableException, or its
		// subclass TelephonyNotSupportedException, when the phone is absent.
		if (_prototype == null) return new TelephonyManagerImpl(environment);
		else return _prototype.clone(environment);
	}

	/**
	 * Set the prototype: if not null, it will be cloned instead of creating a new manager.
	 */
	public static void setPrototype(TelephonyManager prototype) {
		_prototype = prototype;
	}

	private static final class NullTelephonyManagerImpl extends TelephonyManager {
		NullTelephonyManagerImpl() throws TelephonyNotAvailableException { }

		@Override
		protected TelephonyManager clone(Environment environment) throws
				TelephonyNotAvailableException {
			// Returns itself, so used as a prototype it makes the factory hand out this one shared
			// instance.
			return this;
		}

		@Override
		public String description() {
			return "NULL_TELEPHONY_MANAGER";
		}

		@Override
		public String getIMEI() {
			return null;
		}

		@Override
		public boolean isNetworkRoaming() {
			return false;
		}
	}

	private static TelephonyManager _prototype = null;
}
