package com.fenbetia.wps;

import com.fenbetia.spi.Environment;

/**
 * An abstract class for the IXPS interface.
 */
abstract class AbstractXPS
    extends
	AbstractWPS
    implements
	IXPS
{
    protected AbstractXPS(Environment environment)
    {
        super(environment);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean mayEnableGps()
    {
        // Lets GPS be enabled for every subclass, overriding the base class answer.
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void getXPSLocation(WPSAuthentication authentication, int period,
	    int desiredAccuracy, WPSPeriodicLocationCallback callback)
    {
        // the period is given in seconds and converted to ms
        getPeriodicLocation(authentication, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP,
	    period * 1000, 0, callback);
    }
}
