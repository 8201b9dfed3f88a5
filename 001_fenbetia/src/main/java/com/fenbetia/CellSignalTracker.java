/*
 * Tracks the serving cell and its signal strength from telephony events and hands the gathered
 * cell readings to callers of collectCells. Signal events are stored and applied at once, or
 * deferred through a scheduled signal task after a long quiet period. Cell-location events are
 * held back through a second scheduled task, or applied at once when one is already pending. The
 * serving cell, its dBm value, timestamp and time source form one live reading, usable only when
 * all are non-null. When the cell changes or becomes invalid, commitCell moves that reading and
 * its neighbours into pendingCells, which collectCells drains.
 */
package com.fenbetia;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.fenbetia.wps.GeofenceConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CellSignalTracker extends BaseTracker
{
  /**
   * Serving cell built by lookupCell; addCurrentCell, commitCell and updateCell ignore it unless
   * cellSignal and cellTimeSource are also non-null.
   */
  private CellInfo currentCell;
  /**
   * Location and network type that produced currentCell; isCellChanged compares each new location
   * and type against these to decide whether a new lookup is needed.
   */
  private GsmCellLocation lastCellLocation;
  private int lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
  /**
   * Neighbours read when the current cell was looked up; null after clearState or once commitCell
   * has queued them, and an empty list when telephony reported none.
   */
  private List<NeighborCellEntry> neighborCells;
  /**
   * Committed readings waiting for collectCells, which empties the list after copying it.
   */
  private final List<NeighborCellEntry> pendingCells = new ArrayList<NeighborCellEntry>(10);
  /**
   * Latest signal in dBm; setSignal sets it together with cellTimestamp and cellTimeSource, and
   * clearState resets them to null, -1 and null.
   */
  private Integer cellSignal;
  private long cellTimestamp = -1;
  private TimeSource cellTimeSource;

  /**
   * Newest signal not yet applied; only the last one received before an update is kept, and
   * updateCell nulls it after use.
   */
  private SignalStrength lastSignalStrength;
  /**
   * Measures time since the last applied or cancelled signal update; onSignalStrength compares it
   * with the configured sleep time.
   */
  private final Timer updateTimer = new Timer();
  /**
   * Deferred signal update; while it is non-null, further signal events only replace
   * lastSignalStrength.
   */
  private Runnable signalUpdateTask;

  /**
   * Cell-location update waiting to run; applyCellLocation and cancelCellUpdate set it back to
   * null.
   */
  private Runnable cellUpdateTask;

  // string table, decoded once when the class is loaded
  private static final String[] STRINGS = {
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars(""))
  };

  public CellSignalTracker(TrackerHost host)
  {
    super(host);
  }

  @Override
  protected TrackerFactory create(TrackerHost host)
  {
    return new CellSignalTracker(host);
  }

  /**
   * Subscribes to signal strength, cell location and service state changes through a listener
   * bound to this tracker.
   */
  @Override
  protected Result<PhoneStateListener, Integer> getListenerAndEvents()
  {
    PhoneStateListener listener = new TelephonyManagerHolder(this);
    int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
      PhoneStateListener.LISTEN_CELL_LOCATION |
      PhoneStateListener.LISTEN_SERVICE_STATE;
    return Result.of(listener, events);
  }

  @Override
  public String getTag()
  {
    return STRINGS[14];
  }

  /**
   * Order matters here: pendingCells is emptied first, then clearState commits the live reading
   * into it, so a complete reading is still queued after reset.
   */
  @Override
  public synchronized void reset()
  {
    super.reset();
    pendingCells.clear();
    clearState();
    cancelSignalUpdate();
    cancelCellUpdate();
  }

  /**
   * Commits the live reading before wiping it, so clearing on a cell change or an invalid location
   * keeps the last observation in pendingCells.
   */
  @Override
  protected synchronized void clearState()
  {
    logger.debug(STRINGS[17]);

    commitCell();
    clearCell();
    cellSignal = null;
    cellTimestamp = -1;
    cellTimeSource = null;
    neighborCells = null;
  }

  /**
   * The live reading and its neighbours come first, followed by the committed readings; only the
   * committed ones are removed, so the next call can return the live reading again.
   */
  @Override
  public synchronized void collectCells(List<NeighborCellEntry> cellList)
  {
    addCurrentCell(cellList);
    cellList.addAll(pendingCells);
    pendingCells.clear();
  }

  private synchronized void addCurrentCell(List<NeighborCellEntry> cellList)
  {
    if (currentCell != null && cellSignal != null && cellTimeSource != null) {
      cellList.add(new NeighborCellEntry(currentCell, 0, cellSignal, cellTimestamp, cellTimeSource));
      if (neighborCells != null) {
        cellList.addAll(neighborCells);
      }
    }
  }

  /**
   * The serving entry and then the neighbours go through addCell against pendingCells before being
   * appended; with a nonzero CellInfo.flag, only the first neighbour goes through addCell. Nulling
   * neighborCells keeps the same neighbours from being committed twice.
   */
  private synchronized void commitCell()
  {
    int flag = CellInfo.flag;
    if (currentCell == null || cellSignal == null || cellTimeSource == null) {
      logger.debug(STRINGS[16]);
      return;
    }

    NeighborCellEntry entry = new NeighborCellEntry(currentCell, 0, cellSignal, cellTimestamp, cellTimeSource);
    addCell(entry, pendingCells);

    pendingCells.add(entry);
    if (neighborCells != null) {
      for (NeighborCellEntry neighborCellEntry : neighborCells) {
        addCell(neighborCellEntry, pendingCells);
        if (flag != 0) {
          break;
        }
      }
      pendingCells.addAll(neighborCells);
      neighborCells = null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[15] + pendingCells);
    }
  }

  /**
   * Every cell kind is built from the same cid and lac of the GSM-style location; a network type
   * that none of the three checks accepts yields null, which lookupCell handles by clearing state.
   */
  private CellInfo createCell(int mcc, int mnc, GsmCellLocation gsmCellLocation, int networkType)
  {
    if (NetworkTypes.isCdma(networkType)) {
      return CdmaCell.create(mcc, mnc, gsmCellLocation.getCid(), gsmCellLocation.getLac());
    }
    if (NetworkTypes.isGsm(networkType)) {
      return GsmCell.create(mcc, mnc, gsmCellLocation.getCid(), gsmCellLocation.getLac());
    }
    if (NetworkTypes.isLte(networkType)) {
      return LteCell.create(mcc, mnc, gsmCellLocation.getCid(), gsmCellLocation.getLac());
    }
    return null;
  }

  /**
   * The first three characters are the MCC and the rest the MNC; for example, "310260" gives 310
   * and 260. The call returns null when the string is shorter than four characters, either part is
   * not a number, or both codes are zero.
   */
  private Result<Integer, Integer> getOperatorCodes()
  {
    int mcc, mnc;
    String op = telephony.getNetworkOperator();
    if (op.length() < 4) {
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[24] + op);
      }
      return null;
    }
    try {
      mcc = Integer.valueOf(op.substring(0, 3));
      mnc = Integer.valueOf(op.substring(3));
    } catch (NumberFormatException e) {
      logger.error(STRINGS[25] + op, e);
      return null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[23] + mcc + STRINGS[21] + mnc);
    }
    if (mcc == 0 && mnc == 0) {
      logger.debug(STRINGS[22]);
      return null;
    }
    return Result.of(mcc, mnc);
  }

  private void setCell(CellInfo cellInfo, GsmCellLocation gsmCellLocation, int networkType)
  {
    assert gsmCellLocation != null && cellInfo != null;
    currentCell = cellInfo;
    lastCellLocation = gsmCellLocation;
    lastNetworkType = networkType;

    logger.debug(STRINGS[40] + currentCell);
  }

  private void clearCell()
  {
    currentCell = null;
    lastCellLocation = null;
    lastNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
  }

  /**
   * Returns signal strength in dBm.
   */
  private int getSignalDbm(SignalStrength signal, int networkType)
  {
    // An ASU of 99 means unknown. On CDMA networks the method found by reflection is tried first,
    // and its Integer result is returned directly as dBm; otherwise, or if the call throws,
    // rssiToDbm converts the ASU.
    int asu = signal.getGsmSignalStrength();

    if (NetworkTypes.isCdma(networkType) && asu == 99) {
      if (signalMethod != null) {
        try {
          return (Integer) signalMethod.invoke(signal);
        } catch (Throwable e) {
          // try the fallback formula below
          logger.debug(STRINGS[20]);
        }
      }
    }

    return NeighborCellEntry.rssiToDbm(asu);
  }

  /**
   * Set once by the static block from the first of two declared SignalStrength methods that
   * exists; when it stays null, getSignalDbm always uses the ASU conversion.
   */
  private static Method signalMethod = null;

  static {
    Method method = null;
    Logger classLogger = Logger.forClass(CellSignalTracker.class);
    try {
      method = SignalStrength.class.getDeclaredMethod(decode(toChars("")));
    } catch (Throwable e) {
      classLogger.debug(decode(toChars("")));
      try {
        method = SignalStrength.class.getDeclaredMethod(decode(toChars("")));
      } catch (Throwable e1) {
        classLogger.debug(decode(toChars("")));
      }
    }
    signalMethod = method;
  }

  /**
   * Failures are logged and not thrown back to the caller. When more time than the sleep threshold
   * has passed since the last update, the signal is deferred by the maximum latency instead of
   * applied at once; a nonzero CellInfo.flag also applies it immediately.
   */
  private synchronized void onSignalStrength(SignalStrength signal)
  {
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[13] + signal + "");
    }
    try {
      if (!isEnabled()) {
        logger.debug(STRINGS[10]);
        return;
      }

      lastSignalStrength = signal;
      if (signalUpdateTask != null) {
        logger.debug(STRINGS[12]);
        return;
      }

      if (updateTimer.elapsed() > GeofenceConfig.getSleepTimeToRequireCellUpdate()) {
        logger.debug(STRINGS[11]);
        scheduleSignalUpdate(GeofenceConfig.getMaxCellUpdateLatency());
        if (CellInfo.flag == 0) {
          return;
        }
      }
      updateCell();
    } catch (Throwable e) {
      logger.error(STRINGS[9], e);
    }
  }

  /**
   * The caller holds the lock, and no signal task may be pending.
   */
  private void scheduleSignalUpdate(long delay)
  {
    assert signalUpdateTask == null;
    logger.debug(STRINGS[33] + delay + STRINGS[18]);
    signalUpdateTask = new SignalUpdateTask(this);
    Scheduler.schedule(signalUpdateTask, delay);
  }

  /**
   * Drops the deferred task together with the signal it would have applied, then restarts the
   * timer.
   */
  private synchronized void cancelSignalUpdate()
  {
    assert signalUpdateTask != null;
    Scheduler.cancel(signalUpdateTask);
    signalUpdateTask = null;
    lastSignalStrength = null;
    updateTimer.reset();
  }

  /**
   * Applies lastSignalStrength. It first commits the old reading if the cell moved, clears state
   * on an invalid location, and looks the cell up again when it changed. It then stores the dBm
   * value, dispatches, and resets the bookkeeping for the pending signal.
   */
  final synchronized void updateCell()
  {
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[35]);
    }

    if (!isEnabled()) {
      logger.debug(STRINGS[29]);
      return;
    }

    assert lastSignalStrength != null;

    CellLocation cellLocation = telephony.getCellLocation();
    // Only GsmCellLocation is handled; other location kinds return here and leave the pending
    // signal and timer as they are.
    if (!(cellLocation instanceof GsmCellLocation)) {
      logger.debug(STRINGS[34]);
      return;
    }

    int networkType = telephony.getNetworkType();
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[32] + networkType + STRINGS[28] + lastNetworkType);
    }
    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;

    // A complete reading is committed only when the location or network type differs, so repeated
    // signals on one cell refresh the live reading instead of queuing duplicates.
    if (currentCell != null && lastCellLocation != null &&
        cellSignal != null && cellTimeSource != null &&
        (gsmCellLocation == null ||
         (networkType != lastNetworkType || !lastCellLocation.equals(gsmCellLocation)))) {
      commitCell();
    }

    if (gsmCellLocation == null || isCellInvalid(gsmCellLocation, networkType)) {
      clearState();
      // With a zero flag, an invalid location stops here, after resetting the same signal
      // bookkeeping as the normal path does.
      if (CellInfo.flag == 0) {
        lastSignalStrength = null;
        signalUpdateTask = null;
        updateTimer.reset();
        return;
      }
    }

    if (isCellChanged(gsmCellLocation, networkType)) {
      lookupCell(gsmCellLocation, networkType);
    }

    // The signal is applied after any lookup, so it is stamped onto the cell that was just set.
    applySignal(lastSignalStrength, networkType);
    dispatchUpdate(true);
    lastSignalStrength = null;
    signalUpdateTask = null;
    updateTimer.reset();
  }

  /**
   * A cid of 0 together with a lac of 0 means no location. CDMA needs only a cid other than -1;
   * GSM and LTE need both cid and lac other than -1; any other network type counts as invalid. For
   * example, LTE with cid 5 and lac -1 is invalid.
   */
  private boolean isCellInvalid(GsmCellLocation gsmCellLocation, int networkType)
  {
    if (gsmCellLocation.getCid() == 0 && gsmCellLocation.getLac() == 0) {
      //special case for no cell location
      return true;
    }

    if (NetworkTypes.isCdma(networkType)) {
      return gsmCellLocation.getCid() == -1;
    }

    if (NetworkTypes.isGsm(networkType) || NetworkTypes.isLte(networkType)) {
      return gsmCellLocation.getCid() == -1 || gsmCellLocation.getLac() == -1;
    }

    logger.debug(STRINGS[26] + networkType);
    return true;
  }

  private boolean isCellChanged(GsmCellLocation gsmCellLocation, int networkType)
  {
    return currentCell == null ||
           lastCellLocation == null ||
           !lastCellLocation.equals(gsmCellLocation) ||
           networkType != lastNetworkType;
  }

  /**
   * When operator codes are missing or the network type is unsupported, the whole state is
   * cleared, which commits the old reading first. Otherwise the new cell is set and neighbours are
   * read using the same MCC and MNC.
   */
  private void lookupCell(GsmCellLocation gsmCellLocation, int networkType)
  {
    Result<Integer, Integer> codes = getOperatorCodes();
    if (codes == null) {
      clearState();
      return;
    }
    CellInfo cellInfo = createCell(codes.first, codes.second, gsmCellLocation, networkType);
    if (cellInfo == null) {
      clearState();
      return;
    }

    setCell(cellInfo, gsmCellLocation, networkType);
    neighborCells = getNeighborCells(codes.first, codes.second);
  }

  private void applySignal(SignalStrength signal, int networkType)
  {
    setSignal(getSignalDbm(signal, networkType));
  }

  private void setSignal(int dbm)
  {
    cellSignal = dbm;
    stampTime();
  }

  private void stampTime()
  {
    cellTimestamp = System.currentTimeMillis();
    cellTimeSource = TimeSource.current();
  }

  /**
   * Any deferred signal update is cancelled. If a cell update is already pending, it is cancelled
   * and this location is applied at once; with a zero flag nothing is then rescheduled. Otherwise
   * the location waits for the configured network-type latency.
   */
  private synchronized void onCellLocation(CellLocation cellLoc)
  {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[37] + cellLoc + "");
      }
      if (!isEnabled()) {
        logger.debug(STRINGS[10]);
        return;
      }

      if (signalUpdateTask != null) {
        logger.debug(STRINGS[39]);
        cancelSignalUpdate();
      }

      if (cellUpdateTask != null) {
        logger.debug(STRINGS[36]);
        cancelCellUpdate();
        applyCellLocation(cellLoc);
        if (CellInfo.flag == 0) {
          return;
        }
      }

      scheduleCellUpdate(cellLoc, GeofenceConfig.getCellNetworkTypeUpdateLatency());
    } catch (Throwable t) {
      logger.error(STRINGS[38], t);
    }
  }

  private void scheduleCellUpdate(CellLocation cellLoc, long delay)
  {
    assert cellUpdateTask == null;
    logger.debug(STRINGS[19] + delay + STRINGS[18]);
    cellUpdateTask = new CellUpdateTask(this, cellLoc);
    Scheduler.schedule(cellUpdateTask, delay);
  }

  private synchronized void cancelCellUpdate()
  {
    if (cellUpdateTask != null) {
      Scheduler.cancel(cellUpdateTask);
      cellUpdateTask = null;
    }
  }

  /**
   * A new cell is dispatched with true, after the old reading is committed and the cell is looked
   * up; an unchanged cell is dispatched with false. With a nonzero flag, a new cell also gets a
   * second stamp and a dispatch with false.
   */
  private synchronized void applyCellLocation(CellLocation cellLoc)
  {
    int flag = CellInfo.flag;

    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[30] + cellLoc + "");
    }

    if (!isEnabled()) {
      logger.debug(STRINGS[29]);
      return;
    }

    GsmCellLocation gsmCellLocation;
    try {
      // A null location passes the cast and is treated as invalid below.
      gsmCellLocation = (GsmCellLocation) cellLoc;
    } catch (ClassCastException e) {
      logger.info(STRINGS[31]);
      return;
    }

    int networkType = telephony.getNetworkType();
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[32] + networkType + STRINGS[28] + lastNetworkType);
    }

    if (gsmCellLocation == null || isCellInvalid(gsmCellLocation, networkType)) {
      clearState();
      if (flag == 0) {
        cellUpdateTask = null;
        return;
      }
    }

    if (isCellChanged(gsmCellLocation, networkType)) {
      logger.debug(STRINGS[27]);
      commitCell();
      lookupCell(gsmCellLocation, networkType);

      // no signal update yet -- use the minimum cell RSSI for now
      setSignal(GeofenceConfig.getMinCellRssi());
      dispatchUpdate(true);
      if (flag != 0) {
        stampTime();
        dispatchUpdate(false);
      }
    } else {
      // cell is the same: update timestamp
      stampTime();
      dispatchUpdate(false);
    }

    cellUpdateTask = null;
  }

  /**
   * Returns an empty immutable list, not null, when there are no neighbours; all entries share one
   * timestamp and time source. With a zero flag, RSSI 99 entries are skipped, only types 1 and 2
   * with a valid cid and lac are kept, types 3, 8, 9 and 10 are skipped, and other types are
   * logged as warnings and dropped.
   */
  private List<NeighborCellEntry> getNeighborCells(int systemId, int networkId)
  {
    int flag = CellInfo.flag;
    List<NeighboringCellInfo> neighboringCellInfoList = telephony.getNeighboringCellInfo();

    if (neighboringCellInfoList == null || neighboringCellInfoList.isEmpty()) {
      logger.debug(STRINGS[7]);
      return Collections.emptyList();
    }

    long timestamp = System.currentTimeMillis();
    TimeSource timeSource = TimeSource.current();
    boolean debugEnabled = logger.isDebugEnabled();

    if (debugEnabled) {
      logger.debug(STRINGS[5] + neighboringCellInfoList.size() + STRINGS[3]);
    }
    List<NeighborCellEntry> neighborCellList = new ArrayList<NeighborCellEntry>(neighboringCellInfoList.size());
    for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfoList) {
      // getRssi gives an ASU value, which rssiToDbm converts below.
      int dbm = neighboringCellInfo.getRssi();
      if (dbm == 99) {
        if (!debugEnabled) {
          continue;
        }
        logger.debug(STRINGS[6] + neighboringCellInfo);
        if (flag == 0) {
          continue;
        }
      }

      int type = neighboringCellInfo.getNetworkType();
      if (type == 1 || type == 2) {
        if (debugEnabled) {
          logger.debug(STRINGS[4] + neighboringCellInfo);
        }
        int lac = neighboringCellInfo.getLac();
        int cid = neighboringCellInfo.getCid();
        if (cid == -1 || lac == -1) {
          logger.debug(STRINGS[2]);
          if (flag == 0) {
            continue;
          }
        }
        GsmCell cell = GsmCell.create(systemId, networkId, cid, lac);
        if (cell == null) {
          continue;
        }
        NeighborCellEntry entry = new NeighborCellEntry(cell, 0, NeighborCellEntry.rssiToDbm(dbm), timestamp, timeSource);
        if (flag == 0) {
          if (debugEnabled) {
            logger.debug(STRINGS[8] + entry);
          }
          neighborCellList.add(entry);
          if (flag != 0) {
            return neighborCellList;
          }
          continue;
        }
      }

      if (type == 3 || type == 8 || type == 9 || type == 10) {
        if (!debugEnabled) {
          continue;
        }
        logger.debug(STRINGS[1] + neighboringCellInfo + "" + neighboringCellInfo.getPsc() + "" + neighboringCellInfo.getRssi());
        if (flag == 0) {
          continue;
        }
      }
      logger.warn(STRINGS[0] + type);
    }

    return neighborCellList;
  }

  // single-character input gets an extra mask on its only character
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x17;
    return chars;
  }

  // XORs each character with a five-value repeating key
  private static String decode(char[] chars)
  {
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 103;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 70;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 23;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

}
