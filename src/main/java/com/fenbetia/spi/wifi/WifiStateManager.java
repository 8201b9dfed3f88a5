package com.fenbetia.spi.wifi;

import android.net.wifi.WifiManager;

import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.logging.Logger;

/**
 *  This class is used to keep track of who in the system wants to use WiFi and make certain that WiFi is on or not as needed.
 */

/*
 *  WifiManager gives no notification when an on/off operation completes, so the state is checked again after a delay
 *  of a second until the desired state is reached.
 */

class WifiStateManager
{
    private final Logger _logger = Logger.getLogger(WifiStateManager.class);

    // _referenceCount keeps track of how many callers want to enable wifi and how many have asked it to be disabled.
    // The current state of the radio is governed by whether this is >0 or not.
    private int _referenceCount;
    /**
     * Set once an enable request succeeded or the radio was seen enabling or enabled. It is
     * cleared only when the count goes from 0 to 1, so later callers don't resend the request.
     */
    private boolean _everEnabled;
    // true if we were the one who enabled wifi
    private boolean _enabledWifi;
    /**
     * The latest manager passed in; scheduled updates use whichever was stored last.
     */
    private WifiManager _wifiManager;
    // the number updates waiting to happen in the executor
    private int _scheduledUpdates;

    public void enable(WifiManager wifiManager)
    {
        _logger.debug("enable()");

        enable(wifiManager, true);
    }

    /**
     *  Enables WiFi again without increasing the reference count.
     */

    public void reenable(WifiManager wifiManager)
    {
        _logger.debug("reenable()");

        enable(wifiManager, false);
    }

    /**
     * Callers must hold a counted enable before a reenable, because this path does not raise the
     * count. Only counted enables schedule retries.
     */
    private synchronized void enable(WifiManager wifiManager, boolean isIncrEnable)
    {
        _wifiManager = wifiManager;

        if (isIncrEnable) {
            // The first caller (count 0 to 1) clears _everEnabled, so a new enable request is sent
            // even if WiFi was enabled in an earlier cycle.
            if (_referenceCount++ == 0) {
                _everEnabled = false;
            } else {
                _logger.debug("wifi already enabled once");
            }
        }

        assert _referenceCount > 0;

        // A reenable makes a single attempt. If WiFi is busy or the request fails, it is not
        // retried.
        updateState(isIncrEnable);
    }

    public synchronized void disable(WifiManager wifiManager)
    {
        _logger.debug("disable()");

        _wifiManager = wifiManager;

        assert _referenceCount > 0;

        if (_referenceCount > 0) {
            if (--_referenceCount == 0) {
                // Turning off waits one second instead of acting at once. If an enable arrives in
                // between, the count is above zero again and the scheduled run calls enable()
                // instead.
                updateStateDelayed(true);
            } else {
                _logger.debug("wifi still needed");
            }
        }
    }

    /**
     * The result of an attempt to enable or disable WiFi.
     */
    private enum Result {
        /** the desired state was reached */
        DONE,
        /** in transition to the desired state */
        BUSY,
        /** something went wrong */
        ERROR
    }

    /**
     *  Enable or disable wifi depending on _referenceCount.
     */

    private void updateState(boolean retry)
    {
        Result result = _referenceCount > 0 ? enable() : disable();

        if (_logger.isDebugEnabled()) {
            _logger.debug("updateState: result=" + result + " retry=" + retry);
        }

        // BUSY keeps retrying every second. ERROR gets one more delayed attempt with retry off, so
        // failures don't repeat forever.
        if (result != Result.DONE && retry) {
            updateStateDelayed(result == Result.BUSY);
        }
    }

    /**
     *  Schedule an attempt to enable or disable WiFi if necessary.
     */

    private void updateStateDelayed(final boolean retry)
    {
        final Runnable runnable = new Runnable()
                                  {
                                      public void run()
                                      {
                                          synchronized (WifiStateManager.this) {
                                              // Decremented before updateState so that a retry
                                              // scheduled by this run is not dropped as "already
                                              // scheduled".
                                              --_scheduledUpdates;

                                              updateState(retry);
                                          }
                                      }
                                  };

        // At most one update is pending. A request made while one is pending is dropped, along
        // with its retry flag. The pending run acts on the count at the moment it runs.
        if (_scheduledUpdates > 0) {
            _logger.debug("update already scheduled");
        } else {
            final long delay = 1000; // 1 secs
            // The runnable takes this object's lock, so it never runs at the same time as enable
            // or disable.
            AndroidExecutor.submitDelayed(runnable, delay);
            ++_scheduledUpdates;
            _logger.debug("state update scheduled");
        }
    }

    /**
     *  If we enabled the WiFi radio and no one wants it anymore, turn it off.
     */

    private Result disable()
    {
        // If we didn't enable the radio, or someone still needs it enabled, we shouldn't disable it.

        if (!_enabledWifi) {
            _logger.debug("we didn't enable wifi");
            return Result.DONE;
        }

        if (_referenceCount > 0) {
            _logger.debug("we don't want to disable wifi anymore");
            return Result.DONE;
        }

        // States not listed here fall through: the flag is cleared and DONE is returned.
        switch (_wifiManager.getWifiState()) {
        case WifiManager.WIFI_STATE_DISABLING:
            _logger.debug("wifi is disabling");
            break;
        case WifiManager.WIFI_STATE_DISABLED:
            _logger.debug("wifi is disabled");
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            _logger.debug("wifi is enabling, will disable later");
            // The radio can't be turned off while it is coming up, so BUSY makes the caller check
            // again a second later.
            return Result.BUSY;
        case WifiManager.WIFI_STATE_ENABLED:
            _logger.debug("wifi is enabled, will disable");
            try {
                _wifiManager.setWifiEnabled(false);
            } catch (Throwable t) {
                _logger.debug("couldn't disable wifi", t);
            }
            break;
        }

        // Cleared even if setWifiEnabled threw, so a later disable does not try again.
        _enabledWifi = false;

        return Result.DONE;
    }

    /**
     *  If WiFi is wanted and it's not enabled, enable it.
     */

    private Result enable()
    {
        /*  The enable request is only sent to the WiFi radio once; _everEnabled records whether that has happened.
         */

        if (_everEnabled) {
            _logger.debug("has been enabled before, so don't want to try again");
            return Result.DONE;
        }

        if (_referenceCount < 1) {
            _logger.debug("we don't want to enable wifi anymore");
            return Result.DONE;
        }

        switch (_wifiManager.getWifiState()) {
        case WifiManager.WIFI_STATE_DISABLING:
            _logger.debug("wifi is disabling, will enable later");
            // An enable can't be sent while the radio is turning off. BUSY retries after the radio
            // settles.
            _enabledWifi = false;
            return Result.BUSY;
        case WifiManager.WIFI_STATE_DISABLED:
            _logger.debug("wifi is disabled, will enable");
            try {
                // True only when the manager accepts the request. Only then is the radio ours to
                // turn off later.
                _enabledWifi = _wifiManager.setWifiEnabled(true);
                _everEnabled = _enabledWifi;
            } catch (Throwable t) {
                _logger.debug("couldn't enable wifi", t);
                _enabledWifi = false;
            }
            
            if (!_enabledWifi) return Result.ERROR;
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            _logger.debug("wifi is enabling");
            // Someone else is bringing WiFi up. It is marked done, and _enabledWifi is left as is,
            // so disable() won't turn off a radio we didn't start.
            _everEnabled = true;
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            _logger.debug("wifi is enabled");
            _everEnabled = true;
            break;
        }

        return Result.DONE;
    }
}
