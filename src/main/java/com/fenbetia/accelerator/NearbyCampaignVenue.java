package com.fenbetia.accelerator;

import android.location.Location;

/**
 * This class holds the information for a nearby campaign venue.
 */
public class NearbyCampaignVenue {

    /**
     * Venue ID.
     */
    public final long venueId;

    /**
     * Campaign name.
     */
    public final String campaignName;

    /**
     * Distance at which the campaign venue is found, in meters.
     */
    public final double distance;

    final Location centroid;

    NearbyCampaignVenue(long venueId, String campaignName, double distance, double lat, double lng) {
        this.venueId = venueId;
        this.campaignName = campaignName;
        this.distance = distance;
        // The centroid gets an empty provider name, and only latitude and longitude are set.
        this.centroid = new Location("");
        centroid.setLatitude(lat);
        centroid.setLongitude(lng);
    }

    @Override
    public String toString() {
        // The distance is rounded to two decimals, for example 12.3456 prints as 12.35m.
        return "venue:" + venueId + " campaign:'" + campaignName + "' at " +
                (double) Math.round(distance * 100.0) / 100.0 + "m";
    }
}
