/*
 * Turns Android LTE cell-info callbacks into sets of scanned towers, and keeps the last processed
 * scan plus a cache of earlier cells until a caller collects them. A PhoneStateListener forwards
 * cell-info and service-state events. onCellInfoChanged converts the LTE entries, drops any whose
 * tower and API timestamp match the previous callback, and queues a deferred event on a
 * CellEventQueue as either a main-cell or a signal-strength change. When the queue runs that
 * event, onCellInfoChangedAux moves the old _lastCells into _previousCells if the main cell
 * changed, then replaces _lastCells. getScannedCellTowers(List) hands out cached and last cells
 * and empties only the cache.
 */
package com.fenbetia.spi.cell;

import android.annotation.SuppressLint;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.Tunables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Android cell adapter
 */

public class JBMR1CellAdapter extends AndroidCellAdapter {



    public JBMR1CellAdapter(final Environment environment)
    {
        super(environment);
    }

    /**
     * The pair's second value is the event mask to register, so the listener only receives
     * cell-info and service-state callbacks.
     */
    @Override
    protected Pair<PhoneStateListener,Integer> getListener() {
        final PhoneStateListener listener = new PhoneStateListener() {

            /*
             * The first update is swallowed if it arrives sooner than the initial update
             * latency after the listener was created.
             */
            boolean _firstCellReceived;

            @Override
            public void onCellInfoChanged(final List<CellInfo> cellInfo) {
                // The flag is set on the first callback whether or not it is dropped, so at most
                // the very first callback can be swallowed.
                if (!_firstCellReceived) {
                    _firstCellReceived = true;
                    // _start is taken when the listener is built, so this measures time since
                    // getListener ran, not since registration completed.
                    if (_start.getElapsed() < Tunables.getAndroidCellApiInitialUpdateLatency()) {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("skipped first onCellInfoChanged(" + cellInfo + ")");
                        }
                        return;
                    }
                }
                JBMR1CellAdapter.this.onCellInfoChanged(cellInfo);
            }

            @Override
            public void onServiceStateChanged(final ServiceState state)
            {
                JBMR1CellAdapter.this.onServiceStateChanged(state);
            }

            final Timer _start = Timer.getInstance();
        };

        return Pair.create(listener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SERVICE_STATE);

    }

    @Override
    public synchronized void close()
    {
        // The base class is closed first; the clearing below then makes a later reopen start with
        // no queued events, no network type and no cells from before the close.
        super.close();

        // drop queued events and cached cells
        _queue.clear();
        // Reset so the next service-state change on a CDMA phone counts as a network-type change.
        _lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (_lastCells != null) {
            _lastCells.clear();
        }
        _previousCells.clear();
    }

    private synchronized void onCellInfoChanged(List<CellInfo> cellInfoList)
    {
        try {
            if (_logger.isDebugEnabled()) _logger.debug("onCellInfoChanged( " + cellInfoList + " )");

            // Late callbacks after close are ignored; without this check they would repopulate the
            // cleared state.
            if (!isOpen()) {
                _logger.debug("got event while closed");
                return;
            }

            if (cellInfoList == null) {
                // The listener may deliver null, so query the cell info directly instead.
                if (_logger.isDebugEnabled()) {
                    _logger.debug("cell info list is null, invoking getAllCellInfo");
                }
                // getAllCellInfo can itself return null, in which case both sets stay empty and
                // the update goes ahead with no cells.
                cellInfoList = _telephonyManager.getAllCellInfo();
            }

            // The TreeSet keeps only one of any cells that CELL_COMPARATOR orders as equal.
            final Set<ScannedCellTower> newCells = new TreeSet<ScannedCellTower>(
                    HasCellTower.CELL_COMPARATOR);

            // store the actual android cells from the API for later dynamic
            // caching
            final Set<AndroidCellInfo> apiCells = new HashSet<AndroidCellInfo>(
                    cellInfoList != null ? cellInfoList.size() : 0);

            // Counts cells skipped because they match the previous callback's entries in
            // _lastApiAndroidCells.
            int numCachedCellsFiltered = 0;
            if (cellInfoList != null) {
                numCachedCellsFiltered = getScannedCellTowers(cellInfoList, newCells, apiCells);
                // The hidden-cell fallback is only tried when nothing was skipped as cached; it
                // returns 1 only when its single cell is itself cached, otherwise 0.
                if (numCachedCellsFiltered <= 0)
                {
                    numCachedCellsFiltered = getHiddenCellInfo(cellInfoList, newCells, apiCells);
                }
            }

            if (newCells.isEmpty() && numCachedCellsFiltered > 0) {
                // Every cell was filtered out because of cached CellInfo,
                // so skip this update.
                _logger.debug("skipping update because all cell info is cached");
                return;
            }

            // Must be computed before the fields below are overwritten, because it compares
            // against the previous callback's result.
            final boolean mainCellChanged = mainCellChanged(newCells, _lastApiScannedCells);

            // These two fields become the baseline for the next callback's cache filter and change
            // test; newCells is the same instance later stored in _lastCells.
            _lastApiAndroidCells = apiCells;

            _lastApiScannedCells = newCells;

            Runnable event = new Runnable() {
                public void run()
                {
                    JBMR1CellAdapter.this.onCellInfoChangedAux(newCells, mainCellChanged);
                }
            };

            // A main-cell change and a plain signal update go to different queue methods, so the
            // queue can treat the two kinds of event differently.
            if (mainCellChanged) {
                _queue.addMainCellEvent(event);
            } else {
                _queue.addSignalStrengthEvent(event);
            }

        } catch (Throwable t) {
            // Exceptions are logged and swallowed so they never reach the telephony callback
            // thread.
            _logger.error("exception in onCellInfoChanged", t);
        }
    }

    /**
     * True when the new set is empty, or when both sets hold at most one cell and differ. Example:
     * last {A}, new {B} gives true; last {A}, new {A, B} gives false because a cell was only
     * added; new {} always gives true.
     */
    private boolean mainCellChanged(Set<ScannedCellTower> newCells,
            Set<ScannedCellTower> lastCells) {

        return newCells.isEmpty() || (newCells.size() <= 1 && lastCells.size() <= 1
                && !lastCells.equals(newCells));

    }

    private synchronized void onCellInfoChangedAux(final Set<ScannedCellTower> newCells,
            final boolean cellsChanged) {
        try {
            // Checked again because the event runs later, possibly after close.
            if (!isOpen()) {
                _logger.debug("called while closed");
                return;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("onCellInfoChangedAux(" + newCells + ", " + cellsChanged + ")");
            }

            /*
             * On a CDMA phone, cell info is only processed while the network type is LTE;
             * otherwise the last cells are reset.
             */

            _lastNetworkType = _telephonyManager.getNetworkType();

            if (isCdmaPhone() && _lastNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
                if(_logger.isDebugEnabled()){
                    _logger.debug("network type is not LTE, not processing cell info for network type " + _lastNetworkType);
                }
                // resetLastCells moves the current last cells into the cache before clearing them,
                // so they can still be reported.
                resetLastCells();
                return;
            }
            // Compared with _lastCells, the last processed set, not the last API set. Only a
            // main-cell change moves the old cells into the cache; a signal-only update replaces
            // them without caching.
            if (mainCellChanged(newCells, _lastCells)) {
                addLastCellsToCache();
            }
            _lastCells = newCells;

            onCellUpdate(true);
        } catch (Throwable t) {
            _logger.error("exception in onCellInfoChangedAux", t);
        }
    }

    /*
     * Falls back to the hidden cell location when the only LTE cell reported has no valid
     * cell id but a valid signal strength.
     */
    private int getHiddenCellInfo(List<CellInfo> cellInfoList, Set<ScannedCellTower> newCells,
            final Set<AndroidCellInfo> apiCells)
    {
        // Applies only when conversion produced no cell and the API reported exactly one entry,
        // which is LTE.
        if (newCells.isEmpty() && cellInfoList.size() == 1
                && cellInfoList.get(0) instanceof CellInfoLte) {

            CellInfoLte lteCell = (CellInfoLte) cellInfoList.get(0);
            CellIdentityLte id = lteCell.getCellIdentity();
            // Integer.MAX_VALUE is Android's value for an unavailable cell id; any other id means
            // the normal path already had its chance, so the fallback is not used.
            if (id.getCi() != Integer.MAX_VALUE) {
                if (_logger.isDebugEnabled())
                    _logger.debug("lte main cell id is valid not using hidden cell id");
                return 0;
            }

            if (lteCell.getCellSignalStrength().getDbm() == Integer.MAX_VALUE) {
                if (_logger.isDebugEnabled())
                    _logger.debug("lte main cell signal strength is invalid: "
                            + lteCell.getCellSignalStrength());
                return 0;
            }

            GsmCellLocation main = getHiddenCellTower(null);
            // Each early return gives 0, meaning nothing was cached, so the caller goes on with an
            // empty set, which counts as a main-cell change.
            if (main == null || isInvalidLocation(main, _lastNetworkType)) {
                return 0;
            }

            Pair<Integer, Integer> mccMnc = getMccMnc();
            if (mccMnc == null) {
                return 0;
            }

            CellTower newCellTower = getCellTower(mccMnc.first, mccMnc.second, main,
                    _lastNetworkType);

            CellSignalStrengthLte lte = lteCell.getCellSignalStrength();

            if (newCellTower != null) {
                final AndroidCellInfo cellInfo = new AndroidCellInfo(newCellTower, lteCell);
                // Returning 1 makes the caller skip the whole update, just as when regular cells
                // are all cached.
                if (_lastApiAndroidCells.contains(cellInfo)) {
                    _logger.debug("skipping cached cell: " + lteCell);
                    return 1;
                } else {
                    // Timing advance is 0 and the RSSI is the LTE dBm clamped by fixToValidLteDbm.
                    newCells.add(new ScannedCellTower(newCellTower, 0, getRssi(lte), System
                            .currentTimeMillis(), Timer.getInstance()));
                    apiCells.add(cellInfo);
                }
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    private boolean isCdmaPhone()
    {
        return _telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /*
     * Updates newCells with new cells and apiCells with corresponding CellInfo objects
     */
    @SuppressLint("NewApi")
    private int getScannedCellTowers(List<CellInfo> cellInfoList, Set<ScannedCellTower> newCells,
            final Set<AndroidCellInfo> apiCells)
    {

        // One timestamp and timer are shared by every cell converted from this callback.
        final Timer now = Timer.getInstance();
        final long timestamp = System.currentTimeMillis();

        int numCachedCells = 0;

        // for each cell returned by the API
        for (final CellInfo cell : cellInfoList) {
            ScannedCellTower scannedCell = null;

            // convert the cell to one of our types
            if (cell instanceof CellInfoLte) {
                CellInfoLte lteInfo = (CellInfoLte) cell;
                scannedCell = toScannedCellTower(lteInfo.getCellIdentity(),
                        lteInfo.getCellSignalStrength(), timestamp, now);
            }
            if (scannedCell != null) {
                final AndroidCellInfo cellInfo = new AndroidCellInfo(scannedCell.getCell(), cell);
                // if we already knew about this cell, we don't need it again
                if (_lastApiAndroidCells.contains(cellInfo)) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("skipping cached cell: " + cell);
                    ++numCachedCells;
                } else {
                    newCells.add(scannedCell);
                    apiCells.add(cellInfo);
                }
            } else {
                if (_logger.isDebugEnabled())
                    _logger.debug("invalid CellInfo: " + cell);
            }
        }

        return numCachedCells;
    }

    @SuppressLint("NewApi")
    private ScannedCellTower toScannedCellTower(CellIdentityLte identity,
            CellSignalStrength ss, final long timestamp,
            final Timer now)
    {
        // A cell id of 0 is rejected here; an unavailable id (Integer.MAX_VALUE) is rejected
        // inside LTETower.getInstance because it does not fit in 28 bits.
        if (identity.getCi() == 0) {
            return null;
        } else {
            final LTETower tower =
                    LTETower.getInstance(identity.getMcc(), identity.getMnc(), identity.getCi(),
                    identity.getTac());

            if (tower == null) {
                return null;
            }

            assert ss != null;
            final int dbm = fixToValidLteDbm(ss.getDbm());

            return new ScannedCellTower(tower, 0, dbm, timestamp, now);
        }
    }

    private int getRssi(CellSignalStrength ss)
    {
        return fixToValidLteDbm(ss.getDbm());
    }

    private static int fixToValidLteDbm(final int ss)
    {
        // Integer.MAX_VALUE, Android's unavailable value, becomes MIN_LTE_SS (-140); other
        // readings go through StatisticMath.fixToRangeLower with bounds MIN_LTE_SS and MAX_LTE_SS.
        return ss == Integer.MAX_VALUE
                ? MIN_LTE_SS : StatisticMath.fixToRangeLower(ss,
                MIN_LTE_SS, MAX_LTE_SS);
    }

    @Override
    public synchronized void getScannedCellTowers(List<ScannedCellTower> scannedCells)
    {
        // Cached cells come first, then the last scan. Only the cache is cleared, so the last
        // cells are returned again on every call until a new scan replaces them.
        scannedCells.addAll(_previousCells);
        if (_lastCells != null) {
            scannedCells.addAll(_lastCells);
        }

        _previousCells.clear();
    }

    @Override
    public String description()
    {
        return "androidNative:JBMR1CellAdapter";
    }

    @Override
    protected synchronized void resetLastCells()
    {
        _logger.debug("clearing last cells");
        addLastCellsToCache();
        if (_lastCells != null) {
            _lastCells.clear();
        }
    }

    /**
     * filterByCell is applied to _previousCells for each last cell before the last cells are
     * appended, so the cache is filtered against the incoming cells first.
     */
    private void addLastCellsToCache()
    {
        if (_lastCells != null) {
            for (ScannedCellTower cell : _lastCells) {
                filterByCell(cell, _previousCells);
            }
            _previousCells.addAll(_lastCells);
            if (_logger.isDebugEnabled())
                _logger.debug("cached previous cells, cache is now: " + _previousCells);
        } else {
            _logger.debug("no previous cells to cache");
        }
    }

    @Override
    protected synchronized void onServiceStateChanged(ServiceState state)
    {
        try {
            // The base class handles the state first; a failure anywhere here is logged and
            // swallowed.
            super.onServiceStateChanged(state);

            /*
             * On a CDMA phone, invalidate the last cells when the network type changes,
             * since a cached cell id may otherwise be taken for a real one.
             */
            final int newNetworkType = _telephonyManager.getNetworkType();
            _logger.debug("network type changed from " + _lastNetworkType + " to " + newNetworkType);
            // Only CDMA phones drop their last cells on a network-type change; other phone types
            // just record the new type.
            if (isCdmaPhone()
                    && newNetworkType != _lastNetworkType) {

                resetLastCells();
            }
            // Stored in both branches so the next change is measured from this type.
            _lastNetworkType = newNetworkType;
        }
        catch (Throwable t) {
            _logger.error("exception in onServiceStateChanged()", t);
        }
    }

    @Override
    protected CellAdapter clone(final Environment environment) throws CellNotAvailableException {
        // Builds a fresh adapter for the given environment; no cells, queue or network type are
        // carried over.
        return new JBMR1CellAdapter(environment);
    }

    // A tuple of a CellTower (from our own type system) and the
    // corresponding CellInfo (from the Android API)
    private class AndroidCellInfo extends Pair<CellTower, CellInfo>
    {

        public AndroidCellInfo(final CellTower first, final CellInfo second)
        {
            super(first, second);
        }

        /**
         * Equal when the towers are equal and the CellInfo timestamps match; the RSSI is ignored.
         * A non-AndroidCellInfo argument fails the cast and gives false.
         */
        @Override
        public boolean equals(final Object o)
        {
            try {
                final AndroidCellInfo other = (AndroidCellInfo) o;
                return first.equals(other.first)
                        && second.getTimeStamp() == other.second.getTimeStamp();
            } catch (final ClassCastException e) {
                return false;
            }
        }
    }

    private static final int MIN_LTE_SS = -140;

    /**
     * The upper bound is never below -44. Example: a tunable of -50 gives -44, and a tunable of
     * -30 gives -30.
     */
    private static final int MAX_LTE_SS = Math.max(-44, Tunables.getMaxCellRssi());

    private final CellEventQueue _queue = new CellEventQueue();

    private int _lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    /**
     * Both start empty, so the first callback finds nothing cached and compares against no cells.
     */
    private Set<AndroidCellInfo> _lastApiAndroidCells = Collections.emptySet();

    private Set<ScannedCellTower> _lastApiScannedCells = Collections.emptySet();

    // _lastCells is used to chart the movement of cells in and out of the
    // signal range, and contains the cells seen in the last scan
    private Set<ScannedCellTower> _lastCells = Collections.emptySet();

    // cells from earlier scans that are kept until they are reported
    private final Collection<ScannedCellTower> _previousCells =
            new ArrayList<ScannedCellTower>(10);
}
