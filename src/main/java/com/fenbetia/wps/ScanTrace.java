/*
 * Holds a time-windowed history of scanned APs per MAC, plus one timestamp per scan. add stores
 * each AP unless it equals the last sample for its MAC, records the scan time, and then ages
 * everything by _maxAge. Aging removes traces that become empty and subtracts removed samples, so
 * _totalSamples stays equal to the total size of all traces. Readers get the MAC count, the sample
 * and scan counts, and the per-AP RSSI lists within a window they choose.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ScanTrace {
  ScanTrace(long maxAge) {
    _maxAge = maxAge;

    clear();
  }

  void add(List<ScannedAccessPoint> scannedAPs, Timer now, List<ScannedAccessPoint> newAPs) {
    // we treat this scan as one iteration. we could also treat every AP as a separate
    // iteration but since only duplicate APs are allowed to be filtered anyway, there
    // should be no noticeable difference.

    for (ScannedAccessPoint ap : scannedAPs) {
      // The private add returns true only when it stores the sample; newAPs may be null when the
      // caller does not want the new APs.
      if (add(ap) && newAPs != null) {
        newAPs.add(ap);
      }
    }

    // The anonymous HasAge carries only the scan time, so _iterations counts scans in the window
    // however many APs they held.
    _iterations.add(
        new HasAge() {
          public Timer getAge() {
            return now;
          }
        });

    // Aging runs after the insert, so the new scan itself is measured against the same now.
    age(now);
  }

  void clear() {
    // clear builds new collections, and the constructor calls it, so these fields are never null.
    _iterations = new AgedList<HasAge>(_maxAge);
    _traces = new HashMap<MAC, AgedList<ScannedAccessPoint>>();
    _totalSamples = 0;
  }

  int size() {
    return _traces.size();
  }

  int getNumTotalSamples() {
    return _totalSamples;
  }

  int getNumScans() {
    return _iterations.size();
  }

  /**
   * The result has one list per MAC currently held, with the RSSI of the samples getInWindow
   * returns for maxAge; a list can be empty.
   */
  List<List<Integer>> getAllRssiTracesInWindow(long maxAge, Timer now) {
    List<List<Integer>> allRssiTraces = new ArrayList<List<Integer>>();

    for (MAC mac : _traces.keySet()) {
      allRssiTraces.add(getRssiTraceInWindow(mac, maxAge, now));
    }

    return allRssiTraces;
  }

  private List<Integer> getRssiTraceInWindow(MAC mac, long maxAge, Timer now) {
    AgedList<ScannedAccessPoint> trace = _traces.get(mac);

    if (trace == null) {
      return null;
    }

    List<Integer> rssiTrace = new ArrayList<Integer>();

    for (ScannedAccessPoint ap : trace.getInWindow(now, maxAge)) {
      rssiTrace.add(new Integer(ap.getSignalStrength()));
    }

    return rssiTrace;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();

    for (Map.Entry<MAC, AgedList<ScannedAccessPoint>> entry : _traces.entrySet()) {
      s.append("[");
      boolean first = true;
      for (ScannedAccessPoint sap : entry.getValue()) {
        if (!first) {
          s.append(", ");
        }
        first = false;
        s.append(sap.toString());
      }
      s.append("]\n");
    }

    // This trims the newline after the last trace; with no traces the builder is empty and is left
    // alone.
    if (s.length() > 1) {
      s.deleteCharAt(s.length() - 1);
    }

    return s.toString();
  }

  // returns true if the AP should be reported, false if it should be filtered
  private boolean add(ScannedAccessPoint ap) {
    AgedList<ScannedAccessPoint> existingTrace = _traces.get(ap.getMAC());

    if (existingTrace != null) {
      // A stored trace is never empty, because age removes traces that empty out.
      assert existingTrace.size() > 0;

      // A reading equal to the latest one, by ScannedAccessPoint.equals, is not stored, counted or
      // reported, so repeated readings don't inflate the counts.
      if (existingTrace.getLatest().equals(ap)) {
        return false;
      } else {
        existingTrace.add(ap);
      }
    } else {
      AgedList<ScannedAccessPoint> newTrace = new AgedList<ScannedAccessPoint>(_maxAge);
      newTrace.add(ap);
      _traces.put(ap.getMAC(), newTrace);
    }

    _totalSamples++;

    return true;
  }

  private void age(Timer now) {
    Iterator<Map.Entry<MAC, AgedList<ScannedAccessPoint>>> it = _traces.entrySet().iterator();

    while (it.hasNext()) {
      final AgedList<ScannedAccessPoint> trace = it.next().getValue();

      // Subtracting the count returned by age keeps _totalSamples in step with the traces.
      _totalSamples -= trace.age(now);

      if (trace.size() == 0) {
        // Removing through the iterator is the only legal removal during this loop, and it keeps
        // size() equal to the number of MACs that have samples.
        it.remove();
      }
    }

    _iterations.age(now);
  }

  // how long to hold all samples
  private final long _maxAge;
  /**
   * This holds one entry per scan, aged by the same _maxAge.
   */
  private AgedList<HasAge> _iterations;
  private Map<MAC, AgedList<ScannedAccessPoint>> _traces;
  private int _totalSamples;
}
