package com.fenbetia.accelerator;

/**
 * Provides demographic attributes that describe attributes of a {@link Persona}.
 */
public class Demographic {
    /**
     * A demographic value.
     */
    public final String value;

    /**
     * The probability that the user fits this demographic profile.
     */
    public final float probability;

    /**
     * The variance of the probability of the best value in this demographic group.
     */
    public final float variance;

    /**
     * Values are stored unchecked; nothing here limits probability to the range 0 to 1.
     */
    Demographic(String value, float probability, float variance) {
        this.value = value;
        this.probability = probability;
        this.variance = variance;
    }

    @Override
    public String toString() {
        // Used for logging.
        return "value:" + value + " prob:" + probability + " var:" + variance;
    }
}
