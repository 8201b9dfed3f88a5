/*
 * Makes a CampaignVenue transferable through an Android Parcel: writeToParcel writes venueId,
 * campaignName, timestamp and customData in that order, and CREATOR rebuilds an instance through
 * the private constructor, which reads them back in the same order.
 */
package com.fenbetia.accelerator;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class ParcelableCampaignVenue extends CampaignVenue implements Parcelable {

    ParcelableCampaignVenue(CampaignVenue venue) {
        super(venue.venueId, venue.campaignName, venue.timestamp, venue.customData);
    }

    private ParcelableCampaignVenue(Parcel data) {
        // Reads must follow the exact order of writeToParcel; changing one side alone shifts every
        // field. The timestamp travels as a serialized Date.
        super(data.readLong(), data.readString(), (Date) data.readSerializable(), data.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(venueId);
        dest.writeString(campaignName);
        dest.writeSerializable(timestamp);
        dest.writeString(customData);
    }

    public static final Parcelable.Creator<ParcelableCampaignVenue> CREATOR
    = new Parcelable.Creator<ParcelableCampaignVenue>() {
        @Override
        public ParcelableCampaignVenue createFromParcel(Parcel data) {
            return new ParcelableCampaignVenue(data);
        }

        @Override
        public ParcelableCampaignVenue[] newArray(int size) {
            return new ParcelableCampaignVenue[size];
        }
    };
}
