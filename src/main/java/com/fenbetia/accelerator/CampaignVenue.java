package com.fenbetia.accelerator;

import java.util.Date;

/**
 * Describes the association between a venue and a campaign and determines the time that the
 * association was detected by Accelerator.
 */
public class CampaignVenue {
    /**
     * Indicates that the device enter a venue.
     */
    public final static int CAMPAIGN_VENUE_TRANSITION_ENTER = 1;

    /**
     * Indicates that the device exited a venue
     */
    public final static int CAMPAIGN_VENUE_TRANSITION_EXIT = 2;

    /**
     * The venue identifier.
     */
    public final long venueId;

    /**
     * The campaign name.
     */
    public final String campaignName;

    /**
     * The UTC time that the activity occurred.
     */
    public final Date timestamp;

    /**
     * Customer specific data associated with the venue or <code>null</code> if no data is available.
     */
    public final String customData;

    /**
     * Create an instance of the CampaignVenue class.
     * 
     * @param venueId
     *            The venue identifier.
     * @param campaignName
     *            The campaign name.
     * @param timestamp
     *            The UTC Date and time that the time window associated with the venue was visited.
     * @param customData
     *            Customer specific data associated with the venue or <code>null</code> if no data is
     *            available.
     */
    CampaignVenue(long venueId, String campaignName, Date timestamp, String customData) {
        this.venueId = venueId;
        this.campaignName = campaignName;
        this.timestamp = timestamp;
        this.customData = customData;
    }

    @Override
    public String toString() {
        // A null customData prints as empty brackets.
        return "venue:" + venueId + " campaign:'" + campaignName + "' @" + timestamp + " ["
                + (customData != null ? customData : "") + "]";
    }

    /**
     * Identity is venueId plus campaignName. The timestamp and customData are ignored, so the same
     * venue seen at different times counts once in a set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + campaignName.hashCode();
        // Folds the 64-bit id into 32 bits by XORing its high and low halves. For example, id
        // 0x100000001 contributes 0.
        result = prime * result + (int) (venueId ^ (venueId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Subclass instances never compare equal. A null campaignName throws in both hashCode and
        // equals.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        return venueId == ((CampaignVenue) obj).venueId
                && campaignName.equals(((CampaignVenue) obj).campaignName);
    }
}
