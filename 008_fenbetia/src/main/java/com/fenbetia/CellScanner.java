package com.fenbetia;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.wps.SignalConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CellScanner extends ScannerBase {
  static {
    final Logger theLogger = Logger.getLogger(CellScanner.class);
    try {
      signalStrengthMethod = SignalStrength.class.getDeclaredMethod(xor(toChars("")));
    } catch (final Throwable t) {
      theLogger.log(xor(toChars("")));
      try {
        signalStrengthMethod = SignalStrength.class.getDeclaredMethod(xor(toChars("")));
      } catch (final Throwable t2) {
        theLogger.log(xor(toChars("")));
      }
    }
  }

  public CellScanner(final ScanConfig scanConfig) {
    super(scanConfig);
    final boolean debugAll = CellData.debugAll;
    if (RuntimeFlags.debugLevel != 0) {
      CellData.debugAll = !debugAll;
    }
  }

  @Override
  protected Scanner createScanner(final ScanConfig scanConfig) {
    return new CellScanner(scanConfig);
  }

  @Override
  protected Pair<PhoneStateListener, Integer> createListenerPair() {
    return Pair.<PhoneStateListener, Integer>of(new CellStateListener(this),
            PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
  }

  @Override
  public synchronized void reset() {
    super.reset();
    records.clear();
    clearState();
  }

  @Override
  public String getName() {
    return strings[23];
  }

  @Override
  public synchronized void collect(final List<CellRecord> res) {
    addCurrentRecord(res);
    res.addAll(records);
    records.clear();
  }

  private synchronized void addCurrentRecord(final List<CellRecord> res) {
    if (currentCell != null && signalLevel != null && timeSource != null) {
      res.add(new CellRecord(currentCell, 0, signalLevel, cellTimestamp, timeSource));
      if (neighborRecords != null) {
        res.addAll(neighborRecords);
      }
    }
  }

  private synchronized void flushRecords() {
    final boolean debugAll = CellData.debugAll;
    // skip if either location or signal strength haven't been set yet
    if (currentCell == null || signalLevel == null || timeSource == null) {
      logger.log(strings[9]);
      return;
    }
    final CellRecord rec = new CellRecord(currentCell, 0, signalLevel,
            cellTimestamp, timeSource);
    removeDuplicate(rec, records);
    records.add(rec);
    // add neighbor records if any
    if (neighborRecords != null) {
      for (final CellRecord neighbor : neighborRecords) {
        removeDuplicate(neighbor, records);
        if (debugAll) {
          break;
        }
      }
      records.addAll(neighborRecords);
      neighborRecords = null;
    }
    // log
    if (logger.isLoggable()) {
      logger.log(strings[8] + records);
    }
  }

  @Override
  protected synchronized void clearState() {
    logger.log(strings[24]);
    flushRecords();
    clearCurrent();
    signalLevel = null;
    cellTimestamp = -1;
    timeSource = null;
    neighborRecords = null;
  }

  private CellData createCell(final int mcc, final int mnc, final GsmCellLocation loc,
          final int networkType) {
    if (CellTypes.isLte(networkType)) {
      return LteCell.create(mcc, mnc, loc.getCid(), loc.getLac());
    } else if (CellTypes.isGsm(networkType)) {
      return GsmCell.create(mcc, mnc, loc.getCid(), loc.getLac());
    } else if (CellTypes.isWcdma(networkType)) {
      return WcdmaCell.create(mcc, mnc, loc.getCid(), loc.getLac());
    } else {
      // unknown cell type
      return null;
    }
  }

  private Pair<Integer, Integer> parseOperator() {
    final String operator = telephonyManager.getNetworkOperator();

    // should be at least 4 characters
    if (operator.length() < 4) {
      if (logger.isLoggable()) {
        logger.log(strings[26] + operator);
      }
      return null;
    }

    // parse MCC and MNC values
    int mcc, mnc;
    try {
      mcc = Integer.valueOf(operator.substring(0, 3));
      mnc = Integer.valueOf(operator.substring(3));
    } catch (final NumberFormatException e) {
      logger.error(strings[27] + operator, e);
      return null;
    }

    // log
    if (logger.isLoggable()) {
      logger.log(strings[25] + mcc + strings[28] + mnc);
    }

    // ignore bogus mcc/mnc
    if (mcc == 0 && mnc == 0) {
      logger.log(strings[29]);
      return null;
    } else {
      return Pair.of(mcc, mnc);
    }
  }

  private void setCurrent(final CellData cell, final GsmCellLocation loc,
          final int networkType) {
    assert loc != null && cell != null;
    currentCell = cell;
    lastLocation = loc;
    lastNetworkType = networkType;
    logger.log(strings[22] + currentCell);
  }

  private void clearCurrent() {
    currentCell = null;
    lastLocation = null;
    lastNetworkType = 0;
  }

  /** Gets relative signal strength from the given SignalStrength object. */
  private int readSignalStrength(final SignalStrength sstr, final int networkType) {
    final int gsmSignalStrength = sstr.getGsmSignalStrength();
    // if we're using LTE, we need to call a separate method to get the RSSI
    // (99 means the GSM signal strength is unknown)
    if (CellTypes.isLte(networkType) && gsmSignalStrength == 99
            && signalStrengthMethod != null) {
      try {
        // just assume this is an integer, since it looks like it is
        return (Integer) signalStrengthMethod.invoke(sstr);
      } catch (final Throwable t) {
        logger.log(strings[7]);
      }
    }
    // either this isn't LTE, or we couldn't get the LTE signal strength
    return CellRecord.convertRssi(gsmSignalStrength);
  }

  private synchronized void onSignalStrengthsChanged(final SignalStrength signalStrength) {
    // track signal strengths for the current cell
    if (logger.isLoggable()) {
      logger.log(strings[12] + signalStrength + "");
    }
    try {
      if (!isScanning()) {
        logger.log(strings[1]);
        return;
      }
      // make sure we're dealing with a GSM/WCDMA cell
      final CellLocation newcl = telephonyManager.getCellLocation();
      if (!(newcl instanceof GsmCellLocation)) {
        logger.log(strings[10]);
        return;
      }
      final int networkType = telephonyManager.getNetworkType();
      if (logger.isLoggable()) {
        logger.log(strings[2] + networkType + strings[5] + lastNetworkType);
      }
      final GsmCellLocation loc = (GsmCellLocation) newcl;
      // if we don't have a cell id, or we have a new cell id, flush & reset
      if ((currentCell != null && lastLocation != null && signalLevel != null &&
              timeSource != null && (loc == null || networkType != lastNetworkType ||
                      !lastLocation.equals(loc)))) {
        flushRecords();
      }
      // check whether this cell is valid or not
      if (loc == null || isCellInvalid(loc, networkType)) {
        clearState();
        if (!CellData.debugAll) {
          return;
        }
      }
      // update current cell if it has changed
      if (isLocationChanged(loc, networkType)) {
        updateCell(loc, networkType);
      }
      // record this signal strength
      updateSignal(signalStrength, networkType);
      // update scan wakeup flag
      updateScanning(true);
    } catch (final Throwable t) {
      logger.error(strings[11], t);
    }
  }

  private boolean isCellInvalid(final GsmCellLocation loc, final int networkType) {
    if (loc.getCid() == 0 && loc.getLac() == 0) {
      // ignore
      return true;
    } else if (CellTypes.isLte(networkType)) {
      // ignore if cid is invalid
      return loc.getCid() == -1;
    } else if (CellTypes.isGsm(networkType) || CellTypes.isWcdma(networkType)) {
      // ignore if either cid or lac are invalid
      return loc.getCid() == -1 || loc.getLac() == -1;
    } else {
      // we don't know what kind of cell this is
      logger.log(strings[30] + networkType);
      return true;
    }
  }

  private boolean isLocationChanged(final GsmCellLocation loc, final int networkType) {
    return currentCell == null || lastLocation == null || !lastLocation.equals(loc) ||
            networkType != lastNetworkType;
  }

  private void updateCell(final GsmCellLocation loc, final int networkType) {
    // get mcc and mnc
    final Pair<Integer, Integer> mccmnc = parseOperator();
    if (mccmnc == null) {
      clearState();
      return;
    }
    // create new cell
    final CellData cell = createCell(mccmnc.first, mccmnc.second, loc, networkType);
    if (cell == null) {
      clearState();
      return;
    }
    // update state
    setCurrent(cell, loc, networkType);
    // get neighboring records
    neighborRecords = getNeighboringRecords(mccmnc.first, mccmnc.second);
  }

  private void updateSignal(final SignalStrength sstr, final int networkType) {
    final int dbm = readSignalStrength(sstr, networkType);
    setSignalLevel(dbm);
  }

  private void setSignalLevel(final int dbm) {
    signalLevel = dbm;
    touchTimestamp();
  }

  private void touchTimestamp() {
    cellTimestamp = System.currentTimeMillis();
    timeSource = TimeSource.getInstance();
  }

  private synchronized void onCellLocationChanged(final CellLocation newcl) {
    final boolean debugAll = CellData.debugAll;
    try {
      if (logger.isLoggable()) {
        logger.log(strings[4] + newcl + "");
      }
      if (!isScanning()) {
        logger.log(strings[1]);
        return;
      }
      GsmCellLocation loc = null;
      try {
        loc = (GsmCellLocation) newcl;
      } catch (final ClassCastException e) {
        // currently unsupported for CDMA
        logger.warn(strings[3]);
        return;
      }
      final int networkType = telephonyManager.getNetworkType();
      if (logger.isLoggable()) {
        logger.log(strings[2] + networkType + strings[5] + lastNetworkType);
      }
      // if we don't have a cell id, either, then do nothing
      if (loc == null || isCellInvalid(loc, networkType)) {
        clearState();
        if (!debugAll) {
          return;
        }
      }
      // if the cell id has changed, flush old readings and reset
      if (isLocationChanged(loc, networkType)) {
        logger.log(strings[0]);
        flushRecords();
        updateCell(loc, networkType);
        // we don't have a signal strength to go along with this
        // cell location - just use lowest reported signal strength
        setSignalLevel(SignalConfig.getMinCellRssi());
        updateScanning(true);
        if (!debugAll) {
          return;
        }
      }
      // the cell didn't change - just update timestamp
      touchTimestamp();
      updateScanning(false);
    } catch (final Throwable t) {
      logger.error(strings[6], t);
    }
  }

  private List<CellRecord> getNeighboringRecords(final int mcc, final int mnc) {
    final boolean debugAll = CellData.debugAll;
    // get neighboring cell records
    final List<NeighboringCellInfo> neighbors = telephonyManager.getNeighboringCellInfo();
    // bail early if no neighbors
    if (neighbors == null || neighbors.isEmpty()) {
      logger.log(strings[15]);
      return Collections.emptyList();
    }

    final long timestamp = System.currentTimeMillis();
    final TimeSource timeSource = TimeSource.getInstance();

    final boolean isLoggable = logger.isLoggable();
    if (isLoggable) {
      logger.log(strings[21] + neighbors.size() + strings[19]);
    }
    // create a record each for all detected cell-towers
    final List<CellRecord> recs = new ArrayList<CellRecord>(neighbors.size());
    for (final NeighboringCellInfo rec : neighbors) {
      final int rssi = rec.getRssi();
      // unknown signal strength
      if (rssi == NeighboringCellInfo.UNKNOWN_RSSI) {
        if (!isLoggable) {
          continue;
        }
        logger.log(strings[16] + rec);
        if (!debugAll) {
          continue;
        }
      }
      final int networkType = rec.getNetworkType();
      if (networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
              networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
        if (isLoggable) {
          logger.log(strings[20] + rec);
        }
        // extract LAC and CID
        final int lac = rec.getLac();
        final int cid = rec.getCid();
        if (cid == NeighboringCellInfo.UNKNOWN_CID || lac == NeighboringCellInfo.UNKNOWN_CID) {
          logger.log(strings[18]);
          if (!debugAll) {
            continue;
          }
        }
        final GsmCell gsmCell = GsmCell.create(mcc, mnc, cid, lac);
        if (gsmCell == null) {
          continue;
        }
        final CellRecord cellrec = new CellRecord(gsmCell, 0,
                CellRecord.convertRssi(rssi), timestamp, timeSource);
        if (!debugAll) {
          if (isLoggable) {
            logger.log(strings[17] + cellrec);
          }
          recs.add(cellrec);
          if (debugAll) {
            break;
          }
          continue;
        }
      }
      if (networkType == TelephonyManager.NETWORK_TYPE_UMTS ||
              networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
              networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
              networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
        if (!isLoggable) {
          continue;
        }
        logger.log(strings[13] + rec + "" + rec.getPsc() + "" + rec.getRssi());
        if (!debugAll) {
          continue;
        }
      }
      logger.debug(strings[14] + networkType);
    }

    return recs;
  }

  /** Applies the single-character mask used by the string table. */
  private static char[] toChars(final String s) {
    final char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x22;
    return chars;
  }

  /** XORs the characters with a repeating five-value key. */
  private static String xor(final char[] chars) {
    int i = 0;
    do {
      final int key;
      switch (i % 5) {
        case 0:
          key = 57;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 61;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /** Cell records collected so far. */
  private final List<CellRecord> records = new ArrayList<CellRecord>(10);
  /** The last cell location update we received. */
  private GsmCellLocation lastLocation = null;
  /** The networkType for the last location update we received. */
  private int lastNetworkType = 0;
  /** The geolocatable cell currently being used. */
  private CellData currentCell = null;
  /** The timestamp at which the last location update occurred. */
  private long cellTimestamp = -1; // set to impossible value
  /** Time source used to timestamp data point. */
  private TimeSource timeSource = null;
  /** Signal strength rssi of the current cell. */
  private Integer signalLevel = null;
  /** Neighbor records to add once the current cell data is flushed. */
  private List<CellRecord> neighborRecords = null;
  /** Reflective SignalStrength accessor for the LTE signal, if found. */
  private static Method signalStrengthMethod;

  private static final String[] strings = {xor(toChars("")),
          xor(toChars("")), xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")), xor(toChars("")),
          xor(toChars("")), xor(toChars("")),
          xor(toChars("")), xor(toChars("")),
          xor(toChars("")),
          xor(toChars("")), xor(toChars("")),
          xor(toChars("")),
          xor(toChars(""))};

}
