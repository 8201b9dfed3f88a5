package com.fenbetia;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** Common base class for cell adapters that support the Android {@link TelephonyManager} */
public abstract class TelephonyAdapter extends CellAdapter {
    /** Log instance */
    protected final Logger log = Logger.forClass(getClass());

    /** The context for our telephony calls */
    protected final Context context;

    /** The telephony manager through which we receive cell information */
    protected final TelephonyManager telephony;

    /**
     * A public field of CdmaCellLocation holding a GsmCellLocation; null if the lookup failed.
     */
    private static final Field gsmLocationField;

    // initialize gsmLocationField:

    static {
        Logger fieldLog = Logger.forClass(TelephonyCellAdapter.class);

        // look up the cell location field
        Field field = null;

        try {
            field = CdmaCellLocation.class.getField(decodeString(xorChars("")));

            if (fieldLog.isEnabled()) fieldLog.log(decodeString(xorChars("")));
        } catch (Throwable t) {
            if (fieldLog.isEnabled()) fieldLog.log(decodeString(xorChars("")), t);
        }

        gsmLocationField = field;
    }

    /**
     * Whether an update has been requested and not yet handled; set by {@link #requestUpdate},
     * cleared by {@link #updateIfPending}
     */
    private boolean pendingUpdate;

    /** The registered phone listener, or null when not listening */
    private PhoneStateListener listener = null;

    public TelephonyAdapter(Settings settings) {
        this.context = ((AndroidSettings)settings).getContext();

        // get the TelephonyManager
        telephony = (TelephonyManager)context.getSystemService(strings[6]);

        // if we failed to get the service, throw an exception
        if (telephony == null) throw new LocationException(strings[7]);

        // log the phone type
        log.log(strings[5] + telephony.getPhoneType());
    }

    @Override
    public void start() throws LocationException {
        if (isListening()) return;

        try {
            // set up the listener through the task runner and wait up to five seconds
            TaskRunner.submit(new StartTask(this)).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // interrupted while waiting; keep the interrupt status and report failure
            Thread.currentThread().interrupt();
            throw new LocationException("", e);
        } catch (Throwable t) {
            throw new LocationException("", t);
        }
    }

    /**
     * @return true if a phone listener is currently registered
     */
    protected synchronized boolean isListening() {
        return listener != null;
    }

    final synchronized void startListening() {
        // get a phone listener to listen for cell and service state changes
        Pair<PhoneStateListener, Integer> p = createListener();

        listener = p.first;

        assert p.second != PhoneStateListener.LISTEN_NONE;

        telephony.listen(p.first, p.second);

        // request network type info
        NetworkTypes.register(context, telephony);
    }

    protected abstract Pair<PhoneStateListener, Integer> createListener();

    @Override
    public synchronized void stop() {
        if (isListening()) {
            // release network type info when no longer needed
            NetworkTypes.unregister(context, telephony);

            // stop listening for events
            telephony.listen(listener, PhoneStateListener.LISTEN_NONE);

            // mark not listening now that we've stopped
            listener = null;
        }
    }

    @Override
    public String getName() {
        return strings[4];
    }

    @Override
    public String toString() {
        return getName();
    }

    // implement CellAdapter:

    @Override
    public synchronized boolean requestUpdate(boolean useGps) {
        // refresh network type info and remember whether an update is pending
        NetworkTypes.refresh();

        pendingUpdate = useGps;

        return true;
    }

    // implementation helper methods:

    protected synchronized void updateIfPending(boolean isServiceStateChange) {
        // if we've got a request pending, request an update
        if (pendingUpdate || isServiceStateChange) flush();

        pendingUpdate = false;
    }

    protected abstract void refreshCells();

    /**
     * Adds a cell to a collection, placed according to the cell comparator.
     *
     * @param cell the cell to add, or null to add no cell
     * @param cells the cell collection to modify, or null to do nothing
     */
    protected static void addSorted(CellRecord cell, Collection<CellRecord> cells) {
        if (cells == null || cell == null) return;

        CellSorter.insert(cells, cell, CellComparators.CELL_COMPARATOR);
    }

    /**
     * Parses the network operator string into its mcc, mnc pair.
     *
     * @return a Java integer pair consisting of the mcc, mnc pair in the operator, or null if no
     *         such pair could be parsed
     */
    protected Pair<Integer, Integer> parseOperator() {
        int mcc;
        int mnc;
        String operator = telephony.getNetworkOperator();
        if (operator.length() < 4) {
            if (log.isEnabled()) log.log(strings[10] + operator);

            return null;
        }

        try {
            mcc = Integer.valueOf(operator.substring(0, 3));
            mnc = Integer.valueOf(operator.substring(3));
        } catch (NumberFormatException e) {
            log.warn(strings[12] + operator, e);

            return null;
        }

        if (log.isEnabled()) log.log(strings[9] + mcc + strings[11] + mnc);

        // an operator of mcc=0 and mnc=0 is rejected

        if (mcc == 0 && mnc == 0) {
            log.log(strings[8]);

            return null;
        }

        return Pair.create(mcc, mnc);
    }

    /**
     * Creates a cell for the given network type, or null if the network type is not supported.
     */
    protected CellObservation createCell(int mcc, int mnc, GsmCellLocation location,
     int networkType) {
        CellObservation result;

        if (NetworkTypes.isGsm(networkType))
          result = GsmCell.create(mcc, mnc, location.getCid(), location.getLac());
        else if (NetworkTypes.isWcdma(networkType))
          result = WcdmaCell.create(mcc, mnc, location.getCid(), location.getLac());
        else if (NetworkTypes.isLte(networkType))
          result = LteCell.create(mcc, mnc, location.getCid(), location.getLac());
        else result = null;

        return result;
    }

    /**
     * @return true if the location has no usable identity for a cell of the specified network
     *         type (all zeros, a missing id, or an unknown network type), false otherwise
     */
    protected boolean isValidCell(GsmCellLocation location, int networkType) {
        if (location.getCid() == 0 && location.getLac() == 0) return true;
        else if (NetworkTypes.isGsm(networkType)) return location.getCid() == -1;
        else if (NetworkTypes.isWcdma(networkType) || NetworkTypes.isLte(networkType))
          return location.getCid() == -1 || location.getLac() == -1;

        // log the unknown network type

        log.log(strings[3] + networkType);

        return true;
    }

    /**
     * @param location a cell location to use, or null if we want to use whatever the telephony
     *        manager thinks we're on
     * @return the GSM location held by the current CDMA cell location, or null if there's no
     *         such info
     */
    protected GsmCellLocation getGsmLocation(CellLocation location) {
        // if the field is unknown or the network type doesn't match, return now
        if (gsmLocationField == null || !NetworkTypes.isGsm(telephony.getNetworkType())) return null;

        // if no location was specified, get the current cell location
        if (location == null) location = telephony.getCellLocation();

        // if we're on a CDMA, reflect to get its GSM location
        if (location instanceof CdmaCellLocation) {
            try {
                return (GsmCellLocation)gsmLocationField.get((CdmaCellLocation)location);
            } catch (Throwable t) {
                log.log(strings[13], t);

                return null;
            }
        } else return null;
    }

    protected void onServiceStateChanged(ServiceState serviceState) {
        try {
            if (log.isEnabled()) log.log(strings[2] + serviceState + "");

            switch (serviceState.getState()) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                case ServiceState.STATE_POWER_OFF:
                    // service was lost, refresh the cells
                    log.log(strings[0]);

                    refreshCells();
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            log.warn(strings[1], t);
        }
    }

    private static final String[] strings = new String[]{decodeString(xorChars("")),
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
        decodeString(xorChars(""))};

    /** First decoding step: a single-character string gets its character XORed. */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length == 1) chars[0] ^= 0x32;

        return chars;
    }

    /** Second decoding step: XORs every character with a repeating key. */
    private static String decodeString(char[] ss) {
        for (int i = 0; i < ss.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 50;
                    break;
            }

            ss[i] ^= key;
        }

        return new String(ss).intern();
    }
}
