package com.fenbetia.accelerator;

/**
 The ratings from which to choose ad categories.
 */
public class AdCategory {
    /**
     An AdWords category.
     */
    public final String adWords;
    /**
     The 1st-tier IAB category.
     */
    public final String iabTier1;
    /**
     The 2nd-tier IAB category.
     */
    public final String iabTier2;

    /**
     * Package-private, so only this package creates instances.
     */
    AdCategory(String adWords, String iabTier1, String iabTier2) {
        this.adWords = adWords;
        this.iabTier1 = iabTier1;
        this.iabTier2 = iabTier2;
    }

    /**
     * Values are single-quoted. A null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "adWords:'" + adWords + "'"
                + " iabTier1:'" + iabTier1 + "'"
                + " iabTier2:'" + iabTier2 + "'";
    }
}
