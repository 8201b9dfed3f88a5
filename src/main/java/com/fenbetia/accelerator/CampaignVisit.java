package com.fenbetia.accelerator;

import java.util.Date;

/**
 * Describes a visit to a campaign with the times that the device entered and exited it.
 */
public class CampaignVisit {
    /**
     * The campaign name.
     */
    public final String campaignName;

    /**
     * The UTC time that the device entered the campaign.
     */
    public final Date enterTime;

    /**
     * The UTC time that the device exited the campaign
     */
    public final Date exitTime;

    /**
     * Customer specific data associated with the venue or <code>null</code> if no data is available.
     */
    public final String customData;

    /**
     * Create an instance of the CampaignVisit class.
     * 
     * @param campaignName
     *            The campaign name.
     * @param enterTime
     *            The UTC Date and time that the device entered the campaign.
     * @param exitTime
     *            The UTC Date and time that the device exited the campaign.
     * @param customData
     *            Customer specific data associated with the venue or <code>null</code> if no data is
     *            available.
     */
    CampaignVisit(String campaignName, Date enterTime, Date exitTime, String customData) {
        // The Date objects are mutable and stored as passed, so later changes by the caller show
        // through. There is no equals, so two visits compare by identity.
        this.campaignName = campaignName;
        this.enterTime = enterTime;
        this.exitTime = exitTime;
        this.customData = customData;
    }

    @Override
    public String toString() {
        // A null customData prints as empty brackets.
        return "'" + campaignName + "' enterTime:" + enterTime + " exitTime:" + exitTime + " ["
                + (customData != null ? customData : "") + "]";
    }
}
