package com.fenbetia.wps;

import java.util.ArrayList;
import java.util.List;

/**
 * Class doing the bulk of location determination work.
 */
final class LocationCalculator
{

	private final Logger log=Logger.getLogger(LocationCalculator.class);
	
	private final LocationDeterminationAlgorithm algorithm;

	private final LocationFilter filter;

	/**
	 * Constructor.
	 *
	 * @param authentication the current authentication
	 * @param addresses addresses
	 * @param tileRequest tile request
	 */
	LocationCalculator(WPSAuthentication authentication, List<String> addresses, TileRequest tileRequest)
	{
		algorithm = LocationDeterminationAlgorithm.newInstance();
		filter = new LocationFilter(authentication, addresses, tileRequest);
	}

	LocationResult<WPSReturnCode, WPSLocation> determineLocation(Location previousLocation, Scan scan)
	{	
		if (!filter.isReady()) {
			log.debug(strings);
			return new LocationResult<WPSReturnCode, WPSLocation>(
				WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		ArrayList filteredAPs = new ArrayList(scan.getAPs().size());
		filter.filterAccessPoints(scan, filteredAPs);
		return algorithm.calculateLocation(previousLocation, scan.getAPs(), filteredAPs,
			System.currentTimeMillis());
	}

	/**
	 * Sets authentication.
	 *
	 * @param authentication authentication
	 */
	void setAuthentication(WPSAuthentication authentication)
	{
		filter.setAuthentication(authentication);
	}

	/**
	 * Sets addresses.
	 *
	 * @param addresses addresses
	 */
	void setAddresses(List<String> addresses)
	{
		filter.setAddresses(addresses);
	}

	/**
	 * Sets tile request.
	 *
	 * @param tileRequest tile request
	 */
	void setTileRequest(TileRequest tileRequest)
	{
		filter.setTileRequest(tileRequest);
	}

	/**
	 * Returns true when the filter is ready.
	 *
	 * @return true when calculator is ready
	 */
	boolean isReady()
	{
		return filter.isReady();
	}

    private static final String strings = decode("");

    // strings are stored XOR-encoded
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
