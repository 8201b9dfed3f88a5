package com.fenbetia.wps;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.preferences.Preferences;
import com.fenbetia.utils.Pair;

/**
 * This class gives access to system parameters that can be tuned
 */
public final class Tunables {
  // time ##############################################
  private static final int SECOND = 1000; // milliseconds per second
  /**
   * These constants are int, so any product of them must stay under Integer.MAX_VALUE
   * (2,147,483,647 ms, about 24.8 days).
   */
  private static final int MINUTE = SECOND * 60; // milliseconds per minute
  private static final int HOUR = MINUTE * 60; // milliseconds per hour
  private static final int DAY = HOUR * 24; // milliseconds per day
  /**
   * WEEK is 604,800,000 ms and still fits in an int, but four weeks (2,419,200,000) would
   * overflow, so longer spans need long arithmetic.
   */
  private static final int WEEK = DAY * 7; // milliseconds per week

  // size ##############################################
  private static final int KILOBYTES = 1024;
  /**
   * MEGABYTES is 1,048,576, so even the largest use below (100 * MEGABYTES = 104,857,600) fits in
   * an int.
   */
  private static final int MEGABYTES = KILOBYTES * KILOBYTES;

  /**
   * This is only the default; a stored MaxOpenedFiles value between 1 and 1024 replaces it.
   */
  private static final int MAX_OPENED_FILES = 81; // maximum number of opened files

  /**
   * Initializes the tunables
   *
   * @param env the environment object to use
   */
  public static void init(Environment env) {
    // Replaces the accessor created by the field initializer, so every getter called after this
    // reads from the "tunables" preferences of env. Calling init again replaces the previous
    // accessor.
    _utils = new TunablesUtils(Preferences.getPreferences(env), "tunables");
  }

  /**
   * Performs cleanup
   */
  public static void shutdown() {
    // The field initializer makes _utils non-null from class load, so this check only matters when
    // shutdown is called twice in a row.
    if (_utils == null) {
      return;
    }

    // After this, every getter dereferences a null _utils and throws NullPointerException until
    // init is called again.
    _utils = null;
  }

  /**
   * The maximum number of files we can open at a given time
   */
  public static int getMaxOpenedFiles() {
    return getInt("MaxOpenedFiles", MAX_OPENED_FILES, 1, 1024);
  }

  /**
   * Ratio of cell tile size to wifi tile size
   */
  public static double getCellTileSizeRatio() {
    return getDouble("CellTileSizeRatio", 0.1, 0.0, 1.0);
  }

  /**
   * Ratio of cell tile size to wifi tile size larger than one gets you
   * more cell data in WPS sessions that don't do wifi requests; applied
   * multiplicatively with CellTileSizeRatio
   */
  public static double getCellTileSizePerSessionRatio() {
    return getDouble("CellTileSizePerSessionRatio", 1.0, 0.0, 10.0);
  }

  /**
   * Maximum number of cell tiles *per type* we will accept per session,
   * i.e., you could end up caching this number of both cdma and gsm
   * tiles; applied *additively*
   */
  public static int getMaxNumCellTilesPerTypePerSession() {
    return getInt("MaxNumCellTilesPerTypePerSession", 1, 0, 50);
  }

  /**
   * The number of times we attempt a failed cell-only tiling request
   */
  public static int getMaxFailedCellOnlyRqAttempts() {
    return getInt("MaxFailedCellOnlyRqAttempts", 3, 0, Integer.MAX_VALUE);
  }

  /**
   * The amount of time every failed cell-only tiling request is
   * expected to be cached server-side.  The client with failed cell-only
   * MLP should use this as an expiry time and do a retry.
   */
  public static long getFailedCellOnlyRqTimeout() {
    return getLong("FailedCellOnlyRqTimeout", HOUR, 0, DAY);
  }

  /**
   * The maximum spacing between wifi tile requests on external power
   */
  public static long getExtPowerWifiTilingRQPeriod() {
    return getLong("ExtPowerWifiTilingRQPeriod", HOUR, 15 * MINUTE, DAY);
  }

  /**
   * The maximum number of tiles in the main tile set, that is everything
   * except the current tile.  Must be greater than or equal to 4.
   */
  public static int getMaxMainTileSetSize() {
    return getInt("MaxMainTileSetSize", 4, 4, 81);
  }

  /**
   * The number of scans we cache for the purpose of computing the
   * network allowed set and helping filter new APs out of tiling
   * requests.  Ranges from MaxTilingRQSize / 128 to six times that.
   */
  public static int getScanCacheSize() {
    // Every bound is derived from MaxTilingRQSize, so changing that key moves this range too. With
    // the default 122,880 the range is 960 to 5,760. The expression 6 * x / 128 multiplies first;
    // at the 512,000 ceiling the product is 3,072,000, which is still within int range.
    return getInt("ScanCacheSize", getMaxTilingRQSize() / 128, getMaxTilingRQSize() / 128,
        6 * getMaxTilingRQSize() / 128);
  }

  /**
   * The tile size used when we have a wifi tiling request
   */
  public static int getMaxTilingRQSize() {
    // The default is 20 KB * 6 = 122,880 bytes (120 KB), and the range is 20,480 to 512,000.
    // Several other getters use this value as a bound.
    return getInt("MaxTilingRQSize", 20 * KILOBYTES * 6, 20 * KILOBYTES, 500 * KILOBYTES);
  }

  /**
   * The ceiling for the tile history size above which the large
   * tiling request sizes are used
   */
  public static int getLargeTilingRQHistoryThreshold() {
    return getInt("LargeTilingRQHistoryThreshold", 150 * KILOBYTES,
        20 * KILOBYTES, 500 * KILOBYTES);
  }

  /**
   * The sizes for the tiling request used when the total caller history
   * is smaller than LargeTilingRQHistoryThreshold
   */
  public static Pair<Integer, Integer> getDefaultTilingRQSizes() {
    // Both sizes are capped by MaxTilingRQSize, which is read again on each call. If that key is
    // set to its 20 KB floor, min and max are both 20,480, so any stored value collapses to 20 KB.
    return Pair.create(getInt("DefaultAlmostFullRQSize", 30 * KILOBYTES, 20
        * KILOBYTES, getMaxTilingRQSize()), getInt("DefaultFullRQSize", 55 * KILOBYTES, 20 * KILOBYTES,
        getMaxTilingRQSize()));
  }

  /**
   * The sizes for the tiling request used when the total caller history
   * is larger than LargeTilingRQHistoryThreshold
   */
  public static Pair<Integer, Integer> getLargeTilingRQSizes() {
    // The 110 KB default for LargeFullRQSize fits under the 120 KB default ceiling only while
    // MaxTilingRQSize stays at least 112,640.
    return Pair.create(
        getInt("LargeAlmostFullRQSize", 60 * KILOBYTES, 20 * KILOBYTES, getMaxTilingRQSize()), getInt(
        "LargeFullRQSize", 110 * KILOBYTES, 20 * KILOBYTES, getMaxTilingRQSize()));
  }

  /**
   * Whether we force the wifi radio to stay on
   */
  public static boolean getForceEnableWifi() {
    return getBoolean("ForceEnableWifi", true);
  }

  /**
   * Maximum time between one-shot request scans
   */
  public static long getOneShotPeriod() {
    // The default is 5 * (1000 / 10) = 500 ms, within 100 to 1,000 ms. Both divisions are exact
    // integer divisions.
    return getLong("OneShotPeriod", 5 * (SECOND / 10), (1 * SECOND / 10), SECOND);
  }

  /**
   * Maximum iterations of one-shot scanning
   */
  public static int getOneShotIterations() {
    // SECOND is used here as a plain count, so the iteration ceiling is 1,000.
    return getInt("OneShotIterations", 20, 1, SECOND);
  }

  /**
   * Maximum time for one-shot request scans
   */
  public static long getOneShotTimeout() {
    return getLong("OneShotTimeout", 10 * SECOND, 0, MINUTE);
  }

  /**
   * Timeout after which we give up on trying to get an MLP from the server
   */
  public static long getBackgroundScanTimeout() {
    return getLong("BackgroundScanTimeout", 25 * SECOND, 0, HOUR);
  }

  /**
   * The sliding window over which we compute wifi averages and standard deviations
   */
  public static long getWifiSlidingWindow() {
    return getLong("WifiSlidingWindow", 5 * SECOND, SECOND, MINUTE);
  }

  /**
   * The sliding window over which we compute cellular averages and standard deviations
   */
  public static long getCellSlidingWindow() {
    return getLong("CellSlidingWindow", 20 * SECOND, SECOND, MINUTE);
  }

  /**
   * The time of no WPS connectivity before we begin MAC fallback
   */
  public static int getMacFallbackTimeout() {
    return getInt("MacFallbackTimeout", 15 * SECOND, 1, Integer.MAX_VALUE);
  }

  /**
   * The cutoff for stationary handling
   */
  public static long getMaxElapsedTime() {
    return getLong("MaxElapsedTime", 20 * SECOND, 0, 5 * MINUTE);
  }

  /**
   * The period we allow a location to be considered relevant to the current calculation
   */
  public static long getLocationHistoryThreshold() {
    return getLong("LocationHistoryThreshold", 40 * SECOND, 0, 5 * MINUTE);
  }

  /**
   * We don't hold onto any gap more than this length long
   */
  public static long getMaxGapTime() {
    return getLong("MaxGapTime", 20 * SECOND, 0, 5 * MINUTE);
  }

  /**
   * If a newly observed AP is further than this from the current
   * position, we don't believe the RSSI observation
   */
  public static double getMaxVirtualApDistance() {
    return getDouble("MaxVirtualAPDistance", 1000.0, 100.0, 10000.0);
  }

  /**
   * Minimum allowed value of dBm returned by getCellLevel()
   */
  public static int getMinCellRssi() {
    return getInt("MinCellRssi", -128, -255, 0);
  }

  /**
   * Maximum allowed value of dBm returned by getCellLevel()
   */
  public static int getMaxCellRssi() {
    // The floor is the current MinCellRssi, which keeps MaxCellRssi from falling below it.
    return getInt("MaxCellRssi", -32, getMinCellRssi(), 0);
  }

  /**
   * Minimum expected horizontal position error for a cell location
   */
  public static int getMinCellHPE() {
    return getInt("MinCellHPE", 450, 50, 30000);
  }

  /**
   * The maximum allowed horizontal position error for a cell location
   */
  public static int getMaxCellHPE() {
    // Bounded below by MinCellHPE, so the ordering MinCellHPE <= MaxCellHPE holds for any stored
    // values.
    return getInt("MaxCellHPE", 2500, getMinCellHPE(), 30000);
  }

  /**
   * The horizontal position error we report when we have no way of
   * obtaining a reliable horizontal position error
   */
  public static int getDefaultCellHPE() {
    // Bounded by both MinCellHPE and MaxCellHPE, so this getter reads three keys on every call.
    return getInt("DefaultCellHPE", 750, getMinCellHPE(), getMaxCellHPE());
  }

  /**
   * The default cell HPE when we don't have CI information
   */
  public static int getDefaultLacHPE() {
    // The default of 100,000 is far above MaxCellHPE; only MinCellHPE constrains this value from
    // below.
    return getInt("DefaultLacHPE", 100000, getMinCellHPE(), 200000);
  }

  /**
   * Consecutive cells with respect to the cache that are approximately
   * colocated are seen as being the same cell with different estimates
   */
  public static double getCellColocationThreshold() {
    return getDouble("CellColocationThreshold", 50.0, 10.0, 500.0);
  }

  /**
   * Any cell for which the probability of being withing this range was 0 would be ignored.
   */
  public static double getCellDistanceThreshold() {
    return getDouble("CellDistanceThreshold", 1200.0, 500.0, 30000.0);
  }

  /**
   * This is the tolerance in percentage utilized for considering a value to be between to
   * others. Meaning, using a value of 50%, 7 would be considered to be between 1 and 11
   */
  public static int getAdjacentUmtsCiTolerance() {
    return getInt("AdjacentUmtsCiTolerance", 27, 0, 1000);
  }

  /**
   * This is used by the remote module to report what the hpe of new CI values
   * between two colocated CIs will be.
   */
  public static int getAdjacentCellHpe() {
    // The default is 100,000 / 4 = 25,000. The range runs from MinCellHPE up to the current
    // DefaultLacHPE.
    return getInt("AdjacentCellHpe", 100000 / 4, getMinCellHPE(), getDefaultLacHPE());
  }

  /**
   * This is the maximum delay between a notification of a Cell Network type change,
   * and a Cell location update
   */
  public static long getCellNetworkTypeUpdateLatency() {
    return getLong("CellNetworkTypeUpdateLatency", 100, 0, 1000);
  }

  /**
   * The amount of time WPS will spend receiving cell location updates when it asks for a
   * stop immediately before updating
   */
  public static long getCellApiQuietTimeToRequireCellUpdate() {
    return getLong("CellApiQuietTimeToRequireCellUpdate", MINUTE, 10 * SECOND, 2 * MINUTE);
  }

  /**
   * The maximum latency for an update we might need to wait for after
   * requiring an update.
   */
  public static long getMaxCellUpdateLatency() {
    // The preferences key is "CellUpdateTimeout", not the method name. Stored overrides must use
    // that key.
    return getLong("CellUpdateTimeout", 2 * SECOND, (SECOND / 10), 5 * SECOND);
  }

  /**
   * Android update latency parameters
   */
  public static long getAndroidCellApiInitialUpdateLatency() {
    return getLong("AndroidCellApiInitialUpdateLatency", SECOND / 20, (SECOND / 20), 5 * SECOND);
  }

  /**
   * The upper bound on the age of data sources used for entering WPS
   */
  public static long getWpsRelevanceThreshold() {
    return getLong("WpsRelevanceThreshold", 5 * SECOND, 0, MINUTE);
  }

  /**
   * Force a GPS reuse if the latest GPS location is younger than this threshold
   */
  public static long getGpsReuseThreshold() {
    return getLong("GpsReuseThreshold", 2 * SECOND, 0, 10 * SECOND);
  }

  /**
   * Throw away GPS locations older than this length
   */
  public static long getGpsHistoryThreshold() {
    return getLong("GpsHistoryThreshold", 10 * SECOND, 0, 5 * MINUTE);
  }

  /**
   * Maximum allowed age for carrying over GPS locations
   */
  public static long getGpsCarryOverThreshold() {
    return getLong("GpsCarryOverThreshold", 5 * SECOND, 0, MINUTE);
  }

  /**
   * Maximum allowed age for carrying over previous locations
   */
  public static long getSmoothingThreshold() {
    return getLong("SmoothingThreshold", 10 * SECOND, 0, MINUTE);
  }

  /**
   * Minimum jump that mandates a smoothing reset
   */
  public static double getSmoothingJumpThreshold() {
    return getDouble("SmoothingJumpThreshold", 1500, 500, 100000);
  }

  /**
   * Minimum jump that mandates a dejump of a wifi location
   */
  public static double getWpsJumpThreshold() {
    return getDouble("WpsJumpThreshold", 150.0, 50.0, 1000.0);
  }

  /**
   * Minimum jump that mandates a dejump of a GPS location
   */
  public static double getGpsJumpThreshold() {
    return getDouble("GpsJumpThreshold", 500.0, 50.0, 1000.0);
  }

  /**
   * The number of satellites we need to see before we throw away GPS locations
   */
  public static int getGpsSatThreshold() {
    return getInt("GpsSatThreshold", 5, 1, 10);
  }

  /**
   * The default HPE if the GPS engine fails to report one
   */
  public static int getUntrustworthyGpsHpeFloor() {
    return getInt("UntrustworthyGpsHpeFloor", 85, 50, 500);
  }

  /**
   * The sliding window for gps confidence information
   */
  public static long getScanObservationPeriod() {
    return getLong("ScanObservationPeriod", 21 * SECOND, 0, MINUTE);
  }

  /**
   * The period over which we estimate power standard deviation
   */
  public static long getPowerStdDevPeriod() {
    return getLong("PowerStdDevPeriod", 11 * SECOND, 0, MINUTE);
  }

  /**
   * Throw away samples older than this many milliseconds
   */
  public static long getAccelHistoryThreshold() {
    return getLong("AccelHistoryThreshold", 10 * SECOND, 0, MINUTE);
  }

  /**
   * Minimum number of power samples we need to make our predictions
   */
  public static int getMinPowerSamples() {
    return getInt("MinPowerSamples", 4, 2, 60);
  }

  /**
   * Minimum number of AP observations we need to make our predictions
   */
  public static int getMinApSamples() {
    return getInt("MinAPSamples", 4, 2, 60);
  }

  /**
   * Minimum number of accelerometer samples we need to determine predictions
   */
  public static int getMinAccelSamples() {
    return getInt("MinAccelSamples", 20, 2, 200);
  }

  /**
   * Maximum power variance we allow before considering ourselves
   * stationary
   */
  public static double getPowerStdDevStationaryThreshold() {
    return getDouble("PowerStdDevStationaryThreshold", 2.0, 0.1, 10.0);
  }

  /**
   * Percentage of observed APs that have to be new to indicate we are no
   * longer stationary for high speed checks
   */
  public static double getApObsStationaryThreshold() {
    // 8.0 / 21 is about 0.381. The 21 is a literal matching the 21-second window, so changing
    // ScanObservationPeriod does not rescale this ratio.
    return getDouble("APObsStationaryThreshold", 8.0 / 21, 0.1, 1);
  }

  /**
   * The necessary percentage of new observed APs in a 21 second window
   * in order to consider someone moving at walking speeds or above.
   */
  public static double getApObsLowSpeedThreshold() {
    // 7.5 / 21.0 is about 0.357, a little below the stationary threshold above.
    return getDouble("APObsLowSpeedThreshold", 7.5 / 21.0, 0.1, 1.0);
  }

  /**
   * If the average variance of accelerometer data is at
   * or above this, consider us to be walking
   */
  public static double getAccelVarianceWalkingThreshold() {
    return getDouble("AccelVarianceWalkingThreshold", 1.0, 0.1, 10.0);
  }

  /**
   * Allow a GPS that sees zero satellites to rescue WPS
   */
  public static boolean getWpsOverZeroSatGps() {
    return getBoolean("WpsOverZeroSatGps", true);
  }

  /**
   * The number of samples we look at to do Kalman filtering
   */
  public static int getMinNap() {
    return getInt("MinNAP", 3, 1, 5);
  }

  /**
   * The radius within which we allow APs we are not sure about during one-shot
   */
  public static double getOneShotApFilterRadius() {
    // 15.0 * 15.0 gives 225, and the floor 5.0 * 5.0 gives 25.
    return getDouble("OneShotAPFilterRadius", 15.0 * 15.0, 5.0 * 5.0, 1000.0);
  }

  /**
   * More conservative radius within which we allow APs we are not sure about during
   * tracking mode
   */
  public static double getTrackingApFilterRadius() {
    // 5.0 * 15.0 gives 75, which is smaller than the one-shot default of 225.
    return getDouble("TrackingAPFilterRadius", 5.0 * 15.0, 5.0 * 5.0, 1000.0);
  }

  /**
   * Sliding scale for AP filter radius
   */
  public static double getApFilterDistancePerSecond() {
    return getDouble("APFilterDistancePerSecond", 10.0, 1.0, 100.0);
  }

  public static int getMinVelocitySamples() {
    return getInt("MinVelocitySamples", 3, 2, 60);
  }

  public static int getMaxVelocitySamples() {
    // Math.max keeps the maximum from dropping below the minimum. For example, with
    // MinVelocitySamples 10 and MaxVelocitySamples 5 this returns 10.
    return Math.max(getMinVelocitySamples(), getInt("MaxVelocitySamples", 5, 2, 60));
  }

  public static int getMinBearingSamples() {
    return getInt("MinBearingSamples", 3, 2, 60);
  }

  public static int getMaxBearingSamples() {
    // Same ordering rule as velocity: a stored max below MinBearingSamples is raised to it.
    return Math.max(getMinBearingSamples(), getInt("MaxBearingSamples", 21, 2, 60));
  }

  /**
   * Parameter controlling the distance initially placed in each vector (velocity/bearing)
   */
  public static double getVelocityNormalizationFactor() {
    return getDouble("VelocityNormalizationFactor", 1.8, 0.5, 3.0);
  }

  public static double getMaxVelocity() {
    // Dividing by 3.6 converts km/h to m/s. The default 150 / 3.6 is about 41.7, with a range of
    // about 27.8 to 138.9.
    return getDouble("MaxVelocity", 150 / 3.6, 100 / 3.6, 500 / 3.6);
  }

  public static Double getMinHPE() {
    return getDouble("MinHPE", 10.0, 1.0, 1000.0);
  }

  public static Double getMaxHPE() {
    // A stored MaxHPE below MinHPE is raised to it. The double result is boxed, so the returned
    // Double is never null.
    return Math.max(getMinHPE(), getDouble("MaxHPE", 450.0, 1.0, 1000.0));
  }

  /**
   * Conversion from HDOP to HPE.
   */
  public static Double getHdopToHpe() {
    return getDouble("HdopToHpe", 10.0, 5.0, 100.0);
  }

  /**
   * GPS PRN values, used for determining gps confidence state
   */
  public static int getGpsPrnMin() {
    return getInt("GpsPrnMin", 1, 0, Integer.MAX_VALUE);
  }

  public static int getGpsPrnMax() {
    return getInt("GpsPrnMax", 37, 0, Integer.MAX_VALUE);
  }

  /**
   * The time window length in milliseconds for a kalman filter
   */
  public static long getGkFilterLength() {
    return getLong("GkFilterLength", 8000, SECOND, 60 * SECOND);
  }

  /**
   * The larger time window for filtering stationary gps
   */
  public static long getGkStationaryFilterLength() {
    return getLong("GkStationaryFilterLength", 10 * SECOND, SECOND, MINUTE);
  }

  /**
   * The median filter length for filtering gps bearing
   */
  public static long getGbFilterLength() {
    return getLong("GbFilterLength", 6000, SECOND, 60 * SECOND);
  }

  /**
   * The percentage of new velocity that survives forgetting between
   * computations
   */
  public static double getVelocityForgettingFactor() {
    return getDouble("VelocityForgettingFactor", 0.88, 0.0, 1.0);
  }

  /**
   * The minimum velocity of technical interest(gets discretized to zero by the pdf)
   */
  public static double getMinWalkingVelocity() {
    return getDouble("MinWalkingVelocity", 1.0, 0.1, 10.0);
  }

  /**
   * The max velocity of technical interest(gets discretized to stationary by the pdf)
   */
  public static double getMaxWalkingVelocity() {
    // Enforces MinWalkingVelocity <= MaxWalkingVelocity in the same way as the sample counts.
    return Math.max(getMinWalkingVelocity(), getDouble("MaxWalkingVelocity", 8.0, 0.1, 10.0));
  }

  /**
   * The low velocity for which the velocity pdf is undersensitive
   */
  public static double getLowVelocity() {
    return getDouble("LowVelocity", 2.0, 0.1, 10.0);
  }

  /**
   * Maximum simultaneous requests we allow
   */
  public static int getMaxRemotePending() {
    return getInt("MaxRemotePending", 2, 0, 100);
  }

  /**
   * The probability that we will go ahead with a surprising fuzzy match
   */
  public static float getFuzzyApMatchFallbackProbability() {
    // The range is read as a double and narrowed to float. The 0.0 default also sits at the floor.
    return (float) getDouble("FuzzyAPMatchFallbackProbability", 0.0, 0.0, 0.8);
  }

  /**
   * The period of time during which we will not try to talk to the
   * server after receiving an unauthorized signal from the server
   */
  public static long getRemoteUnauthorizedTimeout() {
    // 1440 minutes is one day (86,400,000 ms). The default is one hour.
    return getLong("RemoteUnauthorizedTimeout", 60 * MINUTE, 0, 1440 * MINUTE);
  }

  /**
   * The period of time WPS will wait when toggling the WiFi state,
   * before allowing the state to be turned ON/OFF again.
   */
  public static long getWifiStateChangeTime() {
    return getLong("WifiStateChangeTime", 5 * SECOND, SECOND, MINUTE);
  }

  /**
   * The time after which WPS will stop the current scanning period, and
   * force all pending WebService calls to be initiated.
   */
  public static long getWifiMaxScanLength() {
    return getLong("WifiMaxScanLength", 5 * SECOND, SECOND, MINUTE);
  }

  /**
   * Maximum time without a scan result that we allow before declaring a scan failure
   * and restarting the radio
   */
  public static int getMaxFailedScanTime() {
    // No bounds are passed here, unlike most keys, so any stored int reaches MaxWifiEnablingTime
    // below.
    return getInt("MaxFailedScanTime", 10 * SECOND);
  }

  /**
   * The time after which WPS triggers a scan failure, and restarts the
   * radio, assuming that the wifi driver is locked.
   */
  public static int getMaxWifiEnablingTime() {
    // The enabling limit is kept 200 ms under MaxFailedScanTime and clamped at 0. With the 10,000
    // default this gives 9,800. Any value of 200 or less gives 0.
    int max = Math.max(getMaxFailedScanTime() - 200, 0);
    // The default equals the ceiling, so unless a smaller value is stored this returns exactly
    // max.
    return getInt("MaxWifiEnablingTime", max, 0, max);
  }

  /**
   * The longest we allow a tracking session to exist after the last WPS
   * connectivity
   */
  public static long getMaxTrackingPeriod() {
    return getLong("MaxTrackingPeriod", 20 * SECOND, (SECOND), MINUTE);
  }

  /**
   * The maximum spacing between wifi computations on external power
   * during a tracking session
   */
  public static long getExtPowerTrackingWifiPeriod() {
    return getLong("ExtPowerTrackingWifiPeriod", SECOND, 100, MINUTE);
  }

  public static long getExtPowerBackgroundWifiPeriod() {
    return getLong("ExtPowerBackgroundWifiPeriod", 2 * MINUTE, SECOND, HOUR);
  }

  /**
   * The amount of time after which a tracking reset is required
   */
  public static long getTrackingResetTime() {
    return getLong("TrackingResetTime", 10 * SECOND, 3 * SECOND, MINUTE);
  }

  /**
   * The amount of time after which a GPS location is no longer allowed
   * to be carried over in a tracking session
   */
  public static long getTrackingGpsCarryOverThreshold() {
    return getLong("TrackingGpsCarryOverThreshold", 2 * SECOND, 0, MINUTE);
  }

  /**
   * The amount of time we allow GPS locations to be used in a tracking session
   */
  public static long getTrackingGpsHistoryThreshold() {
    return getLong("TrackingGpsHistoryThreshold", 20 * SECOND, 0, MINUTE);
  }

  /**
   * The amount of time we allow network locations to be used in a tracking session and
   * the mininum number to include(if that many happen to exist)
   */
  public static long getTrackingWpsHistoryThreshold() {
    return getLong("TrackingWpsHistoryThreshold", 20 * SECOND, 0, MINUTE);
  }

  public static int getTrackingWpsHistoryMinEntries() {
    return getInt("TrackingWpsHistoryMinEntries", 4, 0, 60);
  }

  /**
   * The maximum amount of time for which a background gps scan
   * should be allowed to be active.
   */
  public static long getBackgroundGpsTimeout() {
    return getLong("BackgroundGpsTimeout", 2 * MINUTE, SECOND, 60 * MINUTE);
  }

  /**
   * The amount of time to turn the GPS off when the GPS fix fails to be acquired
   */
  public static long getBackgroundGpsOffTime() {
    return getLong("BackgroundGpsOffTime", 2 * MINUTE, 0, 60 * MINUTE);
  }

  /**
   * The amount of time to run the GPS before attempting the first GPS scan.
   */
  public static long getBackgroundGpsStartDelay() {
    return getLong("BackgroundGpsStartDelay", 10 * SECOND, 0, MINUTE);
  }

  /**
   * The interval between when we stop receiving updates from the network RgSource and when we
   * stop taking wifi scans to build the current ap set
   */
  public static long getNetworkAllowedPadding() {
    return getLong("NetworkAllowedPadding", 5 * MINUTE, 0, 60 * MINUTE);
  }

  /**
   * The amount of time WPS will spend actively obtaining cell
   * locations when it asks for an update immediately
   */
  public static long getCellScanPadding() {
    return getLong("CellScanPadding", 5 * SECOND, 0, 60 * MINUTE);
  }

  /**
   * How often we take some cell samples in the middle of
   * tracking without requesting cell updates all the time
   */
  public static long getCellOnlySampleRate() {
    // The ceiling is the current CellScanPadding. If that is set to 0, this value is forced to 0.
    return getLong("CellOnlySampleRate", SECOND, 0, getCellScanPadding());
  }

  /**
   * The size of the AP location cache
   */
  public static int getApCacheMaxSize() {
    return getInt("APCacheMaxSize", 50, 1, 10000);
  }

  /**
   * The size of the cell location cache
   */
  public static int getCellCacheMaxSize() {
    return getInt("CellCacheMaxSize", 50, 1, 10000);
  }

  /**
   * The size of the server-to-client AP blacklist
   */
  public static int getMacBlacklistMaxSize() {
    return getInt("MACBlacklistMaxSize", 256, 1, 10000);
  }

  /**
   * The size of the server-to-client CI blacklist
   */
  public static int getCellBlacklistMaxSize() {
    return getInt("CellBlacklistMaxSize", 256, 1, 10000);
  }

  /**
   * The size of the coverage shape cache
   */
  public static int getRemoteCacheMaxSize() {
    return getInt("RemoteCacheMaxSize", 60, 1, 10000);
  }

  /**
   * Remove no-location entries only if they're older than this much
   */
  public static long getRemoteCacheNoLocationMaxAge() {
    // WEEK is widened to long, and the ceiling Long.MAX_VALUE allows effectively unlimited ages.
    return getLong("RemoteCacheNoLocationMaxAge", WEEK, 1, Long.MAX_VALUE);
  }

  /**
   * The minimum amount of time from cache writing to cache use we allow in a wireless pass
   */
  public static long getRemoteCacheRefreshThreshold() {
    return getLong("RemoteCacheRefreshThreshold", WEEK, 1, Long.MAX_VALUE);
  }

  /**
   * The directory where XPS tiles are stored
   */
  public static String getXpsTilesDirPath() {
    return getString("XpsTilesDirPath", "/data/system/location/xps/tiles/");
  }

  /**
   * Maximum size of the tiling data we will cache into one session
   */
  public static long getXpsTilesMaxDataSizePerSession() {
    // MEGABYTES / 2 is 524,288 bytes.
    return getLong("XpsTilesMaxDataSizePerSession", MEGABYTES / 2, 0, 50 * MEGABYTES);
  }

  /**
   * Maximum size of the total XPS tile space
   */
  public static long getXpsTilesMaxDataSizeTotal() {
    // 3 * MEGABYTES / 2 is 1,572,864 bytes, three times the per-session default.
    return getLong("XpsTilesMaxDataSizeTotal", 3 * MEGABYTES / 2, 0, 100 * MEGABYTES);
  }

  /**
   * Minimum coarse accuracy for XPS locations
   */
  public static int getXpsMinCoarseAccuracy() {
    return getInt("XpsMinCoarseAccuracy", 55, 0, 1000);
  }

  /**
   * Minimum location radius allowed for any geofence
   */
  public static int getGeofenceRadiusFloor() {
    return getInt("GeofenceRadiusFloor", 10, 1, Integer.MAX_VALUE);
  }

  /**
   * Frequency above which we will not allow the client to monitor their geofence
   */
  public static int getGeofencePeriodFloor() {
    return getInt("GeofencePeriodFloor", 500, 1, Integer.MAX_VALUE);
  }

  /**
   * Percentage of overlap which will cause an initial geofence escape notification
   */
  public static int getGeofenceOverlapThreshold() {
    return getInt("GeofenceOverlapThreshold", 90, 50, 100);
  }

  /**
   * Reported overlap-with-wkt percentage if the WKT shape is considered to be adequate
   */
  public static int getGeofenceOverlapThresholdWktAdequate() {
    return getInt("GeofenceOverlapThresholdWktAdequate", 25, 0, 100);
  }

  /**
   * Reported overlap-with-wkt percentage if the WKT shape is considered to be inadequate
   */
  public static int getGeofenceOverlapThresholdWktNonAdequate() {
    // The floor is the current "adequate" percentage, which keeps the non-adequate value at or
    // above it.
    return getInt("GeofenceOverlapThresholdWktNonAdequate", 90,
        getGeofenceOverlapThresholdWktAdequate(), 100);
  }

  /**
   * Default threshold above which we will assume a given cell-only location is in the process
   * of becoming stale
   */
  public static double getGeofenceMaxAvgSpeed() {
    // The values are per-hour amounts divided by 3600. The default 50 / 3600 is about 0.0139, with
    // a range of about 0.000278 to 0.278.
    return getDouble("GeofenceMaxAvgSpeed", 50.0 / 3600.0, (1.0 / 3600.0), 1000.0 / 3600.0);
  }

  /**
   * The maximum amount of time over which we are interested in having
   * average speed measured
   */
  public static int getGeofenceMaxTravelTime() {
    // HOUR is an int of 3,600,000, within the int range of this key.
    return getInt("GeofenceMaxTravelTime", HOUR, 1, Integer.MAX_VALUE);
  }

  /**
   * When computing geofence HPE for cell-only locations, multiply the HPE by this
   */
  public static float getGeofenceCellHpeMultiplier() {
    return ((float) getDouble("GeofenceHpeMultiplier", 2.0, 1.0, 10.0));
  }

  /**
   * The input ceiling for the cell-hpe-multiplier scaling operation
   */
  public static int getGeofenceCellHpeMultiplierInputCeiling() {
    // The ceiling is the current MaxCellHPE, which defaults to 2,500, so the default sits exactly
    // at that ceiling.
    return getInt("GeofenceCellHpeMultiplierInputCeiling", 2500, 0, getMaxCellHPE());
  }

  /**
   * Previous location matters if it's this new or newer
   */
  public static long getGeofenceLastLocationWindow() {
    // The default is 0, equal to the floor, so this window has no effect unless a value is stored.
    return getLong("GeofenceLastLocationWindow", 0, 0, 60 * MINUTE);
  }

  /**
   * Location of static files to be used in static mode
   */
  public static String getWifiTestFilePath() {
    return getString("StaticWifiTestFile", "/sdcard/test_wifi.gz");
  }

  public static String getGsmTestFilePath() {
    return getString("StaticGsmTestFile", "/sdcard/test_cell.gz");
  }

  /**
   * FlightWise authentication header, for in-flight mode
   */
  public static Pair<String, String> getFlightWiseAuth() {
    // Both values are read through the overload that passes false as the log flag, unlike the
    // two-argument getString.
    return Pair.create(
        getString("FlightWiseUsername", "flightwise-user@mail.example", false),
        getString("FlightWisePassword", "YOUR_FLIGHTWISE_PASSWORD", false));
  }

  public static String getFlightLocationHost() {
    return getString("FlightLocationHost", "planexml.flightwise.com");
  }

  public static int getFlightLocationPort() {
    // 0 to 65535 is the full TCP port range.
    return getInt("FlightLocationPort", 80, 0, 65535);
  }

  public static String getFlightLocationUrl() {
    return getString("FlightLocationUrl", "http://planexml.flightwise.com/ws/PlaneXMLv1.asmx");
  }

  public static String getFlightLocationSoapAction() {
    return getString("FlightLocationSoapAction", "http://planexml.flightwise.com/ws/FlightStatus");
  }

  /**
   * The flight number pattern
   */
  public static String getFlightNumPattern() {
    // The backslash is doubled for Java. The pattern matches two or three capital letters followed
    // by two to four digits, for example "AB123".
    return getString("FlightNumPattern", "[A-Z]{2,3}\\d{2,4}");
  }

  /**
   * The URL that should be used to attempt to track down the flight number
   */
  public static String getFlightNumberUrl() {
    return getString("FlightNumberUrl", "http://airborne.gogoinflight.com");
  }

  /**
   * The SSID token that, if included in the SSID of an AP, indicates
   * the AP is from gogoinflight
   */
  public static String getGoGoSsidToken() {
    return getString("GoGoSsidToken", "gogoinflight");
  }

  // ===============================

  private static String getString(String key, String def) {
    // Tunables holds no cached values; each getter reads through the current _utils at call time.
    return _utils.getString(key, def);
  }

  private static String getString(String key, String def, boolean log) {
    return _utils.getString(key, def, log);
  }

  private static int getInt(String key, int def, int min, int max) {
    // Only the key, default and bounds are passed on. Clamping and parsing are left to
    // TunablesUtils.
    return _utils.getInt(key, def, min, max);
  }

  private static int getInt(String key, int def) {
    // This overload passes no bounds, so callers get whatever int TunablesUtils returns for the
    // key.
    return _utils.getInt(key, def);
  }

  private static long getLong(String key, long def, long min, long max) {
    return _utils.getLong(key, def, min, max);
  }

  private static double getDouble(String key, double def, double min, double max) {
    return _utils.getDouble(key, def, min, max);
  }

  private static boolean getBoolean(String key, boolean def) {
    return _utils.getBoolean(key, def);
  }

  // do not allow instantiation
  private Tunables() {}

  /**
   * Gives getters an accessor before init is called, so they can be used without init; init later
   * replaces it.
   */
  private static TunablesUtils _utils = new TunablesUtils(null, null);
}
