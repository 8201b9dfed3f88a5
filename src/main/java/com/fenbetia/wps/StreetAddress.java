package com.fenbetia.wps;

import java.io.Serializable;

/**
 * A <code>StreetAddress</code> instance represents a physical address found by calling a <a
 * href="WPSReverseGeocodeService.html"><code>WPSReverseGeocodeService</code></a>'s {@link
 * WPSReverseGeocodeService#getStreetAddress locateAddress} method.
 *
 * <p>Terms used in this class:
 *
 * <p>State (US only)
 *
 * <ul>
 *   <li>Full State Name (e.g. California)
 *   <li>Postal State Name (e.g. CA)
 * </ul>
 *
 * <p>Region (non-US only)
 *
 * <ul>
 *   <li>An additional subdivision of the country (i.e. a geographic couterpart to States)
 * </ul>
 *
 * <p>Province (Canada only)
 *
 * <ul>
 *   <li>Full Province Name (e.g. British Columbia)
 *   <li>Postal Province Name (e.g. BC)
 * </ul>
 *
 * <p>Country
 *
 * <ul>
 *   <li>Country Name (e.g. United States)
 *   <li>Country Code (ISO Alpha-2 code (e.g. US))
 * </ul>
 *
 * <p>Postal Code
 *
 * <ul>
 *   <li>Zip Code (US only)
 *   <li>Postcode (UK only)
 *   <li>Postal Code (Canada only)
 * </ul>
 *
 * @see WPSReverseGeocodeService#getStreetAddress
 */
public final class StreetAddress implements Cloneable, Serializable {
  /**
   * Fixed so that serialized instances stay readable. Changing it makes previously serialized data
   * fail to deserialize.
   */
  private static final long serialVersionUID = 1483717758264923325L;

  /** Empty constructor. Instances of this class are meant to be only used by the WPS library. */
  public StreetAddress() {}

  /**
   * Returns the street number
   *
   * @return the street number
   */
  public String getStreetNumber() {
    return _streetNumber;
  }

  /**
   * Return the city name
   *
   * @return the city name
   */
  public String getCity() {
    return _city;
  }

  /**
   * Returns the postal code. It could be a Zip, Postcode or Postal Code, depending on the country
   * data
   *
   * @return the postal code
   */
  public String getPostalCode() {
    return _postalCode;
  }

  /**
   * Returns the county value (US Only)
   *
   * @return the county value
   */
  public String getCounty() {
    return _county;
  }

  /**
   * Returns the province name (Canada Only)
   *
   * @return the province name
   */
  public String getProvince() {
    return _province;
  }

  /**
   * Returns the region name (non-US Only)
   *
   * @return the region name
   */
  public String getRegion() {
    return _region;
  }

  /**
   * Returns a String array containing the multi line address data, which in turn includes
   * information such as street name
   *
   * @return the address' lines
   */
  public String[] getAddressLine() {
    // Returns the stored array itself, so changes made by the caller show up in this instance and
    // in its toString.
    return _addressLines;
  }

  /**
   * Returns the full state name (US Only)
   *
   * @return the full state name
   */
  public String getStateName() {
    return _stateName;
  }

  /**
   * Returns the postal state name (US only)
   *
   * @return the postal state name
   */
  public String getStateCode() {
    return _stateCode;
  }

  /**
   * Returns the country name
   *
   * @return the country name
   */
  public String getCountryName() {
    return _countryName;
  }

  /**
   * Returns the ISO Alpha-2 value of country code
   *
   * @return the country code
   */
  public String getCountryCode() {
    return _countryCode;
  }

  /**
   * Sets the street number
   *
   * @param number the street number
   */
  public void setStreetNumber(String number) {
    _streetNumber = number;
  }

  /**
   * Sets the city name
   *
   * @param city the city name
   */
  public void setCity(String city) {
    _city = city;
  }

  /**
   * Sets the postal code. It could be a Zip, Postcode or Postal Code, depending on the country data
   *
   * @param code the postal code
   */
  public void setPostalCode(String code) {
    _postalCode = code;
  }

  /**
   * Sets the county value (US only)
   *
   * @param county the county value
   */
  public void setCounty(String county) {
    _county = county;
  }

  /**
   * Sets the province name (Canada only)
   *
   * @param province the province name
   */
  public void setProvince(String province) {
    _province = province;
  }

  /**
   * Sets the region name (non-US only)
   *
   * @param region the region name
   */
  public void setRegion(String region) {
    _region = region;
  }

  /**
   * Sets the full state name (US only)
   *
   * @param name the full state name
   */
  public void setStateName(String name) {
    _stateName = name;
  }

  /**
   * Sets the postal state name (US only)
   *
   * @param code the postal state name
   */
  public void setStateCode(String code) {
    _stateCode = code;
  }

  /**
   * Sets the country name
   *
   * @param name the country name
   */
  public void setCountryName(String name) {
    _countryName = name;
  }

  /**
   * Sets the country code (ISO Alpha-2)
   *
   * @param code the country code
   */
  public void setCountryCode(String code) {
    _countryCode = code;
  }

  /**
   * Sets the address lines array
   *
   * @param lines the address lines
   */
  public void setAddressLines(String[] lines) {
    // Stores the array as given, without copying, so later changes to it by the caller show up
    // here.
    _addressLines = lines;
  }

  @Override
  /** @exclude */
  public String toString() {
    StringBuilder string = new StringBuilder();

    // Address lines print only when a street number is set. The number and a space come before the
    // first line, and each line ends with a newline.
    if (_streetNumber != null && _addressLines != null) {
      string.append(_streetNumber).append(" ");

      for (String addressLine : _addressLines) {
        string.append(addressLine + "\n");
      }
    }

    // Country name and code gate the whole locality block. The "city, stateCode postalCode" line
    // prints only when all three are set, followed by "countryName (countryCode)".
    if (_countryName != null && _countryCode != null) {
      // County, province and region are never printed.
      if (_city != null && _stateCode != null && _postalCode != null) {
        string.append(_city + ", " + _stateCode + " " + _postalCode + "\n");
      }
      string.append(_countryName).append(" (" + _countryCode + ")");
    }

    return string.toString();
  }

  @Override
  /** @exclude */
  public StreetAddress clone() {
    try {
      // super.clone copies fields shallowly. Strings are immutable and can be shared, but the
      // array is cloned so the copies don't share address lines.
      final StreetAddress address = (StreetAddress) super.clone();

      if (_addressLines != null) {
        address._addressLines = _addressLines.clone();
      }

      return address;
    } catch (CloneNotSupportedException e) {
      // Not reached because the class implements Cloneable. Wrapping it spares clone from
      // declaring a checked exception.
      throw new RuntimeException(e);
    }
  }

  String _streetNumber, _city, _postalCode, _county, _province, _region;
  /**
   * The initializer applies only to _countryCode. Every field starts null either way, and
   * package-private access lets code in this package set them directly.
   */
  String _stateName, _stateCode, _countryName, _countryCode = null;
  String[] _addressLines;
}
