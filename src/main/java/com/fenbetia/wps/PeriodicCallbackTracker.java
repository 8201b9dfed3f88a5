package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;

/** Keeps track of how the last callback went */
class PeriodicCallbackTracker
    implements WPSPeriodicLocationCallback
{
    PeriodicCallbackTracker(WPSPeriodicLocationCallback callback,
                            WPSContinuation defaultContinuation,
                            PowerManager powerManager)
    {
        _callback = callback;
        _continuation = defaultContinuation;
        _powerManager = powerManager;
        _lastCallbackTimer = Timer.getInstance();
        _lastStreetAddressCallbackTimer = null;
        _lastLocationCallbackTimer = null;
        _lastCellIteration = -1;
        _lastIteration = -1;
        _lastLocation = null;
    }

    public WPSContinuation handleWPSPeriodicLocation(WPSLocation location)
    {
        _lastLocation = (HybridLocation)location;
        Timer now = Timer.getInstance();
        _powerManager.updateLocation(_lastLocation, now);
        _continuation = _callback.handleWPSPeriodicLocation(location);
        _lastLocationCallbackTimer = now;
        _lastCallbackTimer = now;

        if(location.getStreetAddress() != null)
            _lastStreetAddressCallbackTimer = now;

        return _continuation;
    }

    public WPSContinuation handleWPSPeriodicLocationTrack(HybridLocation track,
                                                          int iteration)
    {
        if(track.isCellBased())
            _lastCellIteration = iteration;
        else
            _lastIteration = iteration;

        return handleWPSPeriodicLocation(track);
    }

    public WPSContinuation handleError(WPSReturnCode error)
    {
        _continuation = _callback.handleError(error);
        _lastCallbackTimer = Timer.getInstance();
        _lastLocation = null;

        return _continuation;
    }

    public void done()
    {
        _callback.done();
        _lastCallbackTimer = Timer.getInstance();
    }

    boolean checkIteration(int iteration,
                           HybridLocation location)
    {
        if(_logger.isDebugEnabled()) {
            _logger.debug("checking location iteration [" + iteration + "] against last iteration"
                          + " [" + _lastIteration + "] and last cell-only iteration ["
                          + _lastCellIteration + "]");
        }

        // if we're doing a simple location request, ignore the last cell-only iteration
        // because we can always trust of location no matter what iteration it's for
        if(location == null)
            return iteration > _lastIteration && iteration > _lastCellIteration;

        // when doing location track requests, we allow cell-only iterations to overwrite
        // each other (but filter out Wi-Fi iterations out of order) and Wi-Fi iterations
        // to occur out of order with respect to cell-only iterations (but filter out
        // cell-only iterations that are out of order with respect to other cell-only iterations
        // and Wi-Fi iterations that are out of order with respect to other Wifi iterations)
        return location.isCellBased() ? (iteration >= _lastCellIteration
                                         && iteration > _lastIteration) :
            (iteration >= _lastIteration);
    }

    long elapsed(Timer now)
    {
        return _lastCallbackTimer.getElapsed(now);
    }

    boolean foundFirstLocation()
    {
        return _lastLocationCallbackTimer != null;
    }

    long elapsedSinceLocation(Timer now)
    {
        assert foundFirstLocation();
        return _lastLocationCallbackTimer.getElapsed(now);
    }

    boolean foundFirstStreetAddress()
    {
        return _lastStreetAddressCallbackTimer != null;
    }

    long elapsedSinceStreetAddress(Timer now)
    {
        assert foundFirstStreetAddress();
        return _lastStreetAddressCallbackTimer.getElapsed(now);
    }

    WPSContinuation getLastContinuation()
    {
        return _continuation;
    }

    int getLastIteration()
    {
        return _lastIteration;
    }

    HybridLocation getLastLocation()
    {
        return _lastLocation;
    }

    private final Logger _logger = Logger.getLogger(PeriodicCallbackTracker.class);

    private final WPSPeriodicLocationCallback _callback;
    private WPSContinuation _continuation;

    private final PowerManager _powerManager;

    private int _lastIteration;
    private int _lastCellIteration;
    private HybridLocation _lastLocation;

    private Timer _lastCallbackTimer;
    private Timer _lastStreetAddressCallbackTimer;
    private Timer _lastLocationCallbackTimer;
}
