/*
 * Tracks the serving GSM or WCDMA cell and its neighbours through Android telephony callbacks and
 * turns them into CellMeasurement lists for getCells. start submits a ScanTask built from this
 * object and waits up to five seconds, while startListening registers a PhoneStateListener whose
 * three callbacks forward into this object's handlers. onSignalStrengthsChanged resolves the
 * serving cell through getMccMnc and lookupCell, records strength and time, and loads neighbours;
 * when the cell changes or is lost, flushCells moves the gathered measurements into pendingCells.
 * getCells returns the live snapshot plus pendingCells and drains the pending list, and stop
 * unregisters and resets.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Collects cell information for the current GSM cell (includes both .lac and .cid).
 */
final class GsmCellSource extends CellSource
{
    private final Log log;

    /**
     * Null when the system service was unavailable at construction; start then refuses to run.
     */
    private final TelephonyManager telephony;

    /* current state */
    private PhoneStateListener listener = null;
    /**
     * The location the current cell was resolved from, compared with each new location to detect a
     * cell change.
     */
    private GsmCellLocation lastLocation = null;

    /**
     * The live snapshot: addCurrentCells and flushCells emit a measurement only when currentCell,
     * signalStrength and sampleTime are all set; timestamp is -1 while no sample exists.
     */
    private Cell currentCell = null;
    private long timestamp = -1;
    private Clock sampleTime = null;
    private Integer signalStrength = null;
    /**
     * Neighbour measurements for the current cell; set to null after a flush so the same
     * neighbours are not moved into pendingCells twice.
     */
    private List<CellMeasurement> neighbors = null;

    /**
     * Measurements from earlier samples, kept until the next getCells call drains them.
     */
    private final ArrayList<CellMeasurement> pendingCells;

    private final Context context;

    public GsmCellSource(SourceContext context)
    {
        super();

        log = Log.forClass(GsmCellSource.class);

        // The SourceContext must be an AndroidContext, otherwise the cast throws
        // ClassCastException and construction fails.
        this.context = ((AndroidContext) context).getContext();

        pendingCells = new ArrayList<CellMeasurement>();

        // A null service is only logged here, so construction succeeds and the failure surfaces
        // later in start.
        final TelephonyManager telephony =
            (TelephonyManager) this.context.getSystemService(strings[27]);

        if (telephony == null) {
            log.warn(strings[25]);
        } else {
            log.debug(strings[26] + telephony.getPhoneType());
        }

        this.telephony = telephony;
    }

    @Override
    protected CellSource create(SourceContext context)
    {
        return new GsmCellSource(context);
    }

    @Override
    public void start()
        throws LocationException
    {
        // With no telephony service there is nothing to listen to, so starting fails at once.
        if (telephony == null) {
            throw new LocationException(strings[1]);
        }

        /*
         * note: we intentionally avoid synchronizing on startListening, as we'd like it to
         * complete asynchronously even if we time out waiting for it to finish.
         */
        {
            // Quick exit when already listening; the lock is released before the task is
            // submitted, so the task can keep running after the timeout below.
            synchronized (this) {
                if (listener != null) {
                    return;
                }
            }
        }

        try {
            // Waits up to five seconds for the ScanTask. A timeout, a failure inside the task or
            // an interruption all become LocationException, and the code does not cancel the task.
            Executor.submit(new ScanTask(this)).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // keep the interrupt status and report failure
            Thread.currentThread().interrupt();
            throw new LocationException("", e);
        } catch (Throwable t) {
            throw new LocationException("", t);
        }
    }

    /**
     * Idempotent: while listener is set a second call does nothing. It registers for location,
     * signal and service changes, then, only if the permission named in strings[36] is granted,
     * invokes a no-argument TelephonyManager method looked up by name.
     */
    final synchronized void startListening()
    {
        if (listener != null) {
            return;
        }

        listener = new PhoneStateListener()
        {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength)
            {
                GsmCellSource.this.onSignalStrengthsChanged(signalStrength);
            }

            @Override
            public void onCellLocationChanged(CellLocation location)
            {
                GsmCellSource.this.onCellLocationChanged(location);
            }

            public void onServiceStateChanged(ServiceState serviceState)
            {
                GsmCellSource.this.onServiceStateChanged(serviceState);
            }
        };

        telephony.listen(listener,
                         PhoneStateListener.LISTEN_CELL_LOCATION |
                         PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                         PhoneStateListener.LISTEN_SERVICE_STATE);

        if (this.context.checkCallingOrSelfPermission(strings[36]) == PackageManager.PERMISSION_GRANTED) {

            // not part of the official api
            try {
                final Method method = telephony.getClass().getMethod(strings[41]);
                // Makes the reflected method callable even when it is not public on the runtime
                // class.
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                method.invoke(telephony);
                log.debug(strings[40]);
                // Success returns early; any failure in the lookup or call is only logged, and
                // listening stays registered either way.
                return;
            } catch (final InvocationTargetException e) {
                log.debug(strings[39], e.getTargetException());
            } catch (final Throwable t) {
                log.debug(strings[39], t);
            }
        } else {
            log.debug(strings[38]);
        }
    }

    /**
     * Undoes startListening: calls a second reflected method when the permission is granted,
     * unregisters with LISTEN_NONE and clears listener so late callbacks return early. Because
     * reset flushes after pendingCells is cleared, the last complete snapshot ends up in
     * pendingCells and a getCells after stop can still return it.
     */
    @Override
    public synchronized void stop()
    {
        if (listener != null) {
            if (this.context.checkCallingOrSelfPermission(strings[36]) == PackageManager.PERMISSION_GRANTED) {
                try {
                    final Method method = telephony.getClass().getMethod(strings[35]);
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    method.invoke(telephony);
                } catch (final InvocationTargetException e) {
                    log.debug(strings[37], e.getTargetException());
                } catch (final Throwable t) {
                    log.debug(strings[34], t);
                }
            }

            telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }

        pendingCells.clear();

        reset();
    }

    @Override
    public String getName()
    {
        return strings[28];
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public boolean requestUpdate()
    {
        // The answer arrives asynchronously through the registered listener, so this only asks the
        // platform and returns true.
        CellLocation.requestLocationUpdate();

        return true;
    }

    /**
     * Appends the live snapshot first, then pending measurements, and drains pending so each
     * flushed measurement is returned once; the live snapshot stays and is returned again on the
     * next call.
     */
    @Override
    public synchronized void getCells(ArrayList<CellMeasurement> cells)
    {
        addCurrentCells(cells);
        cells.addAll(pendingCells);
        pendingCells.clear();
    }

    private synchronized void addCurrentCells(ArrayList<CellMeasurement> cells)
    {
        // An incomplete snapshot yields nothing rather than a measurement with missing fields.
        if (currentCell == null || signalStrength == null || sampleTime == null) {
            return;
        }

        final CellMeasurement m;
        // The second constructor argument is 0 for every measurement built in this class.
        m = new CellMeasurement(currentCell, 0, signalStrength, timestamp, sampleTime);

        cells.add(m);

        if (neighbors != null) {
            cells.addAll(neighbors);
        }
    }

    /**
     * Copies the live snapshot into pendingCells, replacing older entries for the same Cell.
     * Example: pending holds cell A at -90 dBm; flushing a newer sample of A at -80 dBm removes
     * the old A entry and appends the new one, leaving a single A.
     */
    private synchronized void flushCells()
    {
        if (currentCell == null || signalStrength == null || sampleTime == null) {
            log.debug(strings[32]);
            return;
        }

        final CellMeasurement measurement =
            new CellMeasurement(currentCell, 0, signalStrength, timestamp, sampleTime);

        removeDuplicate(measurement, pendingCells);
        pendingCells.add(measurement);

        if (neighbors != null) {
            for (CellMeasurement neighbor : neighbors) {
                removeDuplicate(neighbor, pendingCells);
            }

            pendingCells.addAll(neighbors);
            // Neighbours are consumed here, but currentCell is kept, so a later flush replaces its
            // entry instead of duplicating it.
            neighbors = null;
        }

        if (log.isDebugEnabled()) log.debug(strings[33] + pendingCells);
    }

    /**
     * Matches by Cell equality only, ignoring strength and time, and removes every match; a null
     * list or measurement leaves the list unchanged.
     */
    private void removeDuplicate(CellMeasurement m, List<CellMeasurement> cellList)
    {
        if (cellList == null || m == null) return;

        for (final ListIterator<CellMeasurement> iter = cellList.listIterator(); iter.hasNext();) {
            final CellMeasurement currentMeasurement = iter.next();
            if (currentMeasurement.getCell().equals(m.getCell())) {
                iter.remove();
            }
        }
    }

    /**
     * The flush must come before the fields are cleared, or the last complete sample would be lost
     * instead of kept in pendingCells.
     */
    private synchronized void reset()
    {
        log.debug(strings[31]);

        flushCells();

        clearCurrentCell();
        signalStrength = null;
        timestamp = -1;
        sampleTime = null;
        neighbors = null;
    }

    /**
     * For the network type held in specialNetworkType the full cid goes to GsmCellDb; for every
     * other type only the low 16 bits go to WcdmaCellDb. Example: cid 0x1A2B3C4 is masked to
     * 0xB3C4, that is 46020.
     */
    private Cell lookupCell(int mcc, int mnc, GsmCellLocation c, int networkType)
    {
        if (isSpecialType(networkType)) {
            return GsmCellDb.fromCid(mcc, mnc, c.getCid(), c.getLac());
        } else {
            return WcdmaCellDb.fromCid(mcc, mnc, (c.getCid() & 0xffff), c.getLac());
        }
    }

    /**
     * Splits the operator string into a three-character mcc and the rest as mnc. Example: "310260"
     * gives mcc 310 and mnc 260, while "26201" gives 262 and 1, losing the mnc's leading zero.
     * Strings under four characters, non-numeric ones, or both values zero return null, and
     * callers then reset.
     */
    private Pair<Integer, Integer> getMccMnc()
    {
        final String mccAndMnc = telephony.getNetworkOperator();
        if (mccAndMnc.length() < 4) {
            if (log.isDebugEnabled()) log.debug(strings[19] + mccAndMnc);
            return null;
        }

        final int mcc, mnc;

        try {
            mcc = Integer.valueOf(mccAndMnc.substring(0, 3));
            mnc = Integer.valueOf(mccAndMnc.substring(3));
        } catch (NumberFormatException exception) {
            log.error(strings[21] + mccAndMnc, exception);
            return null;
        }

        if (log.isDebugEnabled()) log.debug(strings[23] + mcc + strings[20] + mnc);

        // if we get all zeroes back then we're probably not on a cellular network
        if (mcc == 0 && mnc == 0) {
            log.debug(strings[22]);
            return null;
        }

        return Pair.of(Integer.valueOf(mcc), Integer.valueOf(mnc));
    }

    private void setCurrentCell(Cell cell, GsmCellLocation loc)
    {
        // Checked only when assertions are enabled; callers pass values already tested for null.
        assert (loc != null && cell != null);

        currentCell = cell;
        lastLocation = loc;

        log.debug(strings[24] + currentCell);
    }

    private void clearCurrentCell()
    {
        currentCell = null;
        lastLocation = null;
    }

    /**
     * Reads the GSM strength in ASU. For the special type with value 99, the reflected
     * SignalStrength method's result is returned as is, without gsmToDbm; otherwise, or when
     * asuMethod is null or its call fails, the raw value goes through gsmToDbm.
     */
    private int getSignalDbm(SignalStrength s, int networkType)
    {
        int signalDbm = s.getGsmSignalStrength();

        if (isSpecialType(networkType) && signalDbm == 99) {
            // for the special network type an unknown strength is read via reflection
            if (asuMethod != null) {
                try {
                    return (Integer) asuMethod.invoke(s, (Class[]) null);
                } catch (final Throwable t) {
                    log.debug(strings[0]);
                    // fall through, use result we have so far
                }
            }
        }

        return CellMeasurement.gsmToDbm(signalDbm);
    }

    /**
     * False whenever the static lookup failed and specialNetworkType stayed null.
     */
    private static boolean isSpecialType(int networkType)
    {
        return (specialNetworkType != null && specialNetworkType.intValue() == networkType);
    }

    /**
     * Main update path. It reads the location from TelephonyManager rather than the callback,
     * flushes when the cell moved, resets on an invalid cell or failed lookup, and resolves a new
     * Cell and neighbours only on a change; otherwise it just refreshes strength and time before
     * notifyUpdate. Any Throwable is logged, not rethrown.
     */
    private synchronized void onSignalStrengthsChanged(SignalStrength s)
    {
        if (log.isDebugEnabled()) log.debug(strings[3] + s + "");

        try {
            // Callbacks that arrive after stop are ignored.
            if (listener == null) {
                log.debug(strings[5]);
                return;
            }

            final CellLocation loc = telephony.getCellLocation();
            // instanceof also rejects a null location.
            if (!(loc instanceof GsmCellLocation)) {
                log.debug(strings[6]);
                return;
            }
            final GsmCellLocation c = (GsmCellLocation) loc;

            /*
             * if we already have cell data but we're about to change to a new cell, flush
             * the cells we have so far, so a new set of pending cells can be collected for
             * the new location.
             */
            if (currentCell != null && lastLocation != null && signalStrength != null &&
                sampleTime != null && (c == null || !lastLocation.equals(c))) {
                flushCells();
            }

            final int networkType = telephony.getNetworkType();
            if (log.isDebugEnabled()) log.debug(strings[4] + networkType);

            /*
             * drop the current cell if we're being provided no cell at all, or the cell
             * we're being provided looks invalid (see isCellInvalid).
             */
            if (c == null || isCellInvalid(c, networkType)) {
                // clear data since we've lost the cell
                reset();
                return;
            }

            // Repeated signal updates within the same cell skip the database lookup and keep
            // currentCell and neighbours.
            if (currentCell == null || lastLocation == null || !lastLocation.equals(c)) {
                final Pair<Integer, Integer> mccmnc = getMccMnc();
                if (mccmnc == null) {
                    reset();
                    return;
                }

                final Cell cell = lookupCell(mccmnc.first, mccmnc.second, c, networkType);
                if (cell == null) {
                    reset();
                    return;
                }

                /*
                 * set our current cell so that getCells() can return the appropriate information
                 * when we ask for a location. this also sets lastLocation.
                 */
                setCurrentCell(cell, c);

                neighbors = getNeighboringCells(mccmnc.first, mccmnc.second);
            }

            // Strength, wall-clock time and Clock sample are set together, so the snapshot is
            // complete before notifyUpdate runs.
            signalStrength = getSignalDbm(s, networkType);
            timestamp = System.currentTimeMillis();
            sampleTime = Clock.now();

            notifyUpdate();
        } catch (Throwable t) {
            log.error(strings[2], t);
        }
    }

    /**
     * cid and lac both 0 is treated as empty for every type. For the special type only cid -1 is
     * invalid; for others cid or lac -1 is. Example: cid 1234 with lac -1 is invalid for GPRS but
     * accepted for the special type.
     */
    private static boolean isCellInvalid(GsmCellLocation c, int networkType) {
        /**
         * check if we have an empty cell
         */
        if(c.getCid() == 0 && c.getLac() == 0) {
            return true;
        }

        if(isSpecialType(networkType)){
            return c.getCid() == -1;
        } else {
            return (c.getCid() == -1 || c.getLac() == -1);
        }
    }

    /**
     * Only ever clears state: a valid new location is not resolved here, and the next signal
     * strength callback picks it up. A null location passes the cast and leads to reset.
     */
    private synchronized void onCellLocationChanged(CellLocation location)
    {
        try {
            if (log.isDebugEnabled()) log.debug(strings[17] + location + "");

            if (listener == null) {
                log.debug(strings[5]);
                return;
            }

            final GsmCellLocation c;
            try {
                c = (GsmCellLocation) location;
            } catch (ClassCastException exception) {
                // not a GSM network
                log.info(strings[18]);
                return;
            }

            if (c == null || isCellInvalid(c, telephony.getNetworkType())) {
                // clear data since we've moved to a cell we can't (yet) find
                reset();
                return;
            }
        } catch (Throwable t) {
            log.error(strings[16], t);
        }
    }

     /**
      * Not synchronized itself; reset takes the instance lock. Only out-of-service and power-off
      * reset the data, other states are ignored, and listener is not checked.
      */
     private void onServiceStateChanged(ServiceState serviceState)
     {
        try {
            if (log.isDebugEnabled()) log.debug(strings[29] + serviceState + "");

            switch (serviceState.getState()) {
            case ServiceState.STATE_OUT_OF_SERVICE:
            case ServiceState.STATE_POWER_OFF:
                // clear data, we may have left the service area
                reset();
                return;
            }
        } catch (Throwable t) {
            log.error(strings[30], t);
        }
    }

    /**
     * Builds measurements that share one timestamp and Clock. Entries with rssi 99, a -1 id, an
     * unhandled type or no database match are skipped. GPRS and EDGE use the masked cid,
     * WcdmaCellDb and gsmToDbm; the special type uses GsmCellDb and specialTypeToDbm; the UMTS and
     * HSPA types use only the scrambling code and wcdmaToDbm.
     */
    private List<CellMeasurement> getNeighboringCells(int mcc, int mnc)
    {
        final List<NeighboringCellInfo> neighbors = telephony.getNeighboringCellInfo();
        if (neighbors == null || neighbors.isEmpty()) {
            log.debug(strings[13]);
            // An empty list rather than null, so callers can add it without a null check.
            return Collections.<CellMeasurement>emptyList();
        }

        final long now = System.currentTimeMillis();
        final Clock clock = Clock.now();

        final boolean logOn = log.isDebugEnabled();

        if (logOn) log.debug(strings[15] + neighbors.size() + strings[9]);

        final ArrayList<CellMeasurement> measurements =
            new ArrayList<CellMeasurement>(neighbors.size());

        for (NeighboringCellInfo info : neighbors) {
            final int signal = info.getRssi();
            if(signal == 99) {
                // 99 means the signal strength is unknown; skip such cells
                if (logOn) log.debug(strings[11] + info);
                continue;
            }

            final Cell neighbor;
            final int signalDbm;

            final int type = info.getNetworkType();
            if (type == TelephonyManager.NETWORK_TYPE_GPRS    ||
                    type == TelephonyManager.NETWORK_TYPE_EDGE   ||
                    isSpecialType(type)) {
                if (logOn) log.debug(strings[8] + info);

                final int lac = info.getLac();
                final int cid = info.getCid();
                if (cid == -1 || lac == -1) {
                    log.debug(strings[10]);
                    continue;
                }
                if (isSpecialType(type)) {
                    neighbor = GsmCellDb.fromCid(mcc, mnc, cid, lac);
                    if (neighbor == null) {
                        continue;
                    }
                    signalDbm = CellMeasurement.specialTypeToDbm(signal);
                } else /* type is GPRS or EDGE */{
                    neighbor = WcdmaCellDb.fromCid(mcc, mnc, (cid & 0xffff), lac);
                    if (neighbor == null) {
                        continue;
                    }
                    signalDbm = CellMeasurement.gsmToDbm(signal);
                }
            } else if (type == TelephonyManager.NETWORK_TYPE_UMTS   ||
                    type == TelephonyManager.NETWORK_TYPE_HSPA   ||
                    type ==  8                                   || // HSDPA
                    type ==  9                                   || // HSUPA
                    type == 10) { // HSPA
                if (logOn) log.debug(strings[7] + info);
                final int psc = info.getPsc();
                if(psc == -1){
                    continue;
                }
                neighbor = WcdmaCellDb.fromPsc(mcc, mnc, psc);
                if (neighbor == null) {
                    continue;
                }

                signalDbm = CellMeasurement.wcdmaToDbm(signal);
            } else {
                log.warn(strings[14] + type);
                continue;
            }

            final CellMeasurement measurement =
                new CellMeasurement(neighbor, 0, signalDbm, now, clock);

            if (logOn) {
                log.debug(strings[12] + measurement);
            }

            measurements.add(measurement);
        }

        return measurements;
    }

    /**
     * Resolved once in the static initializer; null when neither method name was found, and
     * getSignalDbm then keeps the raw value.
     */
    private static Method asuMethod = null;

    /**
     * Read from a TelephonyManager static field by reflection; null if the field is absent, which
     * makes isSpecialType return false for every type.
     */
    private static Integer specialNetworkType = null;

    /**
     * Log messages and reflected member names used throughout the class by index; each entry is
     * built once when the class loads.
     */
    private static final String[] strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
    };

    static {
        asuMethod = null;
        specialNetworkType = null;

        final Log sdklogger = Log.forClass(GsmCellSource.class);

        // Lookup failures are only logged, so the class still loads without these members.
        try {
            GsmCellSource.specialNetworkType =
                TelephonyManager.class.getField(decodeString(xorChars(""))).getInt(null);
        } catch (Throwable e) {
            sdklogger.debug(decodeString(xorChars("")));
        }

        try {
            asuMethod = SignalStrength.class.getDeclaredMethod(decodeString(xorChars("")));
        } catch (Throwable e) {
            sdklogger.debug(decodeString(xorChars("")));
            // Fallback lookup under a second name, tried only when the first getDeclaredMethod
            // fails.
            try {
                asuMethod = SignalStrength.class.getDeclaredMethod(decodeString(xorChars("")));
            } catch (Throwable e2) {
                sdklogger.debug(decodeString(xorChars("")));
            }
        }
    }

    /**
     * Converts the text to a char array that decodeString then changes in place; arrays shorter
     * than two also get their first char XORed with 0x71.
     */
    private static char[] xorChars(String s)
    {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5, so indexes 0 and 5 share a
     * key, then interns the result so equal strings share one instance.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
