package com.fenbetia.spi.wifi;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;

/**
 * Encapsulates scanned access point information
 */
public class ScannedAccessPoint implements Comparable<ScannedAccessPoint>, HasMAC, HasAge
{
	/**
	 * Creates a new <code>ScannedAccessPoint</code>
	 * 
	 * @param mac
	 *            the MAC address of the AP. Must not be null
	 * @param signalStrength
	 *            the signal strength of the AP
	 * @param timestamp
	 *            the timestamp of when this AP was last detected
	 * @param age
	 *            the age timer of this scan result
	 */
	public ScannedAccessPoint(MAC mac, int signalStrength, long timestamp, Timer age)
	{
		this(mac, signalStrength, timestamp, age, null);
	}

	/**
	 * Creates a new <code>ScannedAccessPoint</code>
	 * 
	 * @param mac
	 *            the MAC address of the AP. Must not be null
	 * @param signalStrength
	 *            the signal strength of the AP
	 * @param timestamp
	 *            the timestamp of when this AP was last detected
	 * @param age
	 *            the age timer of this scan result
	 * @param ssid
	 *            the SSID of a Wi-Fi hotspot that is broadcast. Can be null; longer than 32 characters is dropped
	 */
	public ScannedAccessPoint(MAC mac, int signalStrength, long timestamp, Timer age, String ssid)
	{
		_mac = mac;
		_signalStrength = signalStrength;
		_timestamp = timestamp;
		_age = age;
		// An SSID longer than 32 characters is stored as null, the same as an absent one.
		_ssid = (ssid == null || ssid.length() > 32) ? null : ssid;
	}

	/**
	 * Returns the MAC address of the scanned AP
	 * 
	 * @return the MAC address
	 */
	public MAC getMAC()
	{
		return _mac;
	}

	/**
	 * Returns the signal strength of the scanned AP
	 * 
	 * @return the signal strength
	 */
	public int getSignalStrength()
	{
		return _signalStrength;
	}

	/**
	 * Returns the timestamp of when the AP was last detected
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return _timestamp;
	}

	/**
	 * @return the age
	 */
	public Timer getAge()
	{
		return _age;
	}

	/**
	 * @return the ssid
	 */
	public String getSsid()
	{
		return _ssid;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 * @see ScannedAccessPoint#equals(Object)
	 */
	public int compareTo(ScannedAccessPoint other)
	{
		// A null argument sorts first, which lets equals(null) return false.
		if (other == null) return 1;

		// Ordered by MAC, then by age timer. Signal strength, timestamp and SSID play no part in
		// ordering or equality.
		int first = _mac.compareTo(other._mac);
		if (first != 0) return first;
		else return _age.compareTo(other._age);
	}

	@Override
	public String toString()
	{
		return ("[" + _mac + " " + _ssid + " " + _signalStrength + " " + _timestamp + "ms]");
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + _mac.hashCode();
		// The age timer, not the timestamp, since equals compares MAC and age.
		result = 37 * result + _age.hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		try
		{
			// A different type throws ClassCastException and counts as unequal.
			return compareTo((ScannedAccessPoint) obj) == 0;
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}

	private final MAC		_mac;
	private final int		_signalStrength;
	private final long		_timestamp;
	private final String	_ssid;
	private final Timer		_age;
}
