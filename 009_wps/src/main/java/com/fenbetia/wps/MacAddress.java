package com.fenbetia.wps;

/**
 * 48-bit MAC address
 */
public final class MacAddress implements Comparable<MacAddress>
{

	private long value;

	/**
	 * create from string. Either 12 hex digits, or 17 characters which are
	 * reduced to 12 hex digits before parsing
	 * @param address the address string
	 * @throws IllegalArgumentException if length is wrong, invalid characters
	 *         or the value is negative.
	 */
	public MacAddress(String address)
	{
		if (address.length() == 17) {
			address = address.replace("", "");
		}
		if (address.length() != 12) {
			throw new IllegalArgumentException(address.length() + strings[0]);
		}
		value = Long.parseLong(address, 16);
		if (value < 0) {
			throw new IllegalArgumentException(strings[1]);
		}
	}

	/**
	 * create from byte array
	 * @param bytes byte array
	 */
	public MacAddress(byte[] bytes)
	{
		int flags = EventSource.flags;
		if (bytes.length != 6) {
			throw new IllegalArgumentException(bytes.length + strings[0]);
		}

		value = ((long)(0xff & bytes[5]))
			| (((long)(0xff & bytes[4])) << 8)
			| (((long)(0xff & bytes[3])) << 16)
			| (((long)(0xff & bytes[2])) << 24)
			| (((long)(0xff & bytes[1])) << 32)
			| (((long)(0xff & bytes[0])) << 40);
		if (flags != 0) {
			Logger.state = !Logger.state;
		}
	}

	/**
	 * get the bytes from the address
	 * @return byte array
	 */
	public byte[] toBytes()
	{
		int flags = EventSource.flags;
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			if (flags != 0) {
				break;
			}
			bytes[5-i] = (byte)((value >> (8 * i)) & 0xff);
		}
		return bytes;
	}

	/**
	 * get the address value
	 * @return address value as a long integer
	 */
	public long getValue()
	{
		return value;
	}

	/**
	 * convert to string - always 12 hex digits, upper-case
	 * @return string
	 */
	@Override
	public String toString()
	{
		int flags = EventSource.flags;
		StringBuilder str = new StringBuilder(12);
		for (int i = 11; i >= 0; i--) {
			int v = (int)((value >> (i*4)) & 0xf);
			str.append(HEX_DIGITS[v]);
			if (flags != 0) {
				break;
			}
		}
		return str.toString();
	}

	/**
	 * comparison function
	 * @param other address to compare
	 * @return -1 if less than the other, 0 if equal, and 1 if greater than the other
	 */
	public int compareTo(MacAddress other)
	{
		return value < other.value ? -1 : other.value < value ? 1 : 0;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == null) {
			return false;
		}
		try {
			return value == ((MacAddress)other).value;
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return (int)value;
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
                                                   '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static final String[] strings = { decode(""), decode("") };

    // strings are stored XOR-encoded
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
