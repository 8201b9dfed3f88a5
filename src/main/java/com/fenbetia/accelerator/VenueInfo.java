/*
 * Immutable value for one venue: identifier, name, address, coordinates, contact details and ad
 * category, all final and set once by the constructor.
 */
package com.fenbetia.accelerator;

/**
 * Contains information about a venue.
 */

public class VenueInfo
{
    public final long venueId;
    public final String name;
    public final StreetAddress address;
    public final double latitude;
    public final double longitude;
    public final ContactInfo contactInfo;
    public final AdCategory adCategory;

    public VenueInfo(long venueId, String name, StreetAddress address, double latitude, double longitude, ContactInfo contactInfo,
                     AdCategory adCategory)
    {
        this.venueId = venueId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.contactInfo = contactInfo;
        this.adCategory = adCategory;
    }

    @Override
    public String toString()
    {
        // One-line debug form; nested objects print through their own toString, and a null field
        // shows as "null" instead of throwing.
        return "ident:" + venueId + " name:'" + name + "' address:" + address + " <" + latitude + "," + longitude + "> contactInfo:[" +
               contactInfo + "] adCategory:[" + adCategory + "]";
    }
}
