/*
 * Immutable postal address with three ways to build it: converting a wps street address, copying
 * another `StreetAddress`, or filling a `Builder`. `toString` renders a multi-line address from
 * the street, locality, admin area, postal code and country code fields; `subAdminArea` and
 * `countryName` never appear in it.
 */
package com.fenbetia.accelerator;

/**
 * represents a response from the reverse geocoder. similar to the
 * android.location.Address class
 */
public class StreetAddress {
  public final String subThoroughfare;
  public final String thoroughfare;
  public final String locality;
  public final String subAdminArea;
  public final String adminArea;
  public final String postalCode;
  public final String countryName;
  public final String countryCode;

  StreetAddress(com.fenbetia.wps.StreetAddress address) {
    subThoroughfare = address.getStreetNumber();
    // Each address line is followed by a newline, so ["1 Main St", "Suite 2"] becomes "1 Main
    // St\nSuite 2\n", trailing newline included. A null line list leaves `thoroughfare` null.
    StringBuilder builder = new StringBuilder();
    if (address.getAddressLine() != null) {
      for (String str : address.getAddressLine()) {
        builder.append(str).append("\n");
      }
      thoroughfare = builder.toString();
    } else {
      thoroughfare = null;
    }
    locality = address.getCity();
    subAdminArea = address.getCounty();
    // `adminArea` holds the state code, not a full state name.
    adminArea = address.getStateCode();
    postalCode = address.getPostalCode();
    countryName = address.getCountryName();
    countryCode = address.getCountryCode();
  }

  /**
   * Protected so subclasses can copy every field of an existing address.
   */
  protected StreetAddress(StreetAddress address) {
    subThoroughfare = address.subThoroughfare;
    thoroughfare = address.thoroughfare;
    locality = address.locality;
    subAdminArea = address.subAdminArea;
    adminArea = address.adminArea;
    postalCode = address.postalCode;
    countryName = address.countryName;
    countryCode = address.countryCode;
  }

  private StreetAddress(Builder builder) {
    subThoroughfare = builder.subThoroughfare;
    thoroughfare = builder.thoroughfare;
    locality = builder.locality;
    adminArea = builder.adminArea;
    subAdminArea = builder.subAdminArea;
    postalCode = builder.postalCode;
    countryName = builder.countryName;
    countryCode = builder.countryCode;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    // The street number appears only when a street is present. With "10", "Main St",
    // "Springfield", "IL", "62701" and "US", the result is "10 Main St\nSpringfield, IL
    // 62701\nUS". Admin area and postal code appear only when locality is non-null. Without a
    // street, the text starts with "\n".
    if (thoroughfare != null) {
      if (subThoroughfare != null) {
        builder.append(subThoroughfare).append(" ");
      }
      builder.append(thoroughfare);
    }

    if (locality != null) {
      builder.append("\n").append(locality);
      if (adminArea != null) {
        builder.append(", ").append(adminArea);
      }
      if (postalCode != null) {
        builder.append(" ").append(postalCode);
      }
    }

    if (countryCode != null)
      builder.append("\n").append(countryCode);

    return builder.toString();
  }

  static final class Builder {
    private String subThoroughfare;
    private String thoroughfare;
    private String locality;
    private String subAdminArea;
    private String adminArea;
    private String postalCode;
    private String countryName;
    private String countryCode;

    Builder subThoroughfare(String subThoroughfare) {
      this.subThoroughfare = subThoroughfare;
      return this;
    }

    Builder thoroughfare(String thoroughfare) {
      this.thoroughfare = thoroughfare;
      return this;
    }

    Builder locality(String locality) {
      this.locality = locality;
      return this;
    }

    Builder subAdminArea(String subAdminArea) {
      this.subAdminArea = subAdminArea;
      return this;
    }

    Builder adminArea(String adminArea) {
      this.adminArea = adminArea;
      return this;
    }

    Builder countryName(String countryName) {
      this.countryName = countryName;
      return this;
    }

    Builder countryCode(String countryCode) {
      // Codes that are not exactly two characters are ignored and any earlier value is kept. A
      // null code throws `NullPointerException`.
      if (countryCode.length() != 2)
        return this;
      this.countryCode = countryCode;
      return this;
    }

    Builder postalCode(String postalCode) {
      this.postalCode = postalCode;
      return this;
    }

    StreetAddress build() {
      return new StreetAddress(this);
    }
  }
}
