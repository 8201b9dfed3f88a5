/*
 * Tracks the serving GSM, UMTS or LTE cell that Android's TelephonyManager reports, and queues
 * cell readings for a caller to collect. startScan schedules a ScanTask on Scheduler and waits for
 * it, while startListening registers a PhoneStateForwarder for signal strength, cell location and
 * service state events. The event handlers update shared state (current cell, its location and
 * network type, signal level, timestamps and neighbor list) under this object's monitor. When the
 * serving cell changes, they flush the previous complete reading into pendingCells. drainCells
 * hands the current reading plus everything pending to the caller, and stopListening unregisters
 * and resets.
 */
package com.fenbetia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.wps.CellConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

final class TelephonyCellScanner extends CellScanner
{
    /**
     * String table built once at class load; entries are picked by index for log messages, the
     * telephony service name, a permission name and reflected method names.
     */
    private static final String[] encodedStrings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    private final Log log;

    private final Context context;

    /**
     * Null when the system service was unavailable; startScan refuses to scan in that case, so the
     * other methods assume it is set.
     */
    private final TelephonyManager telephony;

    /**
     * Complete readings moved out of the current-cell state by flushCells, waiting for drainCells;
     * at most one entry per cell key, guarded by this object's monitor.
     */
    private final ArrayList<Cell2> pendingCells;

    /**
     * Non-null exactly while registered with TelephonyManager; the event handlers ignore late
     * events once it is cleared.
     */
    private PhoneStateListener phoneListener = null;

    // last received location
    private GsmCellLocation lastLocation = null;

    /**
     * Together with lastLocation, this is what isCellChanged compares against to decide whether a
     * new event describes a different cell.
     */
    private int lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    // can be null
    private Cell currentCell = null;

    /**
     * Wall-clock milliseconds of the last signal or location update, or -1 when there is no
     * reading.
     */
    private long cellTimestamp = -1;

    private Clock cellTime = null;

    /**
     * Signal in dBm; a reading counts as complete only when this, currentCell and cellTime are all
     * non-null.
     */
    private Integer signalLevel = null;

    /**
     * Neighbors fetched when the serving cell was last set; set to null once flushed so they are
     * not queued twice.
     */
    private List<Cell2> neighborCells = null;

    // Caches GsmSignalStrength method.
    private static Method gsmSignalMethod;

    static {
        // Looks up a declared no-argument SignalStrength method by name, trying a second name if
        // the first is absent; if both fail the field stays null and getSignalDbm falls back to
        // the ASU conversion.
        gsmSignalMethod = null;

        Log staticLog = Log.forClass(TelephonyCellScanner.class);

        // Cache method lookup result
        try {
            gsmSignalMethod = SignalStrength.class.getDeclaredMethod(
                    decodeString(toXorChars("")));
        } catch (Throwable t) {
            staticLog.debug(decodeString(toXorChars("")));

            try {
                gsmSignalMethod = SignalStrength.class.getDeclaredMethod(
                        decodeString(toXorChars("")));
            } catch (Throwable t1) {
                staticLog.debug(decodeString(toXorChars("")));
            }
        }
    }

    public TelephonyCellScanner(Environment environment)
    {
        super();

        log = Log.forClass(TelephonyCellScanner.class);

        // Throws ClassCastException unless the environment is an AndroidEnvironment.
        context = ((AndroidEnvironment) environment).getContext();

        pendingCells = new ArrayList<Cell2>();

        // A missing service is only logged here; the null is kept and reported by startScan.
        TelephonyManager manager =
            (TelephonyManager) context.getSystemService(encodedStrings[38]);
        if (manager == null) {
            log.warn(encodedStrings[39]);
        } else {
            log.debug(encodedStrings[40] + manager.getPhoneType());
        }

        telephony = manager; 
    }

    /**
     * Builds a separate scanner for the given environment instead of sharing this one's state.
     */
    @Override
    protected CellScanner forEnvironment(Environment environment)
    {
        return new TelephonyCellScanner(environment);
    }

    @Override
    public void startScan() throws ScanException
    {
        // Without TelephonyManager there is nothing to listen to, so the scan fails at once.
        if (telephony == null) {
            throw new ScanException(encodedStrings[42]);
        }

        // Already listening
        synchronized (this) {
            // Checked under the lock only as a fast exit; startListening repeats the check under
            // the lock before registering.
            if (phoneListener != null) {
                return;
            }
        }

        // Start listening in another thread and wait up to 5 seconds
        try {
            // Blocks the caller for at most five seconds on the scheduled task; a timeout or task
            // failure surfaces as a ScanException through the Throwable branch.
            Scheduler.schedule(new ScanTask(this)).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // keep the interrupt status and report failure
            Thread.currentThread().interrupt();
            throw new ScanException("", e);
        } catch (Throwable t) {
            throw new ScanException("", t);
        }
    }

    /**
     * Idempotent: a second call while registered returns without registering another listener.
     */
    final synchronized void startListening()
    {
        if (phoneListener != null) {
            return;
        }

        phoneListener = new PhoneStateForwarder(this);

        // One listener receives all three event kinds, dispatched to the onSignalStrengthsChanged,
        // onCellLocationChanged and onServiceStateChanged methods below.
        telephony.listen(phoneListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                PhoneStateListener.LISTEN_CELL_LOCATION |
                PhoneStateListener.LISTEN_SERVICE_STATE);

        // The extra location request runs only when the permission is granted; without it, events
        // still arrive through the listener registered above.
        if (context.checkCallingOrSelfPermission(encodedStrings[5])
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Looks up and invokes a public no-argument method on the runtime TelephonyManager
                // class by name; any failure, including an absent method, is only logged at debug
                // level and listening continues.
                Method requestLocationUpdate = telephony.getClass().getMethod
                    (encodedStrings[6]);
                if (! requestLocationUpdate.isAccessible()) {
                    requestLocationUpdate.setAccessible(true);
                }
                requestLocationUpdate.invoke(telephony);
                log.debug(encodedStrings[4]);
            } catch (InvocationTargetException ite) {
                log.debug(encodedStrings[3], ite.getTargetException());
            } catch (Throwable t) {
                log.debug(encodedStrings[3], t);
            }
        } else {
            log.debug(encodedStrings[7]);
        }
    }

    /**
     * Stops under the same permission check as startListening, then unregisters the listener by
     * re-listening with LISTEN_NONE.
     */
    @Override
    public synchronized void stopListening()
    {
        if (phoneListener != null) {
            if (context.checkCallingOrSelfPermission(encodedStrings[5])
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    Method removeLocationUpdates = telephony.getClass().getMethod
                            (encodedStrings[13]);
                    if (! removeLocationUpdates.isAccessible()) {
                        removeLocationUpdates.setAccessible(true);
                    }
                    removeLocationUpdates.invoke(telephony);
                } catch (InvocationTargetException ite) {
                    log.debug(encodedStrings[11], ite.getTargetException());
                } catch (Throwable t) {
                    log.debug(encodedStrings[12], t);
                }
            }

            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

            phoneListener = null;
        }

        // pendingCells is cleared before reset, and reset flushes first, so the last complete
        // reading is left in pendingCells for a later drainCells.
        pendingCells.clear();

        reset();
    }

    @Override
    public String getName()
    {
        return encodedStrings[2];
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Asks the platform for a fresh cell location through the static CellLocation call; always
     * reports success, and any result arrives later through onCellLocationChanged.
     */
    @Override
    public boolean refresh()
    {
        CellLocation.requestLocationUpdate();

        return true;
    }

    /**
     * Current reading first, then queued ones; only the queue is emptied, so the current cell is
     * reported again on every drain until it changes or is reset.
     */
    @Override
    public synchronized void drainCells(ArrayList<Cell2> cells)
    {
        addCurrentCell(cells);

        cells.addAll(pendingCells);

        pendingCells.clear();
    }

    /**
     * Adds nothing unless the reading is complete; neighbors are added only together with a
     * complete serving cell.
     */
    private synchronized void addCurrentCell(ArrayList<Cell2> result)
    {
        if (currentCell != null && signalLevel != null && cellTime != null)
        {
            result.add(new Cell2(currentCell, 0, signalLevel.intValue(), cellTimestamp, cellTime));
            if (neighborCells != null)
                result.addAll(neighborCells);
        }
    }

    /**
     * Copies the complete current reading into the queue, replacing any queued entry with the same
     * key so each cell appears once with its latest values. currentCell itself is kept.
     */
    private synchronized void flushCells()
    {
        if (! (currentCell != null && signalLevel != null && cellTime != null)) {
            log.debug(encodedStrings[1]);
        } else {
            Cell2 cell = new Cell2(currentCell, 0, signalLevel, cellTimestamp, cellTime);

            removeDuplicate(cell, pendingCells);

            pendingCells.add(cell);

            if (neighborCells != null) {
                for (Cell2 c : neighborCells)
                    removeDuplicate(c, pendingCells);
                pendingCells.addAll(neighborCells);
                // Cleared so that a later flush of the same serving cell does not queue these
                // neighbors again.
                neighborCells = null;
            } 

            if (log.isDebugEnabled())
                log.debug(encodedStrings[0] + pendingCells);
        }
    }

    /**
     * Removes every entry whose key equals the given cell's key; the ListIterator's remove avoids
     * concurrent modification while walking the list. A null list or cell is a no-op.
     */
    private void removeDuplicate(Cell2 cell, List<Cell2> cells)
    {
        if (cells == null || cell == null)
            return;

        ListIterator<Cell2> c = cells.listIterator();
        while (c.hasNext()) {
            Cell2 it = c.next();
            if (it.getKey().equals(cell.getKey())) {
                c.remove();
            }
        }
    }

    /**
     * Flushes before clearing so the last complete reading is kept in pendingCells rather than
     * lost.
     */
    private synchronized void reset()
    {
        log.debug(encodedStrings[9]);

        flushCells();

        clearCurrentCell();

        signalLevel = null;
        cellTimestamp = -1;
        cellTime = null;
        neighborCells = null;
    }

    /**
     * Picks the cell class from the network type: LTE builds a GeoCellKey, GPRS or EDGE a GsmCell,
     * and the UMTS family, including HSPA+, a UmtsCell. Any other type gives null, which makes
     * updateCell reset.
     */
    private Cell buildCell(int mcc, int mnc, GsmCellLocation loc, int net)
    {
        Cell cell;

        if (isLte(net)) {
            cell = GeoCellKey.create(mcc, mnc, loc.getCid(), loc.getLac());
        } else if (isGprsOrEdge(net)) {
            cell = GsmCell.create(mcc, mnc, loc.getCid(), loc.getLac());
        } else if (isUmts(net)) {
            cell = UmtsCell.create(mcc, mnc, loc.getCid(), loc.getLac());
        } else {
            cell = null;
        }

        return cell;
    }

    // returns null on error
    private Pair2<Integer, Integer> parseOperator()
    {
        String networkOperator = telephony.getNetworkOperator();

        // Fewer than four characters cannot hold a three-digit MCC plus an MNC, so the operator is
        // treated as unknown.
        if (networkOperator.length() < 4) {
            if (log.isDebugEnabled())
                log.debug(encodedStrings[15] + networkOperator);
            return null;
        }

        int mcc, mnc;

        try {
            // The first three characters are the MCC and the rest the MNC; for example "12345"
            // gives mcc 123 and mnc 45.
            mcc = Integer.valueOf(networkOperator.substring(0,3));
            mnc = Integer.valueOf(networkOperator.substring(3));
        } catch (NumberFormatException nfe) {
            log.error(encodedStrings[17] + networkOperator, nfe);
            return null;
        }

        if (log.isDebugEnabled())
            log.debug(encodedStrings[14] + mcc + encodedStrings[18] + mnc);

        // An operator string of all zeros, such as "00000", parses to 0 and 0 and is rejected as
        // unknown.
        if (0 == mcc && 0 == mnc) {
            log.debug(encodedStrings[16]);
            return null;
        }

        return Pair2.create(mcc, mnc);
    }

    private void setCurrentCell(Cell cell, GsmCellLocation location, int networkType)
    {
        // Callers pass only non-null values: updateCell calls this after buildCell returned a
        // cell, and both event handlers reject a null location first.
        assert location != null && cell != null;

        currentCell = cell;
        lastLocation = location;
        lastNetworkType = networkType;

        log.debug(encodedStrings[41] + currentCell);
    }

    /**
     * Resets the fields isCellChanged compares, so the next valid location always counts as a new
     * cell.
     */
    private void clearCurrentCell()
    {
        currentCell = null;
        lastLocation = null;
        lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }


    // Returns the signal strength in dBm
    private int getSignalDbm(SignalStrength signal, int networkType)
    {
        // An ASU value of 99 means unknown. For LTE, the reflected SignalStrength method is tried
        // instead, and its result is returned as dBm without conversion.
        int signalAsu = signal.getGsmSignalStrength();

        // Special case for LTE with unknown GSM signal strength
        if (isLte(networkType) &&
                signalAsu == 99 &&
                gsmSignalMethod != null) {
            try
            {
                // A failed or non-Integer invocation is caught below and falls through to the ASU
                // conversion.
                int signalDbm = (Integer) gsmSignalMethod.invoke(signal, (Object[]) null);

                return signalDbm;
            }
            catch(Throwable t)
            {
                log.debug(encodedStrings[10]);
            }
        }

        return Cell2.toDbm(signalAsu);
    }

    private static boolean isLte(int networkType)
    {
        return TelephonyManager.NETWORK_TYPE_LTE == networkType;
    }

    /**
     * Only GPRS and EDGE count as GSM here; other 2G types fall to the unsupported branch of the
     * callers.
     */
    private static boolean isGprsOrEdge(int networkType)
    {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Includes HSPA+ for the serving cell, although getNeighboringCells checks only the other four
     * UMTS types.
     */
    private static boolean isUmts(int networkType)
    {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs steps 1 to 4 on each signal update; every Throwable is logged rather than passed back
     * to the telephony callback.
     */
    synchronized void onSignalStrengthsChanged(SignalStrength signal)
    {
        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[22] + signal + "");
        }

        try {
            if (phoneListener == null) {
                log.debug(encodedStrings[21]);
                return;
            }

            CellLocation loc = telephony.getCellLocation();
            // Only GSM-style locations carry the LAC and CID used here, so any other location type
            // is ignored.
            if (! (loc instanceof GsmCellLocation)) {
                log.debug(encodedStrings[19]);
                return;
            }

            int networkType = telephony.getNetworkType();

            if (log.isDebugEnabled()) {
                log.debug(encodedStrings[23] + networkType +
                        encodedStrings[20] + lastNetworkType);
            }

            GsmCellLocation location = (GsmCellLocation) loc;

            // The old reading is flushed only if it was complete and the location or network type
            // differs, so a plain signal update on the same cell does not queue anything.
            if (currentCell != null && lastLocation != null &&
                    signalLevel != null && cellTime != null &&
                    (location == null ||
                    networkType != lastNetworkType ||
                    ! lastLocation.equals(location))) {
                // 1. flush the current (previous) cell
                flushCells();
            }

            // An invalid location ends the current reading, and reset queues the old one if it was
            // complete.
            if (location == null || isInvalidCell(location, networkType)) {
                reset();
                return;
            }

            // 2. update the current cell
            if (isCellChanged(location, networkType)) {
                updateCell(location, networkType);
            }

            // 3. set (update) the current signal strength
            updateSignal(signal, networkType);

            // 4. notify about the changed cell state
            notifyCellsChanged();
        } catch (Throwable t) {
            log.error(encodedStrings[24], t);
        }
    }

    /**
     * Rejects a location whose CID and LAC are both 0 for any network type. LTE then needs only a
     * CID other than -1, so CID 1234 with LAC -1 is valid, while GSM and UMTS need both values
     * other than -1. Unsupported network types are invalid.
     */
    private boolean isInvalidCell(GsmCellLocation loc, int networkType)
    {
        if (loc.getCid() == 0 && loc.getLac() == 0)
            return true;

        if (isLte(networkType)) {
            return loc.getCid() == -1;
        } else if (isGprsOrEdge(networkType)) {
            return -1 == loc.getCid() || -1 == loc.getLac();
        } else if (isUmts(networkType)) {
            return -1 == loc.getCid() || -1 == loc.getLac();
        } else {
            log.debug(encodedStrings[8] + networkType);
            return true;
        }
    }

    // Does not take into account signal or current time
    private boolean isCellChanged(GsmCellLocation location, int networkType)
    {
        return currentCell == null ||
            lastLocation == null ||
            ! lastLocation.equals(location) ||
            networkType != lastNetworkType;
    }

    // Updates current cell
    private void updateCell(GsmCellLocation location, int networkType)
    {
        // An unknown operator or unsupported network type ends the reading through reset instead
        // of keeping a cell without a full identity.
        Pair2<Integer, Integer> mccMnc = parseOperator();
        if (mccMnc == null) {
            reset();
            return;
        }

        Cell cell = buildCell(mccMnc.first, mccMnc.second, location, networkType);
        if (cell == null) {
            reset();
            return;
        }

        setCurrentCell(cell, location, networkType);

        // Neighbors are fetched once per cell change and take the serving cell's MCC and MNC; this
        // replaces any list that was not yet flushed.
        neighborCells = getNeighboringCells(mccMnc.first, mccMnc.second);
    }

    private void updateSignal(SignalStrength signal, int networkType)
    {
        int signalDbm = getSignalDbm(signal, networkType);

        setSignalLevel(signalDbm);
    }

    /**
     * Every signal change also refreshes both timestamps, so the reading's age follows the latest
     * update.
     */
    private void setSignalLevel(int signalDbm)
    {
        signalLevel = signalDbm;

        updateTimestamp();
    }

    /**
     * The wall-clock time and the Clock snapshot are taken together, and Cell2 receives both.
     */
    private void updateTimestamp()
    {
        cellTimestamp = System.currentTimeMillis();

        cellTime = Clock.snapshot();
    }

    /**
     * Handles location events. A new cell gets a default signal so it is complete right away,
     * while the same cell only has its timestamps refreshed.
     */
    synchronized void onCellLocationChanged(CellLocation loc)
    {
        try {
            if (log.isDebugEnabled()) {
                log.debug(encodedStrings[37] + loc + "");
            }

            if (phoneListener == null) {
                log.debug(encodedStrings[21]);
                return;
            }

            // A null location passes the cast and is handled by the validity check below; other
            // location types are ignored after logging.
            GsmCellLocation location;
            try {
                location = (GsmCellLocation) loc;
            } catch (ClassCastException e) {
                log.info(encodedStrings[36]);
                return;
            }

            int networkType = telephony.getNetworkType();

            if (log.isDebugEnabled()) {
                log.debug(encodedStrings[23] + networkType +
                        encodedStrings[20] + lastNetworkType);
            }

            if (location == null || isInvalidCell(location, networkType)) {
                reset();
                return;
            }

            // The previous cell is flushed before updateCell overwrites the shared state,
            // otherwise its reading would be lost.
            if (isCellChanged(location, networkType)) {
                log.debug(encodedStrings[35]);
                flushCells();

                updateCell(location, networkType);

                // Seeds the signal with CellConfig.getMinCellRssi() until a real strength event
                // updates it through onSignalStrengthsChanged.
                setSignalLevel(CellConfig.getMinCellRssi());

                notifyCellsChanged();
            } else {
                // Same cell and network type: only the time moves forward, and the stored signal
                // is kept.
                updateTimestamp();
            }
        } catch (Throwable t) {
            log.error(encodedStrings[34], t);
        }
    }

    /**
     * Not synchronized itself; reset takes the lock when the phone reports being out of service or
     * powered off.
     */
    void onServiceStateChanged(ServiceState serviceState)
    {
        try {
            if (log.isDebugEnabled()) {
                log.debug(encodedStrings[43] + serviceState + "");
            }

            // Only these two states end the reading; in-service and emergency-only states leave
            // the cell untouched.
            switch (serviceState.getState()) {
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
                reset();
                break;
            default:
                break;
            }
        } catch (Throwable t) {
            log.error(encodedStrings[44], t);
        }
    }

    /**
     * Converts the platform's neighbor list into Cell2 readings; it returns an empty, possibly
     * immutable, list when there are none, and flushCells only reads from it.
     */
    private List<Cell2> getNeighboringCells(int mcc, int mnc)
    {
        List<NeighboringCellInfo> infos = telephony.getNeighboringCellInfo();

        if (infos == null || infos.isEmpty() ) {
            log.debug(encodedStrings[33]);
            return Collections.emptyList();
        }

        // All neighbors from one call share a single timestamp and Clock snapshot.
        long cellTimestamp = System.currentTimeMillis();
        Clock cellTime = Clock.snapshot();

        boolean debug = log.isDebugEnabled();

        if (debug)
            log.debug(encodedStrings[27] + infos.size() + encodedStrings[29]);

        List<Cell2> neighbors = new ArrayList<Cell2>(infos.size());

        for (NeighboringCellInfo info : infos) 
        {
            int signalAsu = info.getRssi();
            // Neighbors with unknown strength are skipped rather than reported with a made-up
            // level.
            if (signalAsu == 99) { // skip unknown signal strength
                if (debug)
                    log.debug(encodedStrings[25] + info);
                continue;
            }

            int networkType = info.getNetworkType();

            // Only GPRS and EDGE neighbors become cells; each needs a valid LAC and CID, and a
            // null result from GsmCell.create is also skipped.
            if ((networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                        networkType == TelephonyManager.NETWORK_TYPE_GPRS)) {
                if (debug)
                    log.debug(encodedStrings[32] + info);

                int lac = info.getLac();
                int cid = info.getCid();

                // Unable to build valid cell otherwise
                if (cid == -1 || lac == -1) {
                    log.debug(encodedStrings[31]);
                    continue;
                }

                Cell cell = GsmCell.create(mcc, mnc, cid, lac);

                if (cell == null)
                    continue;

                // Convert ASU to dBm
                Cell2 neighbor = new Cell2(cell, 0,
                        Cell2.toDbm(signalAsu), cellTimestamp, cellTime);

                if (debug)
                    log.debug(encodedStrings[26] + neighbor);
                neighbors.add(neighbor);
                continue;
            }
            // UMTS neighbors are only logged with their PSC and RSSI and never added, since no CID
            // or LAC is read for them here.
            if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                        networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                        networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                        networkType == TelephonyManager.NETWORK_TYPE_UMTS)) {
                if (debug) {
                    log.debug(encodedStrings[28] + info +
                            "" + info.getPsc() +
                            "" + info.getRssi());
                }
                continue;
            }
            // Any other neighbor network type is logged as a warning and dropped.
            log.warn(encodedStrings[30] + networkType);
        }

        return neighbors;
    }

    // Flips the first character of a single-character string with a fixed key
    private static char[] toXorChars(final String encoded)
    {
        // Arrays of two or more characters come back unchanged; only a single character is changed
        // by the step below.
        char[] chars = encoded.toCharArray();
        int length;

        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);

        // 0x79 is the same value as the fifth key used in decodeString.
        chars[0] = (char) (chars[0] ^ 0x79);
        return chars;
    }

    // Decodes a character array with a repeating five-value XOR key
    private static String decodeString(char[] chars)
    {
        // XORs each character in place with a key picked by its index modulo 5; for example, index
        // 7 gives 7 % 5 = 2, so the key is 16.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 11;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 16;
                break;
            case 3:
                key = 49;
                break;
            default:
                key = 121;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);

        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
