/*
 * Derives a coarse position from the coordinates that the serving CDMA base station reports. The
 * constructor rejects a device with no telephony service or with a non-CDMA phone type.
 * startTracking hands listener setup to the shared event thread and waits up to five seconds for
 * it. The listener then feeds cell and service-state changes into newLocation, which converts or
 * clears the cached HybridLocation that getLastLocation copies out. stopTracking unregisters and
 * clears it. The listener reference doubles as the tracking flag, and the instance lock guards it.
 */
package com.fenbetia.spi.cdma;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.locationprovider.LocationProvider;
import com.fenbetia.spi.locationprovider.LocationProviderNotAvailableException;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.utils.TelephonyUtils;
import com.fenbetia.wps.HybridLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Location provider based on the position of the serving CDMA base station.
 */

public final class CDMALocationProviderImpl extends LocationProvider {
    private final Logger _logger;

    private final Context _context;

    private final TelephonyManager _telephonyManager;

    /**
     * Null whenever not tracking; isTracking is defined by this field alone.
     */
    private PhoneStateListener _phoneStateListener;

    /**
     * Last converted position; null when the device is out of service, the coordinates are unknown
     * or invalid, or tracking is stopped.
     */
    private HybridLocation _lastLocation = null;

    public CDMALocationProviderImpl(final Environment enviroment) throws LocationProviderNotAvailableException {
        super();

        _logger = Logger.getLogger(CDMALocationProviderImpl.class);

        _context = ((AndroidEnvironment) enviroment).getContext();

        _telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);

        if (_telephonyManager == null) throw new LocationProviderNotAvailableException("phone not found");

        final int phoneType = _telephonyManager.getPhoneType();

        if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
            _logger.debug("phone type = " + phoneType);
            throw new LocationProviderNotAvailableException("phone type = " + phoneType);
        }
    }

    /**
     * The provider name is not used; the new instance runs the same telephony and phone-type
     * checks as the constructor.
     */
    @Override
    protected LocationProvider clone(final Environment env, final String provider)
    		throws LocationProviderNotAvailableException {
        return new CDMALocationProviderImpl(env);
    }

    @Override
    public void startTracking(final long period) {
        // This early check is unlocked; startTrackingAsync checks again under the lock, so two
        // racing calls still register only one listener.
        if (isTracking()) return;

        try {
            // The overridden get runs the task inline when called from the event thread, so
            // waiting cannot deadlock. A timeout, a failure inside the task, or a null Future when
            // posting fails all end in the Throwable catch below.
            AndroidExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    startTrackingAsync();
                    return null;
                }
            }).get(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
        	// blocking notify is not important
        	Thread.currentThread().interrupt();
        }
        catch (Throwable t)
        {
        	_logger.debug("", t);
        }
    }

    @Override
    public boolean powerSaving() {
        return false;
    }

    @Override
    public synchronized void stopTracking() {
        // Calling this when not tracking does nothing, so repeated stop calls are harmless.
        if (_phoneStateListener == null) return;

        TelephonyUtils.disableLocationUpdates(_context, _telephonyManager);
        _telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Clearing the listener makes isTracking false, so any callback that arrives late is
        // dropped in newLocation.
        _phoneStateListener = null;
        _lastLocation = null;
    }

    @Override
    public synchronized boolean isTracking() {
        return _phoneStateListener != null;
    }

    @Override
    public synchronized HybridLocation getLastLocation() {
        // Hands out the result of clone rather than the cached object itself.
        return _lastLocation == null ? null : _lastLocation.clone();
    }

    /**
     * Runs on the event thread; it holds the same lock as stopTracking and newLocation, so setup
     * and teardown cannot interleave.
     */
    private synchronized void startTrackingAsync() {
        if (_phoneStateListener != null) return;

        _phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(final CellLocation cellLocation) {
                try {
                    if (_logger.isDebugEnabled()) _logger.debug("onCellLocationChanged(" + cellLocation + ")");

                    // The assertion is checked only when assertions are enabled; otherwise a
                    // non-CDMA location fails at the cast, and the catch below logs it.
                    assert (cellLocation == null || cellLocation instanceof CdmaCellLocation);

                    newLocation((CdmaCellLocation) cellLocation);
                }
                catch (Throwable t) {
                    _logger.error("exception in onCellLocationChanged", t);
                }
            }

            @Override
            public void onServiceStateChanged(final ServiceState serviceState) {
                try {
                    if (_logger.isDebugEnabled()) _logger.debug("onServiceStateChanged(" + serviceState + ")");

                    // Only out-of-service and power-off clear the position; other states leave
                    // updates to the cell callback.
                    switch (serviceState.getState()) {
                        case ServiceState.STATE_OUT_OF_SERVICE:
                        case ServiceState.STATE_POWER_OFF:
                            newLocation(null);
                            break;
                    }
                }
                catch (Throwable t) {
                    _logger.error("exception in onServiceStateChanged()", t);
                }
            }
        };
        _telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SERVICE_STATE);
        TelephonyUtils.enableLocationUpdates(_context, _telephonyManager);
        TelephonyUtils.requestLocationUpdate();
    }

    private synchronized void newLocation(final CdmaCellLocation cell) {
        // Drops updates that arrive after stopTracking or before registration finished.
        if (!isTracking()) {
            _logger.debug("got new location while not tracking");
            return;
        }

        if (cell == null) {
            _lastLocation = null;
            _logger.debug("no cdma serving cell");
        }
        else if (cell.getBaseStationLatitude() == Integer.MAX_VALUE || cell.getBaseStationLongitude() == Integer.MAX_VALUE) {
            _lastLocation = null;
            _logger.debug("unknown cdma location");
        }
        else
        {
            // base station coordinates are in units of 0.25 arc-seconds
            final double c = 1. / (3600. * 4.);

            // Converts to degrees: for example, 648000 units times 1/14400 gives a latitude of
            // 45.0.
            final double lat = c * cell.getBaseStationLatitude();
            final double lon = c * cell.getBaseStationLongitude();

            // Out-of-range values are rejected, and so is a latitude or longitude of exactly zero,
            // which is treated as unset rather than as a real position.
            if (lat < -90. || 90. < lat || lon < -180. || 180. < lon || lat == 0. || lon == 0.) {
                _lastLocation = null;
                _logger.warn("invalid cdma location");
            }
            else
            {
                _lastLocation = new HybridLocation();

                // The age comes from the monotonic Timer, while the time comes from the wall
                // clock.
                _lastLocation.setAge(Timer.getInstance());
                _lastLocation.setTime(System.currentTimeMillis());
                _lastLocation.setLatitude(lat);
                _lastLocation.setLongitude(lon);
                _lastLocation.setNCell(1);

                if (_logger.isDebugEnabled()) _logger.debug("cdma location: " + _lastLocation);
            }
        }
    }
}
