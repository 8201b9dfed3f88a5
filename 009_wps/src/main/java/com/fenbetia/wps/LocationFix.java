/*
 * Holds one address's fix: a Location's latitude and longitude plus the MacAddress kept as
 * timestamp, an integer confidence and a double accuracy. Fixes order by timestamp, then
 * confidence, then accuracy, and equals compares the same three fields.
 */
package com.fenbetia.wps;

/**
 * A location fix for a single address.
 *
 */
public final class LocationFix extends Location implements Comparable<LocationFix>, Identifiable
{
    private final MacAddress timestamp;
    private final int confidence;
    private final double accuracy;

    /**
     * Constructs a new fix.
     */
    public LocationFix(MacAddress timestamp, double latitude, double longitude, 
                       int confidence, double accuracy)
    {
        super(latitude, longitude);
        this.timestamp = timestamp;
        this.confidence = confidence;
        this.accuracy = accuracy;
    }

    /** {@inheritDoc} */
    public MacAddress getTimestamp()
    {
        return timestamp;
    }

    /**
     * Gets the confidence of this fix.
     */
    public int getConfidence()
    {
        return confidence;
    }

    /**
     * Gets the estimated accuracy of this fix.
     */
    public double getAccuracy()
    {
        return accuracy;
    }

    /** {@inheritDoc} */
    public int compareTo(LocationFix other)
    {
        // A null argument ranks after this fix.
        if (other == null) return -1;

        int cmp = timestamp.compareTo(other.timestamp);
        if (cmp != 0) return cmp;

        cmp = confidence - other.confidence;
        if (cmp != 0) return cmp;

        // Compared explicitly rather than by subtraction, so a difference such as 0.2 against 0.25
        // isn't truncated to 0.
        return (accuracy < other.accuracy) ? -1 : (accuracy > other.accuracy) ? 1 : 0;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Only the timestamp's value feeds the hash, cut to its low 32 bits.
        return (int)timestamp.getValue();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other)
    {
        try
        {
            // A null argument casts without error and is rejected by the check below; any other
            // type ends in the catch.
            LocationFix __other = (LocationFix) other;

            return (__other != null) &&
                timestamp.equals(__other.timestamp) &&
                confidence == __other.confidence &&
                accuracy == __other.accuracy;
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "(" + timestamp + "," + super.toString() + "," + confidence + "," + accuracy + ")";
    }
}
