/*
 * Tracks the serving GSM-style cell, its signal strength and its neighbours from Android telephony
 * callbacks, and reports them as scanned cell towers. The listener built in getListener hands each
 * callback to a synchronized method, which queues a runnable on _queue. Those runnables run later,
 * recheck isOpen and read the TelephonyManager. They decide whether the serving cell changed and
 * rewrite the shared _last* fields. Before a serving cell is replaced or lost, addLastCellsToCache
 * copies it and its neighbours into _previousScannedCells. getScannedCellTowers returns the
 * current cells followed by that cache, then empties the cache.
 */
package com.fenbetia.spi.cell;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.utils.ReflectionUtils;
import com.fenbetia.spi.utils.TelephonyUtils;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.Tunables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EclairMR1CellAdapter extends AndroidCellAdapter
{
    public EclairMR1CellAdapter(Environment environment)
    {
        super(environment);

        // Fall back to getLteDbm when getLteRsrp is not available
        _getLteRsrp = new ReflectionUtils.MethodWrapper<Integer>(_logger,
                                                                 SignalStrength.class,
                                                                 "getLteRsrp");

        // foundMethod reports whether reflection located the method, so the wrapper is replaced
        // only when getLteRsrp is missing; getRssi checks each invoke result before using it.
        if (!_getLteRsrp.foundMethod())
        {
            _getLteRsrp = new ReflectionUtils.MethodWrapper<Integer>(_logger,
                                                                     SignalStrength.class,
                                                                     "getLteDbm");
        }
    }

    @Override
    protected CellAdapter clone(Environment environment)
    {
        // The new adapter starts with empty last-cell state and an empty cache; nothing is carried
        // over from this instance.
        return new EclairMR1CellAdapter(environment);
    }

    @Override
    protected Pair<PhoneStateListener, Integer> getListener()
    {
        // Every call creates a new listener with its own start timer and first-event flags, so
        // each registration can skip at most one early event of each kind.
        PhoneStateListener listener = new PhoneStateListener()
        {
            @Override
            public void onSignalStrengthsChanged(final SignalStrength ss)
            {
                // Skip the first signal strength update if it arrives right after registering
                if (!_firstSignalStrengthReceived) {
                    // The flag is set before the latency test, so only the very first event can be
                    // dropped; later ones pass even inside the latency window.
                    _firstSignalStrengthReceived = true;
                    // _start was captured when this listener was constructed, so the elapsed time
                    // is measured from getListener rather than from the first callback.
                    if (_start.getElapsed() < Tunables.getAndroidCellApiInitialUpdateLatency()) {
                        _logger.debug("skipped first onSignalStrengthsChanged(" + ss + ")");
                        return;
                    }
                }
                EclairMR1CellAdapter.this.onSignalStrengthsChanged(ss);
            }

            @Override
            public void onCellLocationChanged(final CellLocation location)
            {
                // Skip the first cell location update if it arrives right after registering
                if (!_firstCellReceived) {
                    _firstCellReceived = true;
                    if (_start.getElapsed() < Tunables.getAndroidCellApiInitialUpdateLatency()) {
                        _logger.debug("skipped first onCellLocationChanged(" + location + ")");
                        return;
                    }
                }
                EclairMR1CellAdapter.this.onCellLocationChanged(location);
            }

            // Service state changes get no first-event filter and go straight to the adapter.
            public void onServiceStateChanged(ServiceState state)
            {
                EclairMR1CellAdapter.this.onServiceStateChanged(state);
            }

            private final Timer _start = Timer.getInstance();
            private boolean _firstCellReceived;
            private boolean _firstSignalStrengthReceived;
        };

        // These flags must cover the three overridden callbacks; the caller receives them in the
        // pair alongside the listener.
        int flags = PhoneStateListener.LISTEN_CELL_LOCATION
                  | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                  | PhoneStateListener.LISTEN_SERVICE_STATE;

        return Pair.create(listener, flags);
    }

    @Override
    public synchronized void close()
    {
        // The queue and cache are cleared before resetLastCells, which can move the current cell
        // back into the cache through addLastCellsToCache.
        super.close();
        _queue.clear();
        _previousScannedCells.clear();
        resetLastCells();
    }

    @Override
    public String description()
    {
        return "androidNative:EclairMR1CellAdapter";
    }

    @Override
    public synchronized void getScannedCellTowers(List<ScannedCellTower> scannedCells)
    {
        // Current cells come first, then cached ones; clearing afterwards means a cached lost cell
        // is returned by one call only.
        getCurrentScannedCellTowers(scannedCells);
        scannedCells.addAll(_previousScannedCells);
        // clear the cache
        _previousScannedCells.clear();
    }

    private synchronized void getCurrentScannedCellTowers(List<ScannedCellTower> scannedCells)
    {
        // The main cell is reported only once tower, RSSI and timer are all set; if any is
        // missing, its neighbours are not reported either.
        if (_lastCellTower == null || _lastRssi == null || _lastTimer == null) return;

        ScannedCellTower mainCell = new ScannedCellTower(_lastCellTower, 0, _lastRssi,
                                                         _lastTimestamp, _lastTimer);
        scannedCells.add(mainCell);

        if (_lastNeighborCells != null) scannedCells.addAll(_lastNeighborCells);
    }

    private synchronized void addLastCellsToCache()
    {
        // The same completeness test as getCurrentScannedCellTowers, so a cell that could not be
        // reported is not cached either.
        if (_lastCellTower == null || _lastRssi == null || _lastTimer == null)
        {
            _logger.debug("no previous scanned cells to cache");
            return;
        }

        ScannedCellTower mainCell = new ScannedCellTower(_lastCellTower, 0, _lastRssi,
                                                         _lastTimestamp, _lastTimer);

        // Each cell is run through filterByCell against the cache before being appended;
        // neighbours get the same treatment below.
        filterByCell(mainCell, _previousScannedCells);
        _previousScannedCells.add(mainCell);

        if (_lastNeighborCells != null)
        {
            for (ScannedCellTower neighbourCell : _lastNeighborCells)
            {
                filterByCell(neighbourCell, _previousScannedCells);
            }
            _previousScannedCells.addAll(_lastNeighborCells);
            // Nulling the neighbours stops a later call from caching them again while
            // _lastCellTower still holds the same main cell.
            _lastNeighborCells = null;
        }

        if (_logger.isDebugEnabled())
        {
            _logger.debug("cached previous cells, cache is now: " + _previousScannedCells);
        }
    }

    @Override
    protected synchronized void resetLastCells()
    {
        // Caching must run before the fields are cleared, because addLastCellsToCache reads them.
        _logger.debug("lost serving cell");
        addLastCellsToCache();
        clearLastCellLocation();

        _lastRssi = null;
        _lastTimestamp = -1;
        _lastTimer = null;
        _lastNeighborCells = null;
    }

    private void saveCellLocation(CellTower newCellTower, GsmCellLocation cellLocation,
            int networkType)
    {
        // This is checked only when assertions are enabled; otherwise null arguments are stored as
        // they are.
        assert cellLocation != null && newCellTower != null;

        _lastCellTower = newCellTower;
        _lastCellLocation = cellLocation;
        _lastNetworkType = networkType;
        _logger.debug("new main cell: " + _lastCellTower);
    }

    private void clearLastCellLocation()
    {
        _lastCellTower = null;
        _lastCellLocation = null;
        _lastNetworkType = 0;
    }

    private int getRssi(SignalStrength ss, int networkType)
    {
        // getGsmSignalStrength gives an ASU value, with 99 meaning unknown, which is why 99
        // triggers the LTE path below.
        int rssi = ss.getGsmSignalStrength();

        // If the network is an LTE network, handle things in a special way
        if ( TelephonyUtils.isLteNetwork(networkType) && rssi == 99 )
        {
            // 99 is the "unknown" GSM rssi; try to read the LTE value (in dBm) instead,
            // and use it if there is one.
            Pair<Boolean, Integer> result = _getLteRsrp.invoke(ss);
            // result.first tells whether the reflective call succeeded; the LTE value is returned
            // without asuToDbm.
            if (result.first)
            {
                return result.second;
            }

            // If we couldn't read an LTE RSRP, then fall back to just reporting
            // the "unknown" value
        }

        // Non-LTE networks, and LTE when the reflective read fails, both go through asuToDbm,
        // including the 99 case.
        return ScannedCellTower.asuToDbm(rssi);
    }

    private synchronized void onSignalStrengthsChanged(final SignalStrength ss)
    {
        // Runs on the telephony callback thread and only queues work; the catch of Throwable keeps
        // exceptions from escaping into the callback.
        if (_logger.isDebugEnabled()) _logger.debug("onSignalStrengthsChanged(" + ss + ")");
        try
        {
            if (!isOpen())
            {
                _logger.debug("got event while closed");
                return;
            }
            // Handling is deferred to _queue, and handleSignalStrengthChanged tests isOpen again
            // because close can run between queuing and running.
            _queue.addSignalStrengthEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    EclairMR1CellAdapter.this.handleSignalStrengthChanged(ss);
                }
            });
        }
        catch (final Throwable t)
        {
            _logger.error("exception in onSignalStrengthsChanged", t);
        }
    }

    private synchronized void handleSignalStrengthChanged(final SignalStrength signalStrength)
    {
        try
        {
            if (_logger.isDebugEnabled()) _logger.debug("handleSignalStrengthChanged");

            if (!isOpen())
            {
                _logger.debug("called while closed");
                return;
            }

            // Query the current cell location directly from the telephony manager.
            CellLocation cellLocation = _telephonyManager.getCellLocation();

            // A signal event carries no location, so the current location is read from the
            // TelephonyManager instead.
            GsmCellLocation gsmLocation;
            try
            {
                // A null location casts to null and is handled below. A non-GSM subclass throws,
                // and getHiddenCellTower then tries to get a GSM location out of it; a null result
                // drops the event.
                gsmLocation = (GsmCellLocation) cellLocation;
            }
            catch (ClassCastException e)
            {
                gsmLocation = getHiddenCellTower(cellLocation);
                if (null == gsmLocation)
                {
                    _logger.info("got unknown CellLocation subclass");
                    return;
                }
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("found GSM on CDMA");
                }
            }

            int networkType = _telephonyManager.getNetworkType();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("network type: " + networkType + ", last network type: "
                        + _lastNetworkType);
            }

            // The old cells are cached only when a complete previous record exists and the
            // location is gone, differs by equals, or the network type changed. For example, the
            // same location seen on EDGE and then on UMTS is cached and replaced.
            if (_lastCellTower != null && _lastCellLocation != null && _lastRssi != null
                    && _lastTimer != null)
            {
                if (gsmLocation == null || networkType != _lastNetworkType
                        || !_lastCellLocation.equals(gsmLocation))
                {
                    addLastCellsToCache();
                }
            }

            if (gsmLocation == null || isInvalidLocation(gsmLocation, networkType))
            {
                // there's no serving cell information anymore, so bail since there's
                // nothing to update.
                resetLastCells();
                return;
            }

            // When this is true, the old cells were already cached above, so saveCellLocation does
            // not cache them a second time.
            if (mainCellChanged(gsmLocation, networkType))
            {
                // the main cell has actually changed, so go ahead and update it.
                saveCellLocation(gsmLocation, networkType);
            }

            // in either case, update the RSSI, which may or may not have changed.
            updateRssiAndTime(signalStrength, networkType);
            // Passes true because the RSSI was just rewritten; the location handler passes false
            // only when it refreshed the time alone.
            onCellUpdate(true);
        }
        catch (final Throwable t)
        {
            _logger.error("exception in handleSignalStrengthChanged", t);
        }
    }

    private boolean mainCellChanged(GsmCellLocation gsmLocation, int networkType)
    {
        // A missing previous tower or location counts as a change, so the first valid location
        // always saves a new cell.
        return _lastCellTower == null || _lastCellLocation == null
                || !_lastCellLocation.equals(gsmLocation) || networkType != _lastNetworkType;
    }

    private void saveCellLocation(GsmCellLocation gsmLocation, int networkType)
    {
        // If MCC/MNC or the tower cannot be built, resetLastCells caches and clears the old state,
        // so no partly updated cell remains.
        Pair<Integer, Integer> mccMnc = getMccMnc();
        if (mccMnc == null)
        //Logged in getMccMnc
        {
            resetLastCells();
            return;
        }
        CellTower newCellTower = getCellTower(mccMnc.first, mccMnc.second, gsmLocation, networkType);
        if (newCellTower == null)
        //Logged in getCellTower
        {
            resetLastCells();
            return;
        }
        saveCellLocation(newCellTower, gsmLocation, networkType);
        // Neighbours are refreshed only when a new main cell is saved, and they take its MCC/MNC
        // because NeighboringCellInfo carries none.
        _lastNeighborCells = getNeighborCells(mccMnc.first, mccMnc.second);
    }

    private void updateRssiAndTime(SignalStrength ss, int networkType)
    {
        updateRssiAndTime(getRssi(ss, networkType));
    }

    private void updateRssiAndTime(int rssi)
    {
        // A non-null _lastRssi is one of the conditions for the main cell to be reported or
        // cached.
        _lastRssi = rssi;
        updateTime();
    }

    private void updateTime()
    {
        // The wall-clock timestamp and the Timer are taken together, so both describe the same
        // moment for the cell record.
        _lastTimestamp = System.currentTimeMillis();
        _lastTimer = Timer.getInstance();
    }

    /**
     * Mirrors onSignalStrengthsChanged, but the work goes through addMainCellEvent.
     */
    private synchronized void onCellLocationChanged(final CellLocation location)
    {
        try
        {
            if (_logger.isDebugEnabled()) _logger.debug("onCellLocationChanged(" + location + ")");
            if (!isOpen())
            {
                _logger.debug("got event while closed");
                return;
            }
            _queue.addMainCellEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    EclairMR1CellAdapter.this.handleCellLocationChanged(location);
                }
            });
        }
        catch (final Throwable t)
        {
            _logger.error("exception in onCellLocationChanged", t);
        }
    }

    private synchronized void handleCellLocationChanged(CellLocation location)
    {
        try
        {
            if (_logger.isDebugEnabled())
                _logger.debug("handleCellLocationChanged(" + location + ")");
            if (!isOpen())
            {
                _logger.debug("called while closed");
                return;
            }

            GsmCellLocation gsmLocation;
            try
            {
                // Same cast and hidden-GSM fallback as in handleSignalStrengthChanged, applied
                // here to the location passed by the callback.
                gsmLocation = (GsmCellLocation) location;
            }
            catch (ClassCastException e)
            {
                gsmLocation = getHiddenCellTower(location);
                if (null == gsmLocation)
                {
                    _logger.info("got unknown CellLocation subclass");
                    return;
                }
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("found GSM on CDMA");
                }
            }

            int networkType = _telephonyManager.getNetworkType();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("network type: " + networkType + ", last network type: "
                        + _lastNetworkType);
            }

            if (gsmLocation == null || isInvalidLocation(gsmLocation, networkType))
            {
                resetLastCells();
                return; // Nothing else to update
            }

            // just use minimum RSSI until a real signal strength update arrives.
            if (mainCellChanged(gsmLocation, networkType))
            {
                // Caching must come before saveCellLocation, because saving overwrites the fields
                // that addLastCellsToCache reads.
                _logger.debug("main cell changed");
                addLastCellsToCache();
                saveCellLocation(gsmLocation, networkType);
                // Tunables.getMinCellRssi stands in until the next signal strength event, which
                // calls updateRssiAndTime with a real reading.
                updateRssiAndTime(Tunables.getMinCellRssi());
                onCellUpdate(true);
            }
            else
            {
                // Keep the previous RSSI, only refresh the time
                updateTime();
                // The cell is unchanged, so _lastRssi keeps its last value and only the timestamps
                // move.
                onCellUpdate(false);
            }
        }
        catch (final Throwable t)
        {
            _logger.error("exception in handleCellLocationChanged", t);
        }
    }

    private List<ScannedCellTower> getNeighborCells(final int mcc, final int mnc)
    {
        List<NeighboringCellInfo> infoList = _telephonyManager.getNeighboringCellInfo();
        // Returns an empty immutable list, which is stored in _lastNeighborCells; the code here
        // only reads it or copies from it.
        if (infoList == null || infoList.isEmpty())
        {
            _logger.debug("no neighbor cells");
            return Collections.emptyList();
        }

        // One timestamp and Timer are shared by every neighbour from the same scan.
        final long timestamp = System.currentTimeMillis();
        final Timer now = Timer.getInstance();

        final boolean debug = _logger.isDebugEnabled();
        if (debug) _logger.debug("found " + infoList.size() + " neighbor cells");

        List<ScannedCellTower> scannedCells = new ArrayList<ScannedCellTower>(infoList.size());
        for (NeighboringCellInfo nci : infoList)
        {
            int asu = nci.getRssi();
            // Neighbours with no known RSSI are skipped before their network type is examined.
            if (asu == NeighboringCellInfo.UNKNOWN_RSSI)
            {
                if (debug) _logger.debug("ignoring neighbor because of unknown RSSI " + nci);
                continue;
            }

            int networkType = nci.getNetworkType();
            // Only GPRS and EDGE neighbours go on to become towers; the UMTS family and every
            // other type are skipped.
            if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
                || networkType == TelephonyManager.NETWORK_TYPE_EDGE)
            {
                if (debug) _logger.debug("parsing GPRS neighbor: " + nci);
            }
            else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                     || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                     || networkType == TelephonyManager.NETWORK_TYPE_HSPA
                     || networkType == TelephonyManager.NETWORK_TYPE_HSUPA)
            {
                // neighbor WCDMA cells are logged but not used
                if (debug)
                {
                    _logger.debug("parsing UMTS neighbor: " + nci + "," + nci.getPsc() + ","
                            + nci.getRssi());
                }
                continue;
            }
            else
            {
                _logger.warn("unknown network type: " + networkType);
                continue;
            }

            int lac = nci.getLac();
            int cid = nci.getCid();
            // A neighbour is skipped when either its CID or its LAC equals
            // NeighboringCellInfo.UNKNOWN_CID.
            if (cid == NeighboringCellInfo.UNKNOWN_CID || lac == NeighboringCellInfo.UNKNOWN_CID)
            {
                _logger.debug("ignoring neighbor because of unknown CID or LAC");
                continue;
            }

            // getInstance returns null for an invalid PLMN, LAC or CI, for example LAC 0 or CI
            // 0x10000, and such a neighbour is dropped.
            GSMTower gsmCell = GSMTower.getInstance(mcc, mnc, cid, lac);
            if (null == gsmCell)
            {
                continue;
            }
            ScannedCellTower cell = new ScannedCellTower(
                    gsmCell,
                    0,
                    ScannedCellTower.asuToDbm(asu),
                    timestamp,
                    now);

            if (debug) _logger.debug("parsed cell: " + cell);

            scannedCells.add(cell);
        }

        return scannedCells;
    }

    /**
     * Queues the deferred handlers; the two event kinds enter through addSignalStrengthEvent and
     * addMainCellEvent.
     */
    private final CellEventQueue _queue = new CellEventQueue();

    /**
     * Holds the cells lost since the last getScannedCellTowers call; 10 is only the initial
     * capacity.
     */
    private final List<ScannedCellTower> _previousScannedCells = new ArrayList<ScannedCellTower>(
            10);

    /**
     * Compared with equals in mainCellChanged; it is set and cleared together with _lastCellTower
     * and _lastNetworkType.
     */
    private GsmCellLocation _lastCellLocation;

    /**
     * 0 is the TelephonyManager code for an unknown network type and is the value used while no
     * cell is saved.
     */
    private int _lastNetworkType = 0;

    private CellTower _lastCellTower;

    /**
     * -1 while there is no reading; it is set together with _lastTimer.
     */
    private long _lastTimestamp = -1;

    private Timer _lastTimer;

    /**
     * Boxed so that null can mean no reading yet.
     */
    private Integer _lastRssi;

    /**
     * Null, or the neighbours found when the current main cell was saved.
     */
    private List<ScannedCellTower> _lastNeighborCells;

    /**
     * A MethodWrapper for
     * {@code android.telephony.SignalStrength#getLteRsrp()}, or
     * {@code getLteDbm()} when the former is not available.
     */
    private ReflectionUtils.MethodWrapper<Integer> _getLteRsrp;
}
