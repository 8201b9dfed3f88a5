package com.fenbetia.spi.wifi;

/**
 * Wraps the MAC address of a device
 */
public final class MAC implements Comparable<MAC>
{
	/**
	 * Creates a new MAC
	 * 
	 * @param macStr
	 *            the MAC address in hexadecimal. Non-hexadecimal characters are removed. The string must not be null
	 * @exception IllegalArgumentException
	 *                if macStr is not a valid MAC address
	 */
	public MAC(String macStr)
	{
		// A 12-character input is parsed as is, with no filtering. A non-hex character there makes
		// parseLong throw NumberFormatException, which is an IllegalArgumentException.
		if (macStr.length() != 12)
		{
			// strip separators and any other non-hexadecimal characters
			StringBuilder shortStr = new StringBuilder(12);

			for (int i = 0; i < macStr.length(); i++)
			{
				char c = macStr.charAt(i);

				if ((('0' <= c) && (c <= '9')) || (('a' <= c) && (c <= 'f')) || (('A' <= c) && (c <= 'F')))
					shortStr.append(c);
			}

			// If stripping does not leave exactly 12 hex digits, the original string is kept, and
			// the check below rejects it with the original length.
			if (shortStr.length() == 12) macStr = shortStr.toString();
		}

		if (macStr.length() != 12) throw new IllegalArgumentException(macStr.length() + " is invalid length");

		_mac = Long.parseLong(macStr, 16);
		// Twelve hex digits fit in 48 bits, so a negative value only comes from a 12-character
		// string starting with '-', which parseLong accepts as a sign.
		if (_mac < 0) throw new IllegalArgumentException("MACs cannot be negative");
	}

	/**
	 * Returns a <code>long</code> value containing the MAC address. Only the 48 least significant bits are in use.
	 * 
	 * @return the MAC as a <code>long</code>
	 */
	public long toLong()
	{
		return _mac;
	}

	/**
	 * Returns a String containing the MAC in uppercase hexadecimal. Leading zeros are not skipped.
	 * 
	 * @return the MAC as a string
	 */
	@Override
	public String toString()
	{
		// For example, "00:1a:2b:3c:4d:5e" prints as "001A2B3C4D5E".
		return String.format("%012X", _mac & 0xFFFFFFFFFFFFL);
	}

	/**
	 * Compares this MAC to another for order. Ordering is by (unsigned) numeric order of the addresses.
	 * 
	 * @param other
	 *            the MAC to compare with
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the
	 *         specified object
	 */
	public int compareTo(MAC other)
	{
		// A signed comparison gives unsigned order here because the value is never negative.
		return (_mac < other._mac) ? -1 : (other._mac < _mac) ? 1 : 0;
	}

	/**
	 * Compares this MAC to another for equality
	 * 
	 * @param obj
	 *            the MAC to compare with
	 * @return true if they are the same MAC; false otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null) return false;

		try
		{
			MAC other = (MAC) obj;
			return _mac == other._mac;
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Keeps only the low 32 bits, so the top 16 bits of the address do not affect the hash.
		return (int) _mac;
	}

	private final long	_mac;
}
