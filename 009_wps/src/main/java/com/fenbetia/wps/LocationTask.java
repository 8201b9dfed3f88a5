/*
 * Wraps one location request as a Callable: the engine, authentication, lookup and scan given at
 * construction are passed unchanged to the engine's determineLocation each time call runs.
 */
package com.fenbetia.wps;

import java.util.concurrent.Callable;

class LocationTask implements Callable<LocationResult<WPSReturnCode, WPSLocation>>
{
	
	final WPSAuthentication authentication;
	final WPSStreetAddressLookup lookup;
	final Scan scan;
	final LocationEngine engine;

	LocationTask(LocationEngine engine, WPSAuthentication authentication, WPSStreetAddressLookup lookup, Scan scan)
	{
		this.engine = engine;
		this.authentication = authentication;
		this.lookup = lookup;
		this.scan = scan;
	}

	public LocationResult<WPSReturnCode, WPSLocation> call() {
		// Make the call via the given location engine
		return engine.determineLocation(authentication, lookup, scan);
	}
}
