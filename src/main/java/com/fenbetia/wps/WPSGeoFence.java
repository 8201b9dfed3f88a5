package com.fenbetia.wps;

import java.io.Serializable;

/**
 * This class represents a circular geofence of one of the following types:
 * <ul>
 * <li>Enter</li>
 * <li>Leave</li>
 * <li>Inside</li>
 * <li>Outside</li>
 * </ul>
 */

public class WPSGeoFence implements Serializable {
    /**
     * Keeps the serialized form stable. Changing this value makes geofences serialized earlier
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -4219864089092177645L;
    
    public enum Type {
        WPS_GEOFENCE_ENTER("[ENTER]"),
        WPS_GEOFENCE_LEAVE("[LEAVE]"),
        WPS_GEOFENCE_INSIDE("[INSIDE]"),
        WPS_GEOFENCE_OUTSIDE("[OUTSIDE]");

        /**
         * toString returns this bracketed label, not the constant name, so
         * Type.valueOf(toString()) does not round-trip. Use name() for that.
         */
        private final String _name;

        private Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    /**
     * A handle for a geofence, used to identify the geofence.
     */

    public static abstract class Handle {
    }

    /**
     * Constructs a new <code>WPSGeoFence</code>. A period of zero is kept
     * as zero.
     *
     * @param latitude the latitude.
     * @param longitude the longitude.
     * @param radius the radius in meters. If the radius is smaller than the
     * configured floor, the floor is used.
     * @param type the type.
     * @param period how often to provide updates for this geofence in
     * milliseconds.
     */

    public WPSGeoFence(double latitude, double longitude,
                       int radius, Type type, long period) {
        _latitude = latitude;
        _longitude = longitude;
        // always make sure the radius is reasonable
        _radius = Math.max(Tunables.getGeofenceRadiusFloor(), radius);
        _type = type;
        // a zero period stays zero, otherwise it is raised to the floor
        _period = (period == 0) ? 0
            : Math.max(Tunables.getGeofencePeriodFloor(), period);
    }

    /**
     * Returns the latitude.
     *
     * @return the latitude.
     */

    public double getLatitude() {
        return _latitude;
    }

    /**
     * Returns the longitude.
     *
     * @return the longitude.
     */

    public double getLongitude() {
        return _longitude;
    }

    /**
     * Returns the radius in meters.
     *
     * @return the radius in meters. 
     */

    public int getRadius() {
        return _radius;
    }

    /**
     * Returns the type.
     *
     * @return the type.
     */

    public Type getType() {
        return _type;
    }

    /**
     * Returns the period in milliseconds. This may be zero.
     *
     * @return the period.
     */

    public long getPeriod() {
        return _period;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(_latitude).append(", ").
            append(_longitude).append(", ").
            append(_radius).append(", ").
            append(_type).append(", ").
            append(_period);
        return buffer.toString();
    }

    /**
     * Leaves every field at its Java default, so type is null and neither floor is applied.
     */
    @Deprecated
    protected WPSGeoFence() {
    }

    private double _latitude;
    private double _longitude;
    private int _radius;
    private Type _type;
    private long _period;
}
