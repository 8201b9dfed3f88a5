package com.fenbetia.spi.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.WorkSource;
import android.provider.Settings;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi._SkyhookBuildConfiguration;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.utils.ReflectionUtils.MethodWrapper;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.Cache;
import com.fenbetia.wps.Tunables;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Android implementation of WifiAdapter. All mutable state is guarded by this instance's monitor,
 * and the broadcast receiver takes the same monitor. A scan counts as in progress only for
 * SCAN_TIMEOUT ms after it starts, so a lost result broadcast cannot block scanning for good.
 */
public class WifiAdapterImpl extends WifiAdapter {
  private final Logger _logger;
  private final AndroidEnvironment _environment;
  private final Context _context;
  private final WifiBroadcastReceiver _scanEventReceiver;
  private WifiManager _wifiManager;
  private final MethodWrapper<Boolean> _startScanActive;
  private final MethodWrapper<Boolean> _startScanWithWorkSource;
  private final MethodWrapper<List<ScanResult>> _getScanResults;

  private SafeWifiLock _wifiLock;

  // list of access point that were scanned last time
  private final List<ScannedAccessPoint> _lastScanResults;

  private boolean _scanInProgress; // if true then, a scan is currently in progress
  private Timer _scanStartTimer; // the time we started the current scan

  private Timer _enablingTimer;

  private boolean _isOpen;
  private boolean _isDisabled;

  // encapsulates wifi enable and disable logic
  private static final WifiStateManager _wifiStateManager = new WifiStateManager();

  private static final int SCAN_TIMEOUT = 20000; // max scan time to wait before starting a new one

  private static final int ENABLING_TIMEOUT = Tunables.getMaxWifiEnablingTime();

  // the Android Wifi lock tag.
  private static final String WIFI_LOCK_TAG = "Skyhook XPS Wifi Lock";

  // SSID cache to save memory
  private final Cache<String, String> _ssids = new Cache<String, String>(150);

  private final class WifiBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // whether or not we want to generate a new event
        boolean needsEvent = false;

        // Shares the adapter's monitor with startScan and close. event() is called only after this
        // block exits, so listeners never run while holding the lock.
        synchronized (WifiAdapterImpl.this) {
          if (!isCreated()) {
            _logger.debug("got event while destroyed");

            return;
          }

          if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            List<ScanResult> results = getScanResults();

            // Returning here leaves _scanInProgress set. Only SCAN_TIMEOUT in isScanInProgress
            // clears it, which blocks new scans for up to 20000 ms.
            if (results == null) {
              _logger.warn("latest scan results are empty");

              return;
            }

            if (_logger.isDebugEnabled()) {
              _logger.debug((_scanInProgress ? "active" : "background") + " scan complete with " +
                            results.size() + " APs in " + _scanStartTimer.getElapsed() + "ms");
            }

            // the time we received this event and the time this event was created
            long now = System.currentTimeMillis();
            // One Timer is shared by every AP of this result, so they all age together. It also
            // becomes the scan start time for scans the system started on its own.
            Timer scanAge = Timer.getInstance();

            // convert scan result in scanned aps
            scanResultsToScannedAPs(results, now, scanAge, _lastScanResults);

            WifiInfo info = _wifiManager.getConnectionInfo();
            ScannedAccessPoint connectedAp = getConnectedAP(info, now, scanAge);

            // make sure the current connection is in the latest scan results
            if (connectedAp != null && !replaceIfExists(_lastScanResults, connectedAp)) {
              if (info.getSSID() != null && info.getSSID().contains(Tunables.getGoGoSsidToken())) {
                // connected to a GoGo AP, don't add it
                _logger.debug("ignoring " + Tunables.getGoGoSsidToken() + " connected AP: " +
                              connectedAp.getMAC());
              } else {
                _logger.debug("scan results didn't contain the connected AP, adding it");
                _lastScanResults.add(connectedAp);
              }
            }

            if (_logger.isDebugEnabled()) {
              _logger.debug("scanned aps: " + _lastScanResults);
            }

            // good we're done scanning release the wifi lock
            if (_wifiLock.isHeld()) {
              _wifiLock.release();
            }

            // Results arrived without a scan started here. Restarting the timer makes the
            // background-scan timeout in startScan count from these results.
            if (!_scanInProgress) {
              _scanStartTimer = scanAge;
            }

            _scanInProgress = false;
            needsEvent = true;
          } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int state = _wifiManager.getWifiState();

            if (_logger.isDebugEnabled()) {
              _logger.debug("wifi state changed: " + state);
            }

            if (state == WifiManager.WIFI_STATE_ENABLED) {
              _logger.debug("wifi now enabled");

              _enablingTimer = null;

              // we got enabled so we need to perform a scan.
              needsEvent = true;
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
              // this can happen if the user turns of the wifi while a scan in progress
              if (_scanInProgress && !isScanAlwaysAvailable()) {
                // clear in progress flag and generate an event
                _logger.debug("wifi disabled during scan");
                _scanInProgress = false;
                needsEvent = true;
              } else {
                _logger.debug("wifi now disabled");
              }
            }
          } else {
            // we should never get here
            _logger.warn("got unexpected intent: " + intent);
          }
        }

        if (needsEvent) {
          event();
        }

      } catch (Throwable t) {
        _logger.error("error in wifi broadcast receiver", t);
      }
    }
  }

  /**
   * Wraps the platform lock so that no failure ever escapes. If creation fails, _lock stays null
   * and acquire, release and isHeld do nothing.
   */
  private class SafeWifiLock {
    private WifiManager.WifiLock _lock;

    SafeWifiLock(WifiManager m) {
      try {
        try {
          // if we get this far without a NoSuchMethodException, great
          Method wifiLockMethod =
            WifiManager.class.getMethod("createWifiLock", int.class, String.class);
          _lock =
            (WifiManager.WifiLock) wifiLockMethod.invoke(m, WifiManager.WIFI_MODE_SCAN_ONLY, WIFI_LOCK_TAG);

          _logger.debug("created WIFI_MODE_SCAN_ONLY wifi lock");
        } catch (NoSuchMethodException e) {
          _logger.debug("couldn't invoke wifi lock with WIFI_MODE_SCAN_ONLY");

          _lock = m.createWifiLock(WIFI_LOCK_TAG);
          _logger.debug("created wifi lock");
        }
        // Because the lock is not reference counted, one release() undoes any number of acquire()
        // calls from repeated scans.
        _lock.setReferenceCounted(false); // let this not be reference-counted
      } catch (Throwable t) {
        // if we get an exception then let's give up entirely
        _logger.debug("couldn't create a wifi lock", t);
        _lock = null;
      }

    }

    public void acquire() {
      if (_lock != null) {
        try {
          _lock.acquire();
          _logger.debug("acquired wifi lock");
        } catch (Exception e) {
          _logger.warn("couldn't acquire lock", e);
        }
      }
    }

    public void release() {
      if (isHeld()) {
        try {
          _lock.release();
          _logger.debug("released wifi lock");
        } catch (Exception e) {
          // just swallow the exception
          _logger.debug("couldn't release lock", e);
        }
      }
    }

    public boolean isHeld() {
      if (_lock != null) {
        try {
          // might throw runtime exceptions
          return _lock.isHeld();
        } catch (Exception e) {
          // swallow this exception
          _logger.warn("couldn't query lock status", e);
        }
      }
      // A null lock or a failed query both report "not held", so release() then skips the platform
      // call.
      return false;
    }
  }

  public WifiAdapterImpl(Environment environment) throws WifiNotAvailableException {
    _logger = Logger.getLogger(WifiAdapterImpl.class);
    _environment = (AndroidEnvironment)environment;
    _context = ((AndroidEnvironment)environment).getContext();
    _scanEventReceiver = new WifiBroadcastReceiver();
    _lastScanResults = new ArrayList<ScannedAccessPoint>();
    // Never null, so startScan and the receiver can read its elapsed time before any scan has run.
    _scanStartTimer = Timer.getInstance(Tunables.getBackgroundScanTimeout());

    _enablingTimer = null;

    _isOpen = false;
    // Starting as disabled lets the first enable() try to turn wifi on.
    _isDisabled = true;

    _startScanActive =
      new MethodWrapper<Boolean>(_logger, WifiManager.class, "startScanActive");
    _startScanWithWorkSource =
      new MethodWrapper<Boolean>(_logger, WifiManager.class, "startScan", WorkSource.class);

    // An optional alternate scan-results method from the build configuration. When it is null, the
    // standard WifiManager.getScanResults is always used.
    String methodName = _SkyhookBuildConfiguration.getScanResultsMethod;
    _getScanResults =
      methodName != null
          ? new MethodWrapper<List<ScanResult>>(_logger, WifiManager.class, methodName)
          : null;

    // Throws WifiNotAvailableException from the constructor when the wifi service is absent.
    create();
  }

  /**
   * Runs only once, because a non-null _wifiManager marks the adapter as created. Later calls
   * return early and keep the existing scan results and lock.
   */
  private synchronized void create() throws WifiNotAvailableException {
    _logger.debug("wifi create()");

    if (isCreated()) {
      // wifi adapter already created
      _logger.debug("wifi adapter already created");

      return;
    }

    _wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);

    if (_wifiManager == null) {
      throw new WifiNotAvailableException("could not get wifi manager service");
    }

    // clear any stale scan results
    _lastScanResults.clear();

    _wifiLock = new SafeWifiLock(_wifiManager);
  }

  @Override
  public synchronized void open() {
    _logger.debug("wifi open");

    try {
      // A missing wifi service leaves the adapter closed instead of throwing.
      create();
    } catch (WifiNotAvailableException e) {
      return;
    }

    // this should never fail
    assert isCreated();

    if (!isCreated()) { // make sure we were created
      return;
    }

    if (isOpen()) {
      // already open
      _logger.debug("wifi adapter already open");

      return;
    }

    // Registered once per open. close() unregisters it.
    registerScanReceiver();

    // now say that we are open and ready
    _isOpen = true;
  }

  @Override
  public synchronized boolean isEnabled() {
    if (!isOpen()) {
      _logger.debug("isEnabled() called while closed");
      return false;
    }

    // scanning counts as available when scan-always mode is on, even with wifi off
    return isScanAlwaysAvailable() || _wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
  }

  @Override
  public synchronized boolean isEnabling() {
    // True only within ENABLING_TIMEOUT ms after enable() found wifi not yet on. A
    // WIFI_STATE_ENABLED broadcast or disable() clears it earlier.
    return _enablingTimer != null && _enablingTimer.getElapsed() < ENABLING_TIMEOUT;
  }

  @Override
  public synchronized void close() {
    _logger.debug("wifi close()");

    if (!isOpen()) {
      _logger.debug("wifi adapter already closed");

      return;
    }

    _logger.debug("closing Wi-Fi adapter");

    // Turns off wifi only if this adapter enabled it. disable() is a no-op while _isDisabled is
    // set.
    disable();

    _wifiLock.release();

    _scanInProgress = false;
    _isOpen = false;
    unregisterScanReceiver();
    _lastScanResults.clear();

  }

  @Override
  public synchronized void enable() {
    _logger.debug("wifi enable()");

    // Wifi was enabled here before, so reenable is requested again on every call.
    if (!_isDisabled) {
      // make sure we are running the right version of the api
      assert supportsEnable();

      _logger.debug("wifi already enabled");

      _wifiStateManager.reenable(_wifiManager);

      return;
    }

    assert isOpen();

    if (!canEnable()) {
      return;
    }

    _logger.debug("enabling wifi");
    // remember when we enabled it so that we can wait
    _wifiStateManager.enable(_wifiManager);
    _isDisabled = false;

    // The timer is started only when wifi is not yet usable. Scan-always mode also counts as
    // usable.
    if (!isEnabled()) {
      _enablingTimer = Timer.getInstance();
    }
  }

  @Override
  public synchronized void disable() {
    if (_logger.isDebugEnabled()) {
      _logger.debug("wifi disable");
    }

    if (_isDisabled) {
      _logger.debug("wifi already disabled");
      return;
    }

    // we have to be open first
    assert isOpen();
    assert supportsEnable();

    _logger.debug("disabling wifi and not scheduling re-enable");
    _wifiStateManager.disable(_wifiManager);
    _isDisabled = true;

    _enablingTimer = null;
  }

  @Override
  public synchronized void getScannedAccessPoints(List<ScannedAccessPoint> scannedAPs) {
    // Hands the results over and clears them, so each AP is delivered once. A second call with no
    // new scan adds nothing.
    scannedAPs.addAll(_lastScanResults);
    _logger.debug("clearing scan results");
    _lastScanResults.clear();
  }

  @Override
  public synchronized String getHardwareAddress() {
    _logger.debug("getHardwareAddress()");

    if (!isCreated()) {
      _logger.error("could not obtain MAC address since wifi adapter not created");

      return null;
    }

    // Also catches a null connection info or a null MAC, returning null in either case.
    try {
      // For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
      String hardwareAddress =
        _wifiManager.getConnectionInfo().getMacAddress().replaceAll(":", "");

      if (_logger.isDebugEnabled()) {
        _logger.debug("hardware MAC address: " + hardwareAddress);
      }

      return hardwareAddress;
    } catch (NullPointerException e) {
      _logger.error("could not obtain MAC address");

      return null;
    }
  }

  @Override
  public synchronized boolean isConnected() {
    if (!isCreated()) {
      return false;
    }

    WifiInfo info = _wifiManager.getConnectionInfo();
    long now = System.currentTimeMillis();

    return getConnectedAP(info, now, Timer.getInstance()) != null;
  }

  /**
   * Register for our scan available event
   */
  private void registerScanReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

    _logger.debug("registering SCAN_RESULTS_AVAILABLE_ACTION receiver");

    _context.registerReceiver(_scanEventReceiver, filter);
  }

  /**
   * Unregister our scan available event receiver
   */
  private void unregisterScanReceiver() {
    try {
      _context.unregisterReceiver(_scanEventReceiver);

      _logger.debug("unregistered SCAN_RESULTS_AVAILABLE_ACTION receiver");
    } catch (IllegalArgumentException e) {
      // we must be unregisterring when we never registered
      _logger.warn("error unregistering receiver", e);
    }
  }

  @Override
  public String description() {
    return "androidNative:WifiAdapterImpl";
  }

  @Override
  protected WifiAdapter clone(Environment environment) throws WifiNotAvailableException {
    return new WifiAdapterImpl(environment);
  }

  @Override
  public synchronized boolean isOpen() {
    return _isOpen;
  }

  /**
   * Returns true if the Android WifiManager has been created
   *
   * @return true if _wifiManager is not null, false otherwise
   */
  private boolean isCreated() {
    return _wifiManager != null;
  }

  private boolean canEnable() {
    if (!supportsEnable()) {
      return false;
    }

    // A missing setting reads as 0, meaning airplane mode is off.
    boolean airplaneModeOn =
      Settings.System.getInt(_context.getContentResolver(),
        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    if (airplaneModeOn) {
      // airplane mode active just exit and do nothing
      _logger.debug("airplane mode active, not enabling wifi");
      return false;
    }

    return true;
  }

  private boolean supportsEnable() {
    // we can choose whether or not to force enable wifi with our build configuration
    if (!Tunables.getForceEnableWifi()) {
      _logger.debug("wifi enabling is forbidden by build configuration");
      return false;
    }

    // From API 18 on, wifi is never force-enabled, so enable() and disable() only track state
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      _logger.debug("enabling wi-fi is not supported for JELLY_BEAN_MR2 and above");
      return false;
    }

    return true;
  }

  private List<ScanResult> getScanResults() {
    assert _wifiManager != null;

    if (_getScanResults != null) {
      Pair<Boolean, List<ScanResult>> pair = _getScanResults.invoke(_wifiManager);
      // first is true only if the reflective call succeeded. Otherwise the standard method is
      // used, and either source may return null.
      if (pair.first) {
        return pair.second;
      }
    }

    return _wifiManager.getScanResults();
  }

  private void scanResultsToScannedAPs(List<ScanResult> scanResults, long scanTime, Timer scanAge,
                                       List<ScannedAccessPoint> scannedAPs) {

    // bulk up latest scan results
    boolean debug = _logger.isDebugEnabled(); // is debug enabled

    // Appends to scannedAPs without clearing it. Entries with no BSSID, an unparsable MAC, a GoGo
    // SSID or the [IBSS] ad-hoc capability are dropped.
    for (ScanResult scanResult : scanResults) {
      // check to make sure we got a proper scan result
      if (scanResult == null || scanResult.BSSID == null) {
        continue;
      }

      MAC mac;
      try {
        // robustly create the MAC
        mac = new MAC(scanResult.BSSID);
      } catch (Throwable t) {
        _logger.error("couldn't parse MAC address: " + scanResult.BSSID, t);

        continue;
      }

      // check if this is a GO-GO AP, if it is then ignore it.
      if (scanResult.SSID != null && scanResult.SSID.contains(Tunables.getGoGoSsidToken())) {
        if (debug) {
          _logger.debug("ignoring AP: " + mac + " (" + scanResult.SSID + ")");
        }

        continue;
      }

      // skip IBSS APs
      if (scanResult.capabilities != null && scanResult.capabilities.contains("[IBSS]")) {
        if (debug) {
          _logger.debug("ignoring ad-hoc AP: " + mac);
        }

        continue;
      }

      if (debug) {
        _logger.debug("scanned AP: " + mac + " (" + scanResult.SSID + ") " + scanResult.level);
      }

      // add this scan result
      scannedAPs.add(new ScannedAccessPoint(mac, scanResult.level, scanTime, scanAge,
        getCachedSsid(scanResult.SSID)));
    }
  }

  /**
   * Returns the cached instance, so equal SSIDs share one String. The cache holds 150 entries.
   */
  private String getCachedSsid(String ssid) {
    if (ssid == null) {
      return ssid;
    }

    String s = _ssids.get(ssid);
    if (s == null) {
      s = ssid;
      _ssids.add(ssid, ssid);
    }

    return s;
  }

  private ScannedAccessPoint getConnectedAP(WifiInfo info, long now, Timer scanAge) {
    if (isConnected(info)) {
      return new ScannedAccessPoint(new MAC(info.getBSSID()), info.getRssi(), now, scanAge,
        getCachedSsid(getSsid(info)));
    }

    return null;
  }

  /**
   * A network id of -1 means no configured network. The supplicant must also have completed
   * association.
   */
  static boolean isConnected(WifiInfo info) {
    return
        info != null && info.getBSSID() != null && info.getNetworkId() != -1 &&
        info.getSupplicantState() == SupplicantState.COMPLETED;
  }

  private static String getSsid(WifiInfo info) {
    // starting from 4.2 the SSID is returned quoted; unquote it there
    String ssid = info.getSSID();
    if (ssid == null) {
      return null;
    }

    // For example, "\"Home\"" becomes "Home". An unquoted value on these versions returns null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      if (ssid.length() < 2 || !ssid.startsWith("\"") || !ssid.endsWith("\"")) {
        return null;
      }

      return ssid.substring(1, ssid.length() - 1);
    } else {
      return ssid;
    }
  }

  private static boolean replaceIfExists(List<ScannedAccessPoint> scannedAPs,
                                         ScannedAccessPoint connectedAp) {
    // Replaces only the first entry with the same MAC, in place, so list order is kept.
    ListIterator<ScannedAccessPoint> iterator = scannedAPs.listIterator();

    while (iterator.hasNext()) {
      ScannedAccessPoint ap = iterator.next();

      if (ap.getMAC().equals(connectedAp.getMAC())) {
        iterator.set(connectedAp);

        return true;
      }
    }

    return false;
  }

  // Tries startScanActive (only while not connected), then startScan with the environment's
  // work source, then the plain startScan.
  @Override
  public synchronized boolean startScan() {
    _logger.debug("startScan()");

    boolean debug = _logger.isDebugEnabled();

    if (!isOpen()) {
      // can't start a scan if we aren't open
      _logger.debug("wifi adapter is not open");

      return false;
    }

    // Wifi has to be enabled in order to start a scan
    enable();

    if (!isEnabled()) {
      // we can't start a scan when wifi is disabled
      _logger.debug("wifi is not enabled (" + _wifiManager.getWifiState() +
                    ") can't start scan");

      return false;
    }

    WifiInfo info = _wifiManager.getConnectionInfo();
    assert info != null;

    long now = System.currentTimeMillis();
    Timer scanAge = Timer.getInstance();
    ScannedAccessPoint connectedAp = getConnectedAP(info, now, scanAge);
    boolean connected = connectedAp != null;

    // While connected, recent results are reused instead of scanning. This happens only when no
    // scan is pending, the background-scan timeout has not passed, and the results contain the
    // connected AP.
    if (connected) {
      if (debug) {
        _logger.debug("connected to an AP: " + connectedAp);
      }

      // if there is a new scan in progress, we don't want to used cached scan results
      if (_scanInProgress) {
        _logger.debug("not using cached scan because new scan is in progress");
      } else if (_scanStartTimer.getElapsed() >= Tunables.getBackgroundScanTimeout()) {
        _logger.debug("timeout has been reached, will scan");
      } else {
        // try to use the cached scan results instead of scanning again
        List<ScanResult> results = getScanResults();

        if (results != null && !results.isEmpty()) {
          // These results are appended even when the connected AP turns out to be absent below.
          scanResultsToScannedAPs(results, now, scanAge, _lastScanResults);

          if (debug) {
            _logger.debug("cached scan results: " + _lastScanResults);
          }

          if (replaceIfExists(_lastScanResults, connectedAp)) {
            _logger.debug("connected AP found in cached scan results");

            // alert the clients so that they can use the cached results immediately
            event();

            // we are done we've used the cached results!
            return true;
          }
        }

        _logger.debug("connected AP not in the last scan results, will scan");
      }
    }

    // Supplicant checks apply only when wifi itself is on, not when scanning through scan-always
    // mode.
    if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
      SupplicantState state = info.getSupplicantState();
      if (SupplicantState.isValidState(state)) {
        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(state);

        if (debug) {
          _logger.debug("wifi state = " + detailedState + " (" + state + ")");
        }

        if (detailedState == NetworkInfo.DetailedState.SCANNING && isScanInProgress()) {
          _logger.debug("wifi adapter already scanning");

          return true; // a scan is currently in progress, no need to do anything, we are done.
        } else if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING ||
                   detailedState == NetworkInfo.DetailedState.CONNECTING ||
                   (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR &&
                    info.getIpAddress() == 0)) {
          // the supplicant is busy connecting, don't disrupt it with a scan
          _logger.debug("wifi busy. backing off");

          return false;
        }  else if (state == SupplicantState.ASSOCIATING ||
                    state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                    state == SupplicantState.GROUP_HANDSHAKE) {
          _logger.debug("supplicant busy. backing off");
          return false;
        }

        // any other state lets the scan go ahead

      }
    }

    // if there is already a scan in progress, we don't need to start one
    if (isScanInProgress()) {
      if (debug) {
        _logger.debug("scan already in progress for " + _scanStartTimer.getElapsed());
      }

      return true;
    }

    // we're now really scanning, so acquire the wifi lock
    if (!_wifiLock.isHeld()) {
      _wifiLock.acquire();
    } else {
      _logger.debug("wifi lock already held");
    }

    // Reset so that checkScanStarted reflects only the attempts below.
    _scanInProgress = false;

    // active scans are only started while not connected
    if (!connected && startScanActive()) {
      return checkScanStarted();
    }

    assert !_scanInProgress;

    // this might fail.
    if (startScanWithWorkSource()) {
      return checkScanStarted();
    }

    assert !_scanInProgress;

    try {
      // An exception leaves _scanInProgress false, so checkScanStarted releases the lock.
      _scanInProgress = _wifiManager.startScan();
    } catch (Exception e) {
      // just swallow this exception
      _logger.warn("couldn't start WiFi scan", e);
    }

    return checkScanStarted();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private boolean isScanAlwaysAvailable() {
    // isScanAlwaysAvailable exists only from API 18 on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      return _wifiManager.isScanAlwaysAvailable();
    } else {
      return false;
    }
  }

  private boolean startScanActive() {
    Pair<Boolean, Boolean> pair = _startScanActive.invoke(_wifiManager);

    // first reports whether the method could be invoked, and second is its return value.
    if (pair.first) {
      _scanInProgress = pair.second;
    }

    return pair.first;
  }

  private boolean startScanWithWorkSource() {
    WorkSource ws = _environment.getWorkSource();

    if (ws == null) {
      return false;
    }

    Pair<Boolean, Boolean> pair = _startScanWithWorkSource.invoke(_wifiManager, ws);

    if (pair.first) {
      _scanInProgress = pair.second;
    }

    return pair.first;
  }

  /**
   * On success, the timer restarts so SCAN_TIMEOUT counts from now. On failure, the lock taken in
   * startScan is released.
   */
  private boolean checkScanStarted() {
    if (_scanInProgress) {
      _scanStartTimer = Timer.getInstance();

      _logger.debug("WiFi scan started...");
    } else {
      _logger.debug("couldn't start scan... releasing lock");

      // the scan didn't start so we should free resources
      _wifiLock.release();
    }

    return _scanInProgress;
  }

  @Override
  public synchronized boolean isScanInProgress() {
    return _scanInProgress && _scanStartTimer.getElapsed() < SCAN_TIMEOUT;
  }

  @Override
  public String toString() {
    return description();
  }
}
