/*
 * Lets a StreetAddress travel in an Android Parcel, built from either this package's StreetAddress
 * or the WPS one. writeToParcel writes the eight address strings in a fixed order, and CREATOR
 * calls the private constructor, which reads them back in that order into a StreetAddress.Builder
 * and passes the built address to the copying constructor.
 */
package com.fenbetia.accelerator;

import android.os.Parcel;
import android.os.Parcelable;

class ParcelableStreetAddress extends StreetAddress implements Parcelable {

    ParcelableStreetAddress(StreetAddress address) {
        super(address);
    }

    ParcelableStreetAddress(com.fenbetia.wps.StreetAddress address) {
        super(address);
    }

    private ParcelableStreetAddress(Parcel parcel) {
        // The builder calls run in sequence, so each readString matches the field written at the
        // same position in writeToParcel, from subThoroughfare through countryCode; reordering
        // either side mixes up the address parts.
        this(new StreetAddress.Builder()
                    .subThoroughfare(parcel.readString())
                    .thoroughfare(parcel.readString())
                    .locality(parcel.readString())
                    .subAdminArea(parcel.readString())
                    .adminArea(parcel.readString())
                    .postalCode(parcel.readString())
                    .countryName(parcel.readString())
                    .countryCode(parcel.readString())
                    .build());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subThoroughfare);
        dest.writeString(thoroughfare);
        dest.writeString(locality);
        dest.writeString(subAdminArea);
        dest.writeString(adminArea);
        dest.writeString(postalCode);
        dest.writeString(countryName);
        dest.writeString(countryCode);
    }

    public static final Parcelable.Creator<ParcelableStreetAddress> CREATOR
            = new Parcelable.Creator<ParcelableStreetAddress>() {
        @Override
        public ParcelableStreetAddress createFromParcel(Parcel data) {
            return new ParcelableStreetAddress(data);
        }

        @Override
        public ParcelableStreetAddress[] newArray(int size) {
            return new ParcelableStreetAddress[size];
        }
    };
}
