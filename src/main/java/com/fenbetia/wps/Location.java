package com.fenbetia.wps;

import java.io.Serializable;
import java.util.Comparator;

/**
 * <p>Location essentially consists of three values: latitude and longitude, plus 
 * a time stamp indicating when the location was computed.</p>
 * 
 */
public class Location implements Serializable {
  /**
   * Leaves every field at its Java default: 0, 0, no altitude, and time 0 rather than -1, so
   * getTime returns 0 instead of throwing.
   */
  @Deprecated
  protected Location() {
    super();
  }

  /**
   * Constructs a Location for latitude and longitude. Time 
   * is initialized to the value -1 
   * 
   * @param latitude latitude in decimal degrees, with positive being North
   * @param longitude longitude in decimal degrees, with positive being East
   */
  public Location(double latitude, double longitude) {
    // Time -1 marks "no time": getTime throws until setTime stores another value.
    this(latitude, longitude, -1L);
  }

  /**
   * Constructs a Location for latitude and longitude, 
   * and with a time stamp for when it was computed.
   * 
   * @param latitude latitude in decimal degrees, with positive being North
   * @param longitude longitude in decimal degrees, with positive being East
   * @param time time stamp indicating when the location was computed
   */
  public Location(double latitude, double longitude, long time) {
    setLatitude(latitude);
    setLongitude(longitude);
    _time = time;
  }

  /**
   * Returns the latitude of this Location, in degrees. Positive means North.
   * 
   * @return degrees latitude in decimal degrees, with positive being North
   */
  public double getLatitude() {
    return _latitude;
  }

  /**
   * Returns the longitude of this Location, in degrees. Positive means East, negative means West. 
   * 
   * @return degrees longitude in decimal degrees, with positive being East 
   */
  public double getLongitude() {
    return _longitude;
  }


  /**
   * Returns the time this Location was computed.
   *
   * @return time stamp indicating when the location was computed
   * @throws UnsupportedOperationException if this object doesn't have a valid time
   */
  public long getTime() {
    // -1 doubles as the "no time" marker, so a real time of -1 can never be read back.
    if (_time==-1) {
      throw new UnsupportedOperationException("this object doesn't have a valid time");
    }
    return _time;
  }
  
  /**
   * Sets the time this Location was computed.
   * 
   * @param time time stamp indicating when the location was computed
   */
  public void setTime(long time) {
    _time = time;
  }

  @Override
  public String toString() {
    // Rounds coordinates to 7 decimals for display only, e.g. 42.123456789 prints as 42.1234568.
    // It reads the raw _time, so a missing time prints as "-1ms" instead of throwing.
    return Math.round(getLatitude() * 10000000)/10000000.0 + ", " + Math.round(getLongitude() * 10000000)/10000000.0 + " " + (hasAltitude() ? _altitude + "m alt " : "") + _time + "ms";
  }

  static final Comparator<Location> LatitudeComparator =
    new Comparator<Location>() {
    public int compare(Location a, Location b) {
      return a._latitude < b._latitude ? -1 : a._latitude > b._latitude ? 1 : 0;
    }
  };

  static final Comparator<Location> LongitudeComparator =
    new Comparator<Location>() {
    public int compare(Location a, Location b) {
      return a._longitude < b._longitude ? -1 : a._longitude > b._longitude ? 1 : 0;
    }
  };

  /**
   * Compares raw _time, so entries without a time (-1) sort before any non-negative time.
   */
  static final Comparator<Location> TimeComparator =
    new Comparator<Location>() {
    public int compare(Location a, Location b) {
      return a._time < b._time ? -1 : a._time > b._time ? 1 : 0;
    }
  };

  public void setLatitude(double latitude) {
    // The range check runs only with assertions enabled; otherwise any value is stored.
    assert -90 <= latitude && latitude <= 90;
    _latitude = latitude;
  }

  public void setLongitude(double longitude) {
    // The upper bound is exclusive: -180 passes the assertion, 180 does not.
    assert -180 <= longitude && longitude < 180;
    _longitude = longitude;
  }


  public double getAltitude() {
    return _altitude;
  }

  public boolean hasAltitude() {
    return _hasAltitude;
  }

  /**
   * Once an altitude is set, hasAltitude stays true; nothing in this class resets it.
   */
  public void setAltitude(double altitude) {
    _altitude = altitude;
    _hasAltitude = true;
  }

  /**
   * Keep this value fixed so Locations serialized earlier can still be deserialized.
   */
  private static final long serialVersionUID = 326945576249960552L;
  
  private double _latitude;
  private double _longitude;
  private long _time;
  private boolean _hasAltitude;
  private double _altitude;
}
