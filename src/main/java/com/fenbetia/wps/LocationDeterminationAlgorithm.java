/*
 * Defines what a positioning strategy must provide: turning scanned and located access points and
 * cell towers, the latest GPS fix and acceleration samples into a return code with an optional
 * location, accepting injected locations, and resetting its state.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedCellTower;

import java.util.Collection;
import java.util.List;

abstract class LocationDeterminationAlgorithm {
  public abstract Pair<WPSReturnCode,HybridLocation> calculateLocation(List<ScannedAccessPoint> scannedAPs, LocatedAPCollection locatedAPs, Collection<ScannedCellTower> scannedCells, Collection<LocatedCellTower> locatedCells, HybridLocation latestGpsLocation, List<AccelerometerAdapter.Acceleration> acceleration, boolean trackingMode, Timer timerNow);
  public abstract void injectLocation(HybridLocation location);
  public abstract void clear(boolean clearGps);
}
