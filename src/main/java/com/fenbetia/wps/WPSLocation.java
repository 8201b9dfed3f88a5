package com.fenbetia.wps;

import java.io.Serializable;

/**
 * <code>WPSLocation</code> represents a Skyhook location.
 */

public class WPSLocation extends Location implements Cloneable, Serializable
{
    /**
     * Keeps the serialized form stable. Changing it breaks deserialization of locations written
     * earlier.
     */
    private static final long serialVersionUID = -6053615909360646080L;

    /**
     * Returns the estimated horizontal position error in meters.
     *
     * @return the estimated horizontal position error in meters, or 0 if no
     * such information is available.
     */

    public int getHPE()
    {
        return _hpe;
    }

    /**
     * Returns the location score, indicating the reliability of this
     * location result.
     *
     * @return the location score or 0 if no such information is available.
     */
    public float getScore() 
    {
        return _score;
    }


    /**
     * Returns the number of nearby access points used to calculate the
     * location.
     *
     * @return the number of nearby access points or 0 if no such information
     * is available.
     */

    public int getNAP()
    {
        return _nap;
    }

    /**
     * Returns the number of satellites used to calculate the location.
     *
     * @return the number of satellites or 0 if no such information is
     * available.
     */

    public int getNSat()
    {
        return _nsat;
    }

    /**
     * Returns the number of nearby cell towers used to calculate the
     * location.
     *
     * @return the number of nearby cell towers or 0 if no such information is
     * available.
     */

    public int getNCell()
    {
        return _ncell;
    }

    /**
     * Returns the number of nearby cell towers location areas used to calculate the
     * location.
     *
     * @return the number of nearby location areas or 0 if no such information is
     * available.
     */

    public int getNLac()
    {
        return _nlac;
    }


    /**
     * Returns the number of historical locations available for this device used to calculate the
     * location.
     *
     * @return the number of historical locations. 
     *
     */

    public int getHistoricalLocationCount()
    {
        return _nloc;
    }


    /**
     * Returns whether the IP address of the device was used to improve the
     * location accuracy.
     *
     * @return true if the IP address of the device was used, false otherwise.
     */

    public boolean withIP()
    {
        return _withIP;
    }

    /**
     * Returns the timestamp from the server. 
     * <p>
     * The timestamp represents the time on the server when the fix is computed. 
     *
     * @return the server timestamp in seconds.
     */

    public long getServerTimestamp()
    {
        return _timestamp;
    }


    /**
     * Returns whether server timestamp is available.
     * <p>
     * The timestamp represents the time on the server when the fix is computed. 
     *
     * @return true if the timestamp is available, 
     * returns false otherwise.
     */
    public boolean hasServerTimeStamp()
    {
        return _timestamp != 0; 
    }

    /**
     * Returns the IP address of the device.
     *
     * @return the IP address of the device in dotted decimal format.
     */

    public String getIp()
    {
        return _ip;
    }

    /**
     * Returns the estimated speed of the device in km/h.
     *
     * @return the estimated speed of the device in km/h. A speed of 0
     * means the device is seen as stationary.
     */

    public double getSpeed()
    {
        return _speed;
    }

    /**
     * Returns the bearing in degrees.
     *
     * @return the bearing in degrees.
     */

    public double getBearing()
    {
        return _bearing;
    }

    /**
     * Returns whether the device is seen as stationary.
     *
     * @return true if the estimated speed is zero.
     */

    boolean isStationary()
    {
        // This is an exact comparison, so any nonzero speed, however small, counts as moving.
        return _speed == 0;
    }

    /**
     * Returns street address information associated with a location,
     * according to the street address lookup mode specified when
     * scheduling the location update. Returns null if the mode was
     * WPS_NO_STREET_ADDRESS_LOOKUP or if no address is associated with
     * the location.
     *
     * @return the associated address information or null if there is no such information.
     */

    public StreetAddress getStreetAddress()
    {
        return _streetAddress;
    }

    /**
     * Returns whether WPSLocation has an HPE value. 
     * Returns false if HPE is unavailable. 
     *
     * @return true if HPE is available, false otherwise.
     */

    public boolean hasHPE()
    {
        return _hasHPE;
    }

    protected void setHPE(int hpe)
    {
        _hpe = hpe;
        // Only this setter marks HPE as present. The constructors store hpe without setting the
        // flag, so a constructed location reports hasHPE false until setHPE is called.
        _hasHPE = true;
    }

    /**
     * Returns whether WPSLocation has a Score value.
     * Returns false if Score is unavailable. 
     *
     * @return true if Score is available, false otherwise.
     */

    public boolean hasScore()
    {
        return _hasScore;
    }

    protected void setScore(float s)
    {
        _score = s;
        // As with HPE, only this setter sets the flag. A score passed to a constructor leaves
        // hasScore false.
        _hasScore = true;
    }

    protected void setNAP(int nap)
    {
        _nap = nap;
    }

    protected void setNSat(int nsat)
    {
        _nsat = nsat;
    }

    protected void setNCell(int ncell)
    {
        _ncell = ncell;
    }

    protected void setNLac(int nlac)
    {
        _nlac = nlac;
    }

    protected void setHistoricalLocationCount(int n)
    {
        _nloc = n; 
    }


    protected void setWithIP(boolean withIP)
    {
        _withIP = withIP;
    }

    protected void setServerTimestamp(long timestamp)
    {
        _timestamp = timestamp;
    }

    protected void setIp(String ip)
    {
        _ip = ip;
    }

    protected void setSpeed(double speed)
    {
        _speed = speed;
    }

    protected void setBearing(double bearing)
    {
        _bearing = bearing;
    }

    public void setStreetAddress(StreetAddress addr)
    {
        _streetAddress = addr;
    }

    @Override
    public WPSLocation clone()
    {
        try
            {
                // super.clone copies fields shallowly. The address is cloned so the copy and the
                // original do not share one StreetAddress object.
                WPSLocation ret = (WPSLocation) super.clone();

                if (_streetAddress != null)
                    ret._streetAddress = _streetAddress.clone();

                if (_scan != null)
                    ret._scan = _scan;

                return ret;
            }
        catch (CloneNotSupportedException e)
            {
                // Wrapped unchecked so that clone can be called without a throws clause.
                throw new RuntimeException(e);
            }
    }

    /**
     * Returns a string representation of <code>this</code>.
     *
     * @return a string representation of <code>this</code>.
     */

    public String toString()
    {
        // Latitude and longitude are rounded to 7 decimals, so 42.123456789 prints as 42.1234568.
        // HPE is an int and prints unchanged. A score of 7.25 prints as 7.3/10.0. Speed and
        // bearing use long division, so 12.76 km/h becomes 127.6, rounds to 128 and prints as 12.
        // When a street address is present it goes on a new line and the time is left out.
        return
            (Math.round(getLatitude() * 10000000) / 10000000.0) + ", " +
            (Math.round(getLongitude() * 10000000) / 10000000.0) +
            " +/-" + (Math.round(getHPE() * 10) / 10) + "m " +
            (hasScore() ? (Math.round(getScore() * 10.0F) / 10.0F) + "/10.0 " : "") + 
            "(" + getNAP() + "+" + getNSat() + "+" + getNCell() + "+" + getNLac() + "+" + getHistoricalLocationCount() + (_withIP ? "+IP" : "") + ") " +
            ((_ip != null) ? (_ip + " ") : "") +
            (hasServerTimeStamp() ? (_timestamp + "s ") : "") +
            (Math.round(getSpeed() * 10) / 10) +  "km/h " +
            (Math.round(getBearing() * 10) / 10) +  "deg " +
            (hasAltitude() ? (" " + getAltitude() + "m alt") : "") +
            ((_streetAddress != null) ? ("\n" + _streetAddress) :
             (" " + getTime() + "ms"));
    }

    @Deprecated
    protected WPSLocation() {}

    /**
     * Constructs a <code>WPSLocation</code> with the given values. The
     * numbers of satellites and location areas are set to 0.
     *
     * @param latitude the latitude.
     * @param longitude the longitude.
     * @param time the time of day, measured in milliseconds since midnight
     * Jan 1, 1970 in the GMT timezone.
     * @param hpe the estimated horizontal position error in meters, or 0 if no
     * such information is available.
     * @param nap the number of APs used in calculating the location, or 0 if
     * no such information is available.
     * @param ncell the number of cell towers used in calculating the location,
     * or 0 if no such information is available.
     * @param speed the estimated speed of the device in km/h
     * @param bearing the bearing in degrees
     * @param streetAddress location street address information.  If null, there is no street
     * address information associated with this location
     * @param scan the raw fingerprint that was used to compute this location.
     * The scan will be null if it was not requested.
     */

    public WPSLocation(double latitude, double longitude, long time, int hpe,
                int nap, int ncell, double speed, double bearing, StreetAddress streetAddress, Scan scan)
    {
        // Delegates with nsat and nlac set to 0.
        this(latitude, longitude, time, hpe, nap, 0, ncell, 0, speed, bearing, streetAddress, scan); 
    }

    /**
     * Constructs a <code>WPSLocation</code> with the given values. The
     * score and historical location count are set to 0 and the IP address
     * is marked as not used.
     *
     * @param latitude the latitude.
     * @param longitude the longitude.
     * @param time the time of day, measured in milliseconds since midnight
     * Jan 1, 1970 in the GMT timezone.
     * @param hpe the estimated horizontal position error in meters, or 0 if no
     * such information is available.
     * @param nap the number of APs used in calculating the location, or 0 if
     * no such information is available.
     * @param nsat the number of satellites  used in calculating the location,
     * or 0 if no such information is availble.
     * @param ncell the number of cell towers used in calculating the location,
     * or 0 if no such information is available.
     * @param nlac the number of cell location areas used in calculating the location,
     * or 0 if no such information is available.
     * @param speed the estimated speed of the device in km/h
     * @param bearing the bearing in degrees
     * @param streetAddress location street address information.  If null, there is no street
     * address information associated with this location
     * @param scan the raw fingerprint that was used to compute this location.
     * The scan will be null if it was not requested.
     */

    public WPSLocation(double latitude, double longitude, long time, int hpe,
                int nap, int nsat, int ncell, int nlac, double speed, double bearing, StreetAddress streetAddress, Scan scan)
    {
        // Delegates with score 0, historical location count 0 and usedIp false.
        this(latitude, longitude, time, hpe, 0, nap, nsat, ncell, nlac, 0, false, speed, bearing, streetAddress, scan); 
    }

    /**
     * Constructs a <code>WPSLocation</code> with the given values.
     *
     * @param latitude the latitude.
     * @param longitude the longitude.
     * @param time the time of day, measured in milliseconds since midnight
     * Jan 1, 1970 in the GMT timezone.
     * @param hpe the estimated horizontal position error in meters, or 0 if no
     * such information is available.
     * @param score the location score.
     * @param nap the number of nearby APs used to calculate the location, or 0 if
     * no such information is available.
     * @param nsat the number of satellites used in the calculation.
     * @param ncell the number of cell towers used to calculate the location,
     * or 0 if
     * no such information is availble.
     * @param nlac the number of cell location areas  used to calculate the location,
     * or 0 if
     * no such information is availble.
     * @param numLocations the number of historical locations available
     * @param usedIp whether the IP address of the device was used
     * @param speed the estimated speed of the device in km/h
     * @param bearing the bearing in degrees
     * @param streetAddress location street address information.  If null, there is no street
     * address information associated with this location
     * @param scan the raw fingerprint that was used to compute this location.
     * The scan will be null if it was not requested.
     */

    public WPSLocation(double latitude, double longitude, long time, int hpe,
                int score, int nap, int nsat, int ncell, int nlac, int numLocations, boolean usedIp,
                double speed, double bearing, StreetAddress streetAddress, Scan scan)
    {
        // The int score is widened to float. No presence flag is set here, and the server
        // timestamp and IP stay at 0 and null.
        super(latitude, longitude, time);
        
        _hpe = hpe;
        _score = score;
        _nap = nap;
        _nsat = nsat;
        _ncell = ncell;
        _nlac = nlac;
        _nloc = numLocations;
        _withIP = usedIp;
        _speed = speed;
        _bearing = bearing;
        _streetAddress = streetAddress;
        _scan = scan;
    }

    private int _hpe;
    private float _score;
    private int _nap;
    private int _ncell;
    private int _nsat;
    private int _nlac;
    private int _nloc; 
    private boolean _withIP;
    private double _speed;
    private double _bearing;
    private StreetAddress _streetAddress;
    /**
     * Transient, so serialization drops the scan and it comes back null. clone shares the same
     * Scan object rather than copying it.
     */
    transient Scan _scan;

    private boolean _hasHPE;
    private boolean _hasScore;
    private long _timestamp;
    private String _ip;
}
