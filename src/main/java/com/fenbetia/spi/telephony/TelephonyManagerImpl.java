package com.fenbetia.spi.telephony;

import android.content.Context;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.AndroidSystemProperties;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;

import java.io.File;

/**
 * Wraps Android's TelephonyManager. The device id is read once, in the constructor.
 */
final class TelephonyManagerImpl extends TelephonyManager {
	public TelephonyManagerImpl(Environment env) throws TelephonyNotAvailableException {
		Context context = ((AndroidEnvironment) env).getContext();

		_logger = Logger.getLogger(TelephonyManagerImpl.class);

		// This must be set before the device id is read, because a denied read clears it.
		_hasImeiPermission = true;

		_telephonyManager =
				(android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// A missing service throws TelephonyNotSupportedException when rild is absent, and
		// TelephonyNotAvailableException otherwise.
		if (_telephonyManager == null) {
			// Check for existence of the ril, just to report that fact in more detail.
			if (!doesRildExist()) throw new TelephonyNotSupportedException("rild does not exist");

			// Without the telephony manager from Android, we can't proceed.
			throw new TelephonyNotAvailableException("phone not found");
		}
		_deviceId = getDevicedIdFromTelephonyManager();
		// With no id and no rild, telephony counts as unsupported. If rild is present,
		// construction succeeds with a null id.
		if ((null == _deviceId) && !doesRildExist()) {
			throw new TelephonyNotSupportedException("rild does not exist");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws SecurityException
	 * 		if no device id is known because reading it was denied.
	 */
	@Override
	public String getIMEI() {
		// A null id throws only when reading it was denied. Any other failure returns null.
		if (_deviceId == null) {
			// The caller is not allowed access to get the device id.
			if (_hasImeiPermission == false) {
				throw new SecurityException("caller does not have permission to get device id");
			}
		}
		return _deviceId;
	}

	@Override
	public boolean isNetworkRoaming() { return _telephonyManager.isNetworkRoaming(); }

	/**
	 * The device ID reported by the Android telephony manager, or null if it can't be read
	 * or is shorter than eight characters.
	 */
	private final String getDevicedIdFromTelephonyManager() {
		// Called from the constructor after _telephonyManager has been set.
		assert _telephonyManager != null;
		String deviceId;
		try {
			deviceId = _telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// Log the exception and carry on without a device id.
			_logger.debug("caller does not have permission to get device id", e);
			_hasImeiPermission = false;
			return null;
		} catch (Exception e) {
			_logger.debug("failed to get device ID", e);
			return null;
		}

		if (deviceId == null) {
			_logger.error("can't determine device ID");
			return null;
		}

		// Short ids are rejected, so a seven-character id returns null.
		if (deviceId.length() < 8) {
			_logger.error("invalid device ID: " + deviceId);
			return null;
		}

		if (_logger.isDebugEnabled()) _logger.debug("telephony device ID: " + deviceId);
		return deviceId;
	}

	/**
	 * Any failure to read the rild.libpath property counts as rild being absent.
	 */
	private final boolean doesRildExist() {
		String rildPath = null;
		try {
			rildPath = AndroidSystemProperties.get(RIL_PROPERTY);
		} catch (Throwable t) { _logger.debug("can't get the ril:"+ t); }
		// A path that does not name a regular file also returns false.
		if (rildPath == null) return false;
		File rild = new File(rildPath);
		try {
			return rild.isFile();
		} catch (SecurityException ex) {
			// If we have a path and can't use it, assume it's working.
			_logger.debug("assume rild exists, no read access for non-empty path");
			return true;
		}
	}

	@Override
	public String description() {
		return "androidNative:TelephonyManagerImpl";
	}

	@Override
	public String toString() {
		return description();
	}

	@Override
	protected TelephonyManager clone(Environment environment)
			throws TelephonyNotAvailableException {
		return new TelephonyManagerImpl(environment);
	}

	private final Logger _logger;

	/**
	 * The device ID, or null if it couldn't be read.
	 */
	private final String _deviceId;

	/**
	 * False if reading the device id was denied.
	 */
	private boolean _hasImeiPermission;

	/**
	 * The Android TelephonyManager.
	 */
	private final android.telephony.TelephonyManager _telephonyManager;

	/**
	 * A string to be used in a system get operation,
	 * in order to obtain the system property "rild.libpath".
	 */
	private static final String RIL_PROPERTY = "rild.libpath";
}
