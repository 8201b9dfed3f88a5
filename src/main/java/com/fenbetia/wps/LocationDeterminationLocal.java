/*
 * Runs local location determination under one object lock. It keeps authentication, tiling
 * parameters and local file paths, and init lazily opens a positioning file collection and a
 * tiling service from them once a valid authentication exists. determineLocationLocally looks up
 * the scanned access points and cells through tiling first, then through local files as a
 * fallback, and hands the results to a cell-only or a switching algorithm. Changing a setting
 * drops the resources that depend on it, so the next init reopens them with the new values.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.connectivity.ConnectionInfo;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedAccessPoint;
import com.fenbetia.wps.local.LocatedCellTower;
import com.fenbetia.wps.local.PositioningFile;
import com.fenbetia.wps.local.PositioningFileCollection;
import com.fenbetia.wps.tiling.ScanCache;
import com.fenbetia.wps.tiling.Tiling;
import com.fenbetia.wps.tiling.TilingParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LocationDeterminationLocal {
  /**
   * Settings go through the same setters used later. Their close steps do nothing here because
   * nothing is open yet, and null or invalid settings are stored as null so init stays idle.
   */
  LocationDeterminationLocal(WPSAuthentication authentication, List<String> paths, TilingParameters tilingParams, PowerManager powerManager, TrackingPowerManager trackingPowerManager, ScanCache scanCache) {
    super();
    _xpsAlgorithm = new XPSSwitchingAlgorithm(trackingPowerManager, powerManager);
    _cellAlgorithm = new CellAlgorithm();
    _powerManager = powerManager;
    _scanCache = scanCache;
    setAuthentication(authentication);
    setTilingParameters(tilingParams);
    setLocalPaths(paths);
  }

  synchronized boolean isTilingActive() {
    return _tiling!=null && _tiling.isActive();
  }
  
  /**
   * Called on every lookup. It returns at once without authentication, and it opens the file
   * collection or tiling service only while that field is still null, so existing ones are reused
   * until a setter drops them.
   */
  synchronized void init(List<String> brokenLocalFilePaths) {
    final WPSAuthentication authentication = getAuthentication();
    
    // are we configured to use local files?
    if (authentication==null) {
      return;
    }

    // open the local files
    if (_localFiles==null && _localPaths!=null) {
      _logger.info("opening "+_localPaths.size()+" local files");
      
      // A null list is replaced by a throwaway one so add has somewhere to record failures; the
      // caller never sees these entries.
      if (brokenLocalFilePaths==null) {
        brokenLocalFilePaths = new ArrayList<String>();
      }

      _localFiles = new PositioningFileCollection(authentication, Tunables.getMaxOpenedFiles());
      _localFiles.add(_localPaths, brokenLocalFilePaths);      
    }
    
    // open the tiling service
    if (_tiling==null && _tilingParams!=null) {
      _tiling = new Tiling(authentication, _tilingParams, _scanCache);
    }
  }

  /**
   * Both algorithms are fed, so whichever one determineLocationLocally picks has seen the
   * injection.
   */
  synchronized void injectLocation(HybridLocation location) {
    _xpsAlgorithm.injectLocation(location);
    _cellAlgorithm.injectLocation(location);
  }
  
  synchronized void updatePowerSource(PowerStatus.Source source) {
    if (_tiling!=null) {
      _tiling.updatePowerSource(source);
    }
  }
  
  synchronized void updateConnectivity(Collection<ConnectionInfo> state) {
    if (_tiling!=null) {
      _tiling.updateConnectivity(state);
    }
  }

  /**
   * This method joins together the scanned access points and the located names. The return codes
   * are:
   * 
   *  - WPS_OK if it succeeded
   *  
   *  - WPS_ERROR_NO_WIFI_IN_RANGE if the user didn't scan any access points and no
   *    cell towers were scanned either
   *    
   *  - WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED if we can't find the access points in the
   *    public database or user-uploaded file(s), or if no access points were scanned
   *    but cell towers were
   *    
   */
  synchronized Pair<WPSReturnCode,HybridLocation> determineLocationLocally(Scan scan, List<AccelerometerAdapter.Acceleration> acceleration, boolean cellOnly, boolean trackingMode, boolean isNetworkRequestAllowed, boolean cellTilesNeeded, boolean networkRequestRequired, List<String> brokenLocalFilePaths) {
    // Timer and wall clock are captured together at entry so a location's age can later be turned
    // into a wall-clock time.
    final Timer timerNow = Timer.getInstance();
    final long timeNow = System.currentTimeMillis();
    
    // search for the locations for the APs and cell towers
    final LocatedAPCollection locatedAPs = new LocatedAPCollection();
    final List<LocatedCellTower> locatedCells = new ArrayList<LocatedCellTower>();
    final LocationDeterminationAlgorithm algorithm = cellOnly ? _cellAlgorithm : _xpsAlgorithm;
    // Cell tiles are requested only if the caller asks for them and the power manager is not in
    // tracking mode, independent of the trackingMode argument.
    locateMeasurements(scan, locatedAPs, locatedCells, isNetworkRequestAllowed, cellOnly, cellTilesNeeded && !_powerManager.isTrackingMode(), networkRequestRequired, brokenLocalFilePaths);

    if (_logger.isDebugEnabled()) {
      _logger.debug("located "+locatedAPs.getAPs().size()+" APs");
      _logger.debug("located "+locatedAPs.getUserAPs().size()+" user APs");
      _logger.debug("located "+locatedAPs.getVenueAPs().size()+" venues");
      for (Map.Entry<Integer, List<LocatedAccessPoint>> e : locatedAPs.getVenueAPs().entrySet()){
        _logger.debug(e.getValue().size()+ " APs in venue " + e.getKey());
      }
      _logger.debug("located "+locatedCells.size()+" cells");
    }

    // calculate location, if possible
    Pair<WPSReturnCode,HybridLocation> retval = algorithm.calculateLocation(scan.getAPs(), locatedAPs, scan.getCells(), locatedCells, scan.getLatestGps(), acceleration, trackingMode, timerNow);
   
    // set HybridLocation time and convert speed from m/s to km/h
    if (retval.second != null) {
      HybridLocation location = retval.second;
      if (!location.hasTime()) {
        assert retval.second.getAge() != null;
        // Example: a timeNow of 1,000,000 and a delta of 2,500 for the location's age give a time
        // of 997,500.
        location.setTime(timeNow - timerNow.getDelta(location.getAge()));
      }
      if (location.hasSpeed()) {
        // Speed arrives in m/s: 10 m/s becomes 36,000 m/h, then 36 km/h.
        final double metersperhour = location.getSpeed() * 3600;
        location.setSpeed(metersperhour / 1000); 
      }
    }
   
    // Any location paired with the no-Wi-Fi code is discarded as well, since the replacement pair
    // carries null.
    if(retval.first == WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE && !scan.getCells().isEmpty()){
      retval = Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
    }
    
    return retval;
  }

  /**
   * Fills locatedAPs and locatedCells in place; with no beacons in the scan they stay empty and
   * init is not even called.
   */
  private void locateMeasurements(Scan scan, LocatedAPCollection locatedAPs, List<LocatedCellTower> locatedCells, boolean isNetworkRequestAllowed, boolean cellOnly, boolean cellTilesNeeded, boolean networkRequestRequired, List<String> brokenLocalFilePaths) {
    if (!scan.hasBeacons()) {
      return;
    }
    
    // make sure Tiling and LocalFiles are properly initialized
    init(brokenLocalFilePaths);

    // get tiling, if available
    if (_tiling!=null) {
      _tiling.get(scan, locatedAPs, locatedCells, cellOnly, isNetworkRequestAllowed, cellTilesNeeded, networkRequestRequired);
    }
  
    // try local files, if available
    if (_localFiles!=null) {
      final List<PositioningFile> brokenLocalFiles = new ArrayList<PositioningFile>();
      if (cellOnly) {
        // if we still don't have location, then look in the files
        if (locatedCells.isEmpty()) {
          _localFiles.get(scan.getCells(), locatedCells, brokenLocalFiles);
        }
      } else {
        // Venue APs are always looked up locally; EnumSet.of returns a mutable set, which the add
        // below relies on.
        final Set<PositioningFileCollection.ApType> types = EnumSet.of(PositioningFileCollection.ApType.VENUE_AP);

        // if we still don't have location, then look in the files for public and user APs
        if (locatedAPs.getAPs().isEmpty()) {
          types.add(PositioningFileCollection.ApType.AP);
        }
        // Local results go into their own collection and are combined through mergeNoMix rather
        // than added straight into locatedAPs.
        final LocatedAPCollection localLocatedAPs = new LocatedAPCollection();
        _localFiles.get(scan.getAPs(), localLocatedAPs, brokenLocalFiles, false, types);
        locatedAPs.mergeNoMix(localLocatedAPs);
      }
      // The replacement of a null list inside init does not reach this variable, so with a null
      // argument broken files are still removed but not reported.
      if (brokenLocalFilePaths!=null) {
        for (PositioningFile file : brokenLocalFiles) {
          brokenLocalFilePaths.add(file.toString());
        }
      }
      deleteBrokenFiles(brokenLocalFiles, _localFiles);
    }
  }

  /**
   * Only the switching algorithm is cleared, including its GPS state; the cell algorithm keeps
   * what it holds.
   */
  synchronized void clear() {
    _xpsAlgorithm.clear(true);
  }

  synchronized void restart() {
    if (_tiling!=null) {
      _tiling.restart();
    }
  }
  
  synchronized void postTilingRQ(){
    if(_tiling != null){
      _tiling.postTilingRQ();
    }
  }
  
  synchronized void fetchTunedData(Scan scan){
    if(_tiling != null){
      _tiling.fetchTunedData(scan);
    }
    
    // The switching algorithm is reset with clearGps false, keeping GPS state, whether or not a
    // tiling service exists.
    _xpsAlgorithm.clear(false);
  }
  
  /**
   * Takes no lock itself and relies on the synchronized accessors. A null or changed
   * authentication drops local files and tiling so init reopens them with the new credentials,
   * while an equal one leaves both open. Credentials without a username or realm are stored as
   * null, which turns init into a no-op.
   */
  void setAuthentication(WPSAuthentication authentication) {
    if (authentication==null ||
        !authentication.equals(getAuthentication())) {
      // authentication has changed
      closeLocalFiles();
      closeTiling();
  
      // does the authentication contain a valid username and realm?
      if (authentication==null ||
          authentication.getUsername()==null || authentication.getUsername().length()==0 ||
          authentication.getRealm()==null || authentication.getRealm().length()==0) {
        _logger.debug("tiling is disabled (no authentication)");
        setAuthenticationAux(null);
        return;
      }
      
      setAuthenticationAux(authentication);
    }
  }
  
  /**
   * An empty list is treated like null and disables local files; a changed list drops the open
   * collection so init rebuilds it from the new paths.
   */
  synchronized void setLocalPaths(List<String> paths) {
    if (paths==null ||
        !paths.equals(_localPaths)) {
      // local file settings has changed
      closeLocalFiles();
  
      // does the local file paths contain a valid name?
      if (paths==null ||
          paths.isEmpty()) {
        _logger.debug("local file usage is disabled");
        _localPaths = null;
        return;
      }
      
      _localPaths = paths;
    }
  }
  
  /**
   * Null disables tiling by closing it and storing null, which init checks; equal parameters leave
   * a running tiling service untouched.
   */
  void setTilingParameters(TilingParameters tilingParams) {
    if (tilingParams==null) {
      _logger.warn("tilingParams is set to null");
      closeTiling();
      setTilingParametersAux(null);
    } else if (!tilingParams.equals(getTilingParameters())) {
      // tiling parameters have changed
      closeTiling();
    
      // set new parameters only after the tiling is closed, this way it will
      // be closed with previously set parameters
      setTilingParametersAux(tilingParams);
      _logger.debug("tiling parameters changed");
    }
  }

  // uses mutex to ensure update consistency
  synchronized WPSAuthentication getAuthentication() {
    return _authentication;
  }

  private synchronized void setAuthenticationAux(WPSAuthentication authentication) {
    _authentication = authentication;
  }

  private synchronized TilingParameters getTilingParameters() {
    return _tilingParams;
  }
  
  private synchronized void setTilingParametersAux(TilingParameters tilingParams) {
    _tilingParams = tilingParams;
  }

  private synchronized Tiling getTiling() {
    return _tiling;
  }

  private synchronized void setTiling(Tiling tiling) {
    _tiling = tiling;
  }

  /**
   * Only clears the reference; the next init builds a new collection from _localPaths.
   */
  private synchronized void closeLocalFiles() {
    _localFiles = null;
  }
  
  /**
   * The reference is read and cleared through synchronized accessors, with shutdown in between. An
   * interrupted shutdown is logged at debug level and the reference is still cleared.
   */
  private void closeTiling() {
    final Tiling tiling = getTiling();
    if (tiling==null) {
      return;
    }

    try {
      tiling.shutdown();
    } catch (InterruptedException e) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("interrupted", e);
      }
    }
    
    setTiling(null);
  }

  private static void deleteBrokenFiles(List<PositioningFile> brokenFiles, PositioningFileCollection files) {
    for (PositioningFile brokenFile : brokenFiles) {
      files.remove(brokenFile);
    }
  }

  private final Logger _logger = Logger.getLogger(LocationDeterminationLocal.class);
  private WPSAuthentication _authentication;
  /**
   * Non-null by default, so an instance whose parameters were never set to null still creates a
   * tiling service in init.
   */
  private TilingParameters _tilingParams = TilingParameters.NULL_TILING_PARAMETERS;
  private List<String> _localPaths;
  private PositioningFileCollection _localFiles;
  private Tiling _tiling;
  private final PowerManager _powerManager;
  /**
   * Both are created once in the constructor; determineLocationLocally picks one per call
   * according to cellOnly.
   */
  private final LocationDeterminationAlgorithm _xpsAlgorithm;
  private final LocationDeterminationAlgorithm _cellAlgorithm;
  private final ScanCache _scanCache;
}
