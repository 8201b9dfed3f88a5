package com.fenbetia.wps;

/**
 * 
 * A geofence region with a {@link #getWKT WKT shape}.
 * 
 */
public class WKTGeoFence extends WPSGeoFence
{
    /**
     * Creates a geofence region with a WKT shape.
     * 
     * @param wkt is the WKT shape of the region
     * @param when is when to fence the region
     * @param period is how often to perform the fencing
     */
    public WKTGeoFence(final String wkt, final Type when, final long period)
    {
        // The base class's numeric arguments are all zero. This region is described only by the
        // WKT string.
        super(0.0, 0.0, 0, when, period);
        
        _wkt = wkt;
    }
    
    /**
     * Gets the WKT description of this area.
     * 
     * @return a {@link #WKTGeoFence(String, Type, long) WKT} description of a shape
     */
    public String getWKT()
    {
        return _wkt;
    }
    
    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();
        
        // Format is "<wkt>, <type>, <period>".
        buffer.append(_wkt).append(", ").append(getType()).append(", ").append(getPeriod());
        
        return buffer.toString();
    }
    
    // data
    
    private final String _wkt;
}
