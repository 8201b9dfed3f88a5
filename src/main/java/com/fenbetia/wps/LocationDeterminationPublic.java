/*
 * Computes a location as the plain average of the located access points' coordinates, truncated to
 * four decimal places, and ignores cells, GPS and acceleration. Injection and clearing do nothing,
 * so it keeps no state between calls.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedAccessPoint;
import com.fenbetia.wps.local.LocatedCellTower;

import java.util.Collection;
import java.util.List;

class LocationDeterminationPublic extends LocationDeterminationAlgorithm{
  
  /**
   * Both arguments are ignored.
   */
  LocationDeterminationPublic(TrackingPowerManager trackingPowerManager, PowerManager powerManager){
    super();
  }
  
  @Override
  public Pair<WPSReturnCode, HybridLocation> calculateLocation(List<ScannedAccessPoint> scannedAPs, LocatedAPCollection locatedAPs, Collection<ScannedCellTower> scannedCells, Collection<LocatedCellTower> locatedCells, HybridLocation latestGpsLocation, List<AccelerometerAdapter.Acceleration> acceleration, boolean trackingMode, Timer timerNow) {
    /* For the latitude and longitude, take the average that 
     * has the desired number of decimal places and store it there
     */    
    if(scannedAPs.isEmpty()){
      return Pair.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);  
    }else if(locatedAPs.getAPs().isEmpty()){
      return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
    }else{
      double lat = 0, lon = 0;
      for (LocatedAccessPoint lap : locatedAPs.getAPs()) {
        lat += lap.getLatitude();
        lon += lap.getLongitude();
      }
      // nap is non-zero here because the empty case returned above.
      int nap = locatedAPs.getAPs().size();
      lat /= nap;
      lon /= nap;
      // Casting to int truncates toward zero: 42.123456 becomes 42.1234 and -71.98765 becomes
      // -71.9876.
      lat = (int)(lat*10000)/10000.0;
      lon = (int)(lon*10000)/10000.0;

      
      HybridLocation location = new HybridLocation();
      location.setLatitude(lat);
      location.setLongitude(lon);
      location.setNAP(nap);
      location.setAge(Timer.getInstance());
      location.setTime(System.currentTimeMillis());
      
      return Pair.create(WPSReturnCode.WPS_OK, location);
    }  
  }
  
  @Override
  public void injectLocation(HybridLocation location){}
  
  @Override
  public void clear(boolean clearGps) {}
}
