package com.fenbetia.wps;

/**
 * an IP location
 */

public final class IPLocation extends Location
{
	/**
	 * the serial version uid
	 */

	private static final long serialVersionUID = -2752328055732645637L;

	/**
	 * the IP address
	 */

	protected final String _ip;

	/**
	 * the street address
	 */

	protected final StreetAddress _streetAddress;

	/**
	 * create an IP location
	 *
	 * @param latitude
	 *          the latitude
	 * @param longitude
	 *          the longitude
	 * @param time
	 *          the default timestamp for this location
	 * @param ip
	 *          the IP address used to create this location
	 * @param address
	 *          the street address
	 */

	IPLocation(double latitude, double longitude, long time, String ip, StreetAddress address)
	{
		// time is only a default timestamp for this location.
		super(latitude, longitude, time);

		_ip = ip;
		_streetAddress = address;
	}

	/**
	 * gets the IP address used to create this location
	 *
	 * @return the IP address used to create this location
	 */

	public String getIP()
	{
		return _ip;
	}

	/**
	 * returns the StreetAddress of this IPLocation
	 *
	 * @return the StreetAddress of this IPLocation, or null if it was not
	 *         available
	 */

	public StreetAddress getStreetAddress()
	{
		return _streetAddress;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.fenbetia.wps.Location#toString()
	 */

	@Override
	public String toString()
	{
		// Prints "<ip> :<lat>, <lon>". The street address follows on a new line only when it is
		// not null. A null IP prints as "null".
		return getIP() + " :" + getLatitude() + ", " + getLongitude() + (_streetAddress != null ? "\n" + _streetAddress : "");
	}
}
