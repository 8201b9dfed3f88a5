package com.fenbetia.wps;

/**
 * AccessPointInfo represents an access point with its channel and timestamp
 */
public class AccessPointInfo implements Comparable<AccessPointInfo>, Identifiable
{
    private final MacAddress address;
    private final int channel;
    private final long timestamp;

    /**
     * constructor
     * @param address access point
     * @param channel channel
     * @param timestamp timestamp
     */
    public AccessPointInfo(MacAddress address, int channel, long timestamp)
    {
        this.address = address;
        this.channel = channel;
        this.timestamp = timestamp;
    }
    
    /**
     * get address
     * @return address
     */
    public MacAddress getAddress()
    {
    	return address;
    }
    
    /**
     * get channel
     * @return channel
     */
    public int getChannel()
    {
    	return channel;
    }
    
    /**
     * get timestamp
     * @return timestamp
     */
    public long getTimestamp()
    {
    	return timestamp;
    }

    /**
     * comparison function.  Comparison is done as follows: first by address, then in
     * descending order by timestamp, and lastly by channel
     * @param other AccessPointInfo to compare with
     * @return -1 if `this' is less than `other', 1 if the opposite, and 0 if equal
     */
    public int compareTo(AccessPointInfo other)
    {
        if (other == null) {
            return 1;
        }
        
        // sort by address
        int ret = address.compareTo(other.address);
        if (ret != 0) {
            return ret;
        }
        
        // sort by timestamp
        ret = timestamp > other.timestamp ? -1 : timestamp < other.timestamp ? 1 : 0;
        if (ret != 0) {
            return ret;
        }
        
        //finally sort on channel
        return channel - other.channel;
    }
    
    /**
     * @return string representation, starting with [address channel timestamp
     */
    @Override
    public String toString()
    {
        return "[" + address + " " + channel + " " + timestamp + strings;
    }
    
    @Override
    public int hashCode()
    {
        return (int) address.getValue();
    }
    
    @Override
    public boolean equals(Object b)
    {
        return b instanceof AccessPointInfo && compareTo((AccessPointInfo) b) == 0;
    }

    public static boolean enabled = false;

    private static final String strings = decode("");

    // strings are stored XOR-encoded
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
