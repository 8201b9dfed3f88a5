package com.fenbetia.wps;

/**
 * Specifies whether to inquire for street address information and
 * what level of information to request during a location update.
 */

public enum WPSStreetAddressLookup
{
    /**
     * Do not make street address inquiries during a location update.
     */
    WPS_NO_STREET_ADDRESS_LOOKUP("none"),

    /**
     * Make a limited street address inquiry during a location update.
     */
    WPS_LIMITED_STREET_ADDRESS_LOOKUP("limited"),

    /**
     * Make a full street address inquiry during a location update.
     */
    WPS_FULL_STREET_ADDRESS_LOOKUP("full");

    /**
     * toString returns this lowercase label, not the constant name, so valueOf(toString()) fails.
     * Use name() instead.
     */
    private String _name;

    private WPSStreetAddressLookup(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
