/*
 * Connects a CellAdapter to Android's TelephonyManager. The constructor fetches the telephony
 * service and looks up a hidden field for later reflection. open() registers a subclass-supplied
 * PhoneStateListener on the AndroidExecutor thread, and close() unregisters it. Subclasses report
 * changes through onCellUpdate, which notifies listeners when startScan forced it or signal data
 * changed, and through onServiceStateChanged. Shared helpers parse the operator code, turn a
 * GsmCellLocation into an LTE, GSM or UMTS tower, and reject placeholder locations, while the
 * instance monitor guards the open state and the scan flag.
 */
package com.fenbetia.spi.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.utils.TelephonyUtils;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Pair;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A cell adapter that can listen to change in cell info through TelephonyManager
 * 
 */
public abstract class AndroidCellAdapter extends CellAdapter {

	public AndroidCellAdapter(Environment env) {
		super();
		// The environment must be an AndroidEnvironment; any other type fails this cast with
		// ClassCastException.
		_context = ((AndroidEnvironment) env).getContext();
		_telephonyManager = (TelephonyManager) _context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony service the adapter cannot work, so construction fails with the
		// unchecked CellNotAvailableException.
		if (_telephonyManager == null) {
			throw new CellNotAvailableException("no cell adapter found");
		}

		_logger.debug("phone type = " + _telephonyManager.getPhoneType());

		Field hidden = null;
		try {
			// getField sees only public fields; if the lookup fails for any reason the field stays
			// null and getHiddenCellTower then always returns null.
			hidden = CdmaCellLocation.class.getField("mGsmCellLoc");
			if (_logger.isDebugEnabled()) {
				_logger.debug("found mGsmCellLoc");
			}
		} catch (NoSuchFieldException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("mGsmCellLoc not found");
			}
		} catch (Throwable t) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("exception getting field mGsmCellLoc", t);
			}
		}
		_hiddenGsm = hidden;
	}

	@Override
	public void open() throws CellNotAvailableException {
		if (isOpen()) {
			return;
		}

		try {
			// Registration runs on the executor thread while this caller blocks for up to five
			// seconds; a timeout or a failure inside open_async surfaces as
			// CellNotAvailableException with an empty message and the thrown exception as its
			// cause.
			AndroidExecutor.submit(new Callable<Void>() {
				@Override
				public Void call() {
					open_async();
					return null;
				}
			}).get(5, TimeUnit.SECONDS);

		} catch (InterruptedException e) {
			// interrupted while waiting; keep the interrupt status and report failure
			Thread.currentThread().interrupt();
			throw new CellNotAvailableException("", e);
		} catch (Throwable t) {
			throw new CellNotAvailableException("", t);
		}
	}

	@Override
	public synchronized boolean isOpen() {
		// A registered listener is the only marker of the open state: open_async sets it and close
		// clears it.
		return _phoneStateListener != null;
	}

	private synchronized void open_async() {
		Pair<PhoneStateListener, Integer> listener = getListener();
		_phoneStateListener = listener.first;
		// The event mask from getListener must be non-zero, but the assert checks this only when
		// assertions are enabled.
		assert listener.second != 0;
		_telephonyManager.listen(listener.first, listener.second);
		TelephonyUtils.enableLocationUpdates(_context, _telephonyManager);
	}

	/**
	 * Return the phone state listener and the events it listens for.
	 */
	protected abstract Pair<PhoneStateListener, Integer> getListener();

	@Override
	public synchronized void close() {
		if (isOpen()) {
			TelephonyUtils.disableLocationUpdates(_context, _telephonyManager);
			// Listening with LISTEN_NONE unregisters the listener, and clearing the field
			// afterwards makes a second close a no-op.
			_telephonyManager.listen(_phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			_phoneStateListener = null;
		}
	}

	@Override
	public String description() {
		return "androidNative:AndroidCellAdapter";
	}

	@Override
	public String toString() {
		return description();
	}

	@Override
	public synchronized boolean startScan(boolean force) {
		TelephonyUtils.requestLocationUpdate();
		// The flag is consumed by the next onCellUpdate, so a forced scan notifies listeners once
		// even when the cell data did not change.
		_cellUpdateNeeded = force;
		return true;
	}

	/**
	 * notify listeners if a scan was requested or the cell info changed.
         *
         * @param rssiUpdated true if the cell or rssi information has changed.
	 */
	protected synchronized void onCellUpdate(boolean rssiUpdated) {
		if (_cellUpdateNeeded || rssiUpdated) {
			// only notify waiting on the scan to complete if we're
			// scanning, or the signal strength has changed
			event();
		}
		// Cleared on every call, so the same forced scan is never answered twice.
		_cellUpdateNeeded = false;
	}

	protected abstract void resetLastCells();

	protected static void filterByCell(
			ScannedCellTower gsmCellTower,
			Collection<ScannedCellTower> cellTowers) {

		// A null tower or a null collection leaves everything unchanged.
		if (cellTowers == null || gsmCellTower == null) {
			return;
		}

		Algorithms.eraseIf(cellTowers, gsmCellTower, HasCellTower.CELL_COMPARATOR);
	}

	protected Pair<Integer, Integer> getMccMnc() {
		int mcc = 0;
		int mnc = 0;
		// The operator string holds a three-digit MCC followed by the MNC; for example, "310260"
		// gives mcc 310 and mnc 260, and anything shorter than four characters yields null.
		String mccMnc = _telephonyManager.getNetworkOperator();
		if (mccMnc.length() < 4) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("unable to parse getNetworkOperator(): "
						+ mccMnc);
			}
			return null;
		}

		try {
			mcc = Integer.valueOf(mccMnc.substring(0, 3));
			mnc = Integer.valueOf(mccMnc.substring(3));
		} catch (NumberFormatException e) {
			_logger.error("couldn't parse mcc/mnc: " + mccMnc, e);
			return null;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("main cell mcc: " + mcc + " mnc: " + mnc);
		}

		// An all-zero code, such as "00000", is treated as no operator and gives null.
		if (mcc == 0 && mnc == 0) {
			_logger.debug("invalid mcc/mnc:");
			return null;
		}

		return Pair.create(mcc, mnc);
	}

	protected CellTower getCellTower(int mcc, int mnc, GsmCellLocation loc,
			int networkType) {
		// LTE is checked first; a network that is none of LTE, GSM or UMTS gives null.
		if (TelephonyUtils.isLteNetwork(networkType)) {
			return LTETower.getInstance(mcc, mnc, loc.getCid(), loc.getLac());
		} else if (TelephonyUtils.isGsmNetwork(networkType)) {
			return GSMTower.getInstance(mcc, mnc, loc.getCid(), loc.getLac());
		} else if (TelephonyUtils.isUmtsNetwork(networkType)) {
			return UMTSTower.getInstance(mcc, mnc, loc.getCid(), loc.getLac());
		}

		return null;
	}

	protected boolean isInvalidLocation(GsmCellLocation loc, int networkType) {
		// A zero cell ID together with a zero area code is rejected on every network type.
		if (loc.getCid() == 0 && loc.getLac() == 0) {
			return true;
		}

		// The value -1 marks an unknown field: LTE needs only a known cell ID, GSM and UMTS need
		// both cell ID and area code, and other network types count as invalid.
		if (TelephonyUtils.isLteNetwork(networkType)) {
			return (loc.getCid() == -1);
		} else if (TelephonyUtils.isGsmNetwork(networkType)
				|| TelephonyUtils.isUmtsNetwork(networkType)) {
			return (loc.getCid() == -1) || (loc.getLac() == -1);
		} else {
			_logger.debug("unsupported network type: " + networkType);
			return true;
		}
	}

	/**
	 * On LTE networks, reads the GSM cell location from the hidden
	 * mGsmCellLoc field of a CDMA cell location.
	 * 
	 * @param cellLocation
	 *            the main cell location. May be null, in which case the
	 *            current cell location is used.
	 * 
	 * @return the hidden GSM cell location, or null if it could not be found
	 */
	protected GsmCellLocation getHiddenCellTower(CellLocation cellLocation) {
		// The hidden field is read only on LTE networks, and only when the constructor found it.
		if (_hiddenGsm != null
				&& TelephonyUtils.isLteNetwork(_telephonyManager
						.getNetworkType())) {

			if (cellLocation == null) {
				cellLocation = _telephonyManager.getCellLocation();
			}

			if (cellLocation instanceof CdmaCellLocation) {
				try {
					// Reflection failures, including a value of the wrong type, are logged and
					// fall through to null.
					return (GsmCellLocation) (_hiddenGsm.get(cellLocation));
				} catch (Throwable t) {
					_logger.debug("failed to extract gsm cell location", t);
				}
			}

			return null;
		}
		// no hidden field to look at
		return null;
	}

	protected void onServiceStateChanged(ServiceState state) {
		// Any exception is logged rather than thrown back into the telephony callback.
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("onServiceStateChanged(" + state + ")");
			}

			// Emergency-only and out-of-service states drop the remembered cells; all other states
			// are ignored.
			switch (state.getState()) {
			case ServiceState.STATE_EMERGENCY_ONLY:
			case ServiceState.STATE_OUT_OF_SERVICE:
				_logger.debug("lost cell service");
				resetLastCells();
				break;

			default:
				break;
			}
		} catch (Throwable t) {
			_logger.error("exception in onServiceStateChanged()", t);
		}
	}

	/**
	 * getClass() names the logger after the concrete subclass rather than this class.
	 */
	protected final Logger _logger = Logger.getLogger(getClass());
	private PhoneStateListener _phoneStateListener = null;
	protected final Context _context;
	private final Field _hiddenGsm;
	private boolean _cellUpdateNeeded;
	protected final TelephonyManager _telephonyManager;
}
