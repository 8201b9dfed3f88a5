/*
 * GeoFenceHandle pairs a WPSGeoFence with its callback and a geometry, and tracks whether the
 * fence is triggered, whether its state is settled, and an estimated time to reach it. Enter and
 * leave fences start triggered but uninitialized, while inside and outside fences start
 * untriggered and initialized. Each updateLocation call asks the geometry for a placement and a
 * signed distance, sets the flags from the placement, and recomputes the time to reach.
 */
package com.fenbetia.wps.geofencing;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Tunables;
import com.fenbetia.wps.WKTGeoFence;
import com.fenbetia.wps.WPSGeoFence;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

class GeoFenceHandle extends WPSGeoFence.Handle {
    /**
     * Returns null, after logging, when building the geometry throws IOException, so callers must
     * check for a null handle.
     */
    public static GeoFenceHandle newInstance(WPSGeoFence geofence,
                                             GeoFenceCallback callback) {
        try {
            return new GeoFenceHandle(geofence,
                                      getGeometry(geofence),
                                      callback);
        } catch(IOException e) {
            _logger.error("couldn't initialize geofence geometry", e);
            return null;
        }
    }

    private static IGeoFenceGeometry getGeometry(WPSGeoFence geofence)
        throws IOException {
        // WKT fences get a polygon built from their text; every other fence uses its center and
        // radius, which the WPSGeoFence constructor has already raised to the radius floor.
        if(geofence instanceof WKTGeoFence) {
            return new PolygonalGeoFenceGeometry(((WKTGeoFence)geofence).getWKT());
        }
        return new CircularGeoFenceGeometry(geofence.getLatitude(),
                                            geofence.getLongitude(),
                                            geofence.getRadius());
    }

    private GeoFenceHandle(WPSGeoFence geofence,
                           IGeoFenceGeometry geometry,
                           GeoFenceCallback callback) {
        _geofence = geofence;
        _geometry = geometry;
        _callback = callback;
        // The first definite placement replaces the starting trigger flag of an ENTER or LEAVE
        // fence.
        _isTriggered = START_TRIGGERED.contains(_geofence.getType());
        _isInitialized = !_isTriggered;
        _timeToReach = 0;
    }

    public WPSGeoFence getGeofence() {
        return _geofence;
    }

    public GeoFenceCallback getCallback() {
        return _callback;
    }

    public boolean isTriggered() {
        return _isTriggered;
    }

    public boolean isInitialized() {
        return _isInitialized;
    }
    
    // The estimated time until |_geofence| can be reached from the
    // last location passed to updateLocation.
    public long getTimeToReach() {
        return _timeToReach;
    }

    // should only be called with a location that has a valid hpe
    public void updateLocation(HybridLocation hybrid) {
        assert(hybrid.hasHPE());
        final Pair<IGeoFenceGeometry.Placement, Double> placeDisPair =  _geometry.determinePlacement(hybrid);
        final double distanceToFence = placeDisPair.second.doubleValue();        
        // LEAVE and OUTSIDE fences trigger on an OUTSIDE placement; ENTER and INSIDE fences
        // trigger on INSIDE.
        final boolean triggerIfOutside =
            TRIGGER_IF_OUTSIDE.contains(_geofence.getType());
        // Keeps the prior flag because the next line marks the handle initialized before the
        // UNKNOWN case may undo it.
        final boolean initialized = _isInitialized;
        _isInitialized = true;
        switch(placeDisPair.first) {
        case OUTSIDE:
            _isTriggered = triggerIfOutside;
            break;
        case INSIDE:
            _isTriggered = !triggerIfOutside;
            break;
        // The trigger flag is left as it was; a handle that was already initialized stays
        // initialized.
        default:
            // UNKNOWN.
            if (!initialized) {
                // stay uninitialized unless the location is adequate
                _isInitialized = hybrid.isAdequate();
            }
            break;
        }
        // Subtracting HPE gives the closest the device may be to the fence edge. For example, a
        // distance of 500 and an HPE of 100 give 400 divided by the maximum average speed. Only
        // large values are capped, so fixes inside or near the fence give zero or negative times,
        // and the cast truncates toward zero.
        final double timeToReach = (distanceToFence - hybrid.getHPE())/
            Tunables.getGeofenceMaxAvgSpeed();
        _timeToReach = (long)Math.min(timeToReach,
                                      Tunables.getGeofenceMaxTravelTime());
        if (_logger.isDebugEnabled()) {
            _logger.debug("updated time to reach for " + toString() +
                          " to " + _timeToReach);
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GeoFenceHandle [_geofence=");
        builder.append(_geofence);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Both public sets are wrapped as unmodifiable so no caller can alter the shared type rules.
     */
    public static final Set<WPSGeoFence.Type> START_TRIGGERED =
        Collections.unmodifiableSet(EnumSet.of(WPSGeoFence.Type.WPS_GEOFENCE_LEAVE,
                                               WPSGeoFence.Type.WPS_GEOFENCE_ENTER));
    public static final Set<WPSGeoFence.Type> TRIGGER_IF_OUTSIDE =
        Collections.unmodifiableSet(EnumSet.of(WPSGeoFence.Type.WPS_GEOFENCE_LEAVE,
                                               WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE));
    private final static Logger _logger = Logger.getLogger(GeoFenceHandle.class);

    private final transient WPSGeoFence _geofence;
    private final transient IGeoFenceGeometry _geometry;
    private transient boolean _isTriggered;
    private transient boolean _isInitialized;
    private transient long _timeToReach;
    private final transient GeoFenceCallback _callback;
}
