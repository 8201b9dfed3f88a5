/*
 * Turns a street address lookup reply into access point locations, passing the key, request,
 * lookup and strict flag to WpsProtocol.parseLocations; an error reply gives a null list.
 */
package com.fenbetia.wps;

import java.util.List;

import org.w3c.dom.Element;

import com.fenbetia.ServerRequest;
import com.fenbetia.ServiceResult;

/*
 * An object used to parse responses to street address location requests
 */
class StreetAddressResultParser implements ElementTask<List<AccessPoint>> {

	private final WPSStreetAddressLookup lookup;
	private final boolean strict;

	/**
	 * Runs once at class load: each character is XORed with one of five constants picked by its
	 * position modulo 5, and the interned result becomes key.
	 */
	static
	{
		char[] chars = "".toCharArray();
		int i = 0;
		// the first character is always decoded, then the rest
		do {
			chars[i] ^= i % 5 == 0 ? 0x52 : i % 5 == 1 ? 0x36 : i % 5 == 2 ? 0x5d
					: i % 5 == 3 ? 0xe : 0x3;
			i++;
		} while (i < chars.length);
		key = new String(chars).intern();
	}
	private static final String key;

	StreetAddressResultParser(WPSStreetAddressLookup lookup, boolean strict) {
		this.lookup = lookup;
		this.strict = strict;
	}

	public ServiceResult<WPSReturnCode, List<AccessPoint>> run(Element root, ServerRequest req, 
			long reqTime) {
		return !WpsProtocol.hasError(root) ? ServiceResult.of(WPSReturnCode.WPS_OK, WpsProtocol
				.parseLocations(root, key, req, lookup, strict))
				: ServiceResult.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
	}
}
