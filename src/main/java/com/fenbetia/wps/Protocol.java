/*
 * Builds the XML request bodies sent to the location service (IP location, location with or
 * without score, user-chosen location, registration and tiling) by appending to StringBuilders,
 * and reads tile descriptions back out of a parsed tiling response. The public builders share one
 * authentication fragment and a chain of private serializers that render each access point, cell
 * tower, CDMA fix, GPS fix and previous location. Access-point ages are measured against a
 * wall-clock millisecond value, while cell, CDMA, GPS and previous-location ages come from a Timer
 * passed down the same call chain. The sizing helpers estimate each builder's starting capacity
 * from fixed per-item character budgets.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.CellTower;
import com.fenbetia.spi.cell.GSMBaseTower;
import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.XmlParser;
import com.fenbetia.wps.tiling.ScanHistory;
import com.fenbetia.wps.tiling.TileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class serves as the interpreter between protocol-independant
 * objects, such as Scan objects, and data sent across the network.
 */
public abstract class Protocol
{ 
    /**
     * Written as the version attribute on the root element of every request this class builds.
     */
    protected static final String VERSION = "2.21";

    /**
     * Generates an IP location RQ.
     * 
     * @param authentication the authentication associated with this request
     * 
     * @param streetAddressLookup from which address components to
     * populate the address field in this location
     * 
     * @return an IP location RQ
     */
    public static String getIPLocationRQ(WPSAuthentication authentication,
					 WPSStreetAddressLookup streetAddressLookup)
    {
	// The lookup's string form goes into the street-address-lookup attribute as it is, without
	// escaping.
	final String streetAddressLookupString = streetAddressLookup.toString();
	final String authenticationString = authenticationToString(authentication);

	// 256 covers the fixed markup; the capacity is only a starting size, and the builder grows if
	// the estimate is short.
	final StringBuilder ipb = new StringBuilder(256 +
						    streetAddressLookupString.length() +
						    authenticationString.length());
	ipb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	ipb.append("<IPLocationRQ xmlns=\"");
	ipb.append("http://fenbetia.com/wps/2005");
	ipb.append("\" version=\"");
	ipb.append(VERSION);
	ipb.append("\" street-address-lookup=\"");
	ipb.append(streetAddressLookupString);
	ipb.append("\">");
	ipb.append(authenticationString);
	ipb.append("</IPLocationRQ>");

	return ipb.toString();
    }

    /**
     * Renders either a simple username/realm block (version 2.0) or a key block (version 2.2),
     * depending on hasKey. All three getters must return non-null, because their lengths feed the
     * capacity even for the branch that does not use them.
     */
    protected static String authenticationToString(WPSAuthentication authentication)
    {
	final String username = authentication.getUsername();
	final String realm = authentication.getRealm();
	final String key = authentication.getKey();

	final StringBuilder sb = new StringBuilder(128 + key.length() + username.length() + realm.length());
	if (!authentication.hasKey())
	{
	    sb.append( "<authentication version=\"2.0\"><simple><username>");
	    sb.append(XmlParser.escapeString(username));
	    sb.append("</username><realm>");
	    sb.append(XmlParser.escapeString(realm));
	    sb.append("</realm></simple></authentication>");
	}   
	else
	{
	    // The key goes into the single-quoted attribute unescaped; only the username passes
	    // through escapeString.
	    sb.append("<authentication version=\"2.2\"><key key='");
	    sb.append(key);
	    sb.append("' username ='");
	    sb.append(XmlParser.escapeString(username));
	    sb.append("'/></authentication>");
	}
	return sb.toString();
    }

    /**
     * Concatenates the access-point, cell-tower and GPS history sections in that order; each
     * section is an empty string when it has nothing to send. Access points are aged against
     * System.currentTimeMillis, the other sections against the Timer instance.
     */
    protected static String scanHistoryToString(ScanHistory scanHistory, Scan lastScan,
						boolean includeSsid)
    {
	final StringBuilder sb = new StringBuilder(rqSize(scanHistory, includeSsid));

	final Timer timeNow = Timer.getInstance();
	sb.append(accessPointHistoryToString(scanHistory, System.currentTimeMillis(), lastScan,
					     includeSsid));
	sb.append(cellTowerHistoryToString(scanHistory, timeNow, lastScan));
	sb.append(gpsLocationHistoryToString(scanHistory, timeNow));

	return sb.toString();
    }

    /**
     * Per-item character budgets used only to size builders; an item longer than its budget just
     * makes the builder grow.
     */
    private static final int AP_STR_SIZE = 128;
    private static final int SSID_STR_SIZE = 45;
    private static final int CELL_STR_SIZE = 128;
    private static final int GPS_STR_SIZE = 256;
    private static final int PREVIOUS_LOCATION_STR_SIZE = 256;

    /**
     * The SSID is sent only when includeSsid is set and the SSID is non-null, non-empty and valid
     * XML. The age is sent only when timeNow is non-negative and the timestamp is not later than
     * timeNow. For example, timeNow 10000 and timestamp 9500 give an age of 500, while timeNow -1
     * gives no age element.
     */
    private static String accessPointToString(ScannedAccessPoint ap, long timeNow,
					      boolean includeSsid)
    {
	final StringBuilder sb = new StringBuilder(AP_STR_SIZE);
	sb.append("<access-point><mac>");
	sb.append(ap.getMAC().toString());
	sb.append("</mac>");

	if (includeSsid)
	{
	    final String ssid = ap.getSsid();
	    if (ssid != null && !ssid.equals("") && XmlParser.isValidXmlString(ssid))
	    {
		sb.append("<ssid>").append(XmlParser.escapeString(ssid)).append("</ssid>");
	    }
	}

	sb.append("<signal-strength>");
	sb.append(ap.getSignalStrength());
	sb.append("</signal-strength>");

	if (timeNow >= 0)
	{
	    final long age = timeNow - ap.getTimestamp();
	    if (age >= 0)
	    {
		sb.append("<age>").append(age).append("</age>");
	    }
	}
	sb.append("</access-point>");

	return sb.toString();
    }

    /**
     * Picks the element by the tower's runtime type: GSM and UMTS share the mcc/mnc/lac/ci block,
     * and LTE sends its getCi value as eucid with no lac. Any other type yields null, and
     * cellTowerListToString drops it.
     */
    private static String cellTowerToString(ScannedCellTower cell, Timer timeNow)
    {
	final StringBuilder sb = new StringBuilder(CELL_STR_SIZE);
	final CellTower cellTower = cell.getCell();
	if (cellTower instanceof GSMTower) {
	    sb.append("<gsm-tower>");
	    appendCommonGsmBaseCell(sb, (GSMTower) cellTower);
	    appendCommonScannedCell(sb, cell, timeNow);
	    sb.append("</gsm-tower>");
	} else if (cellTower instanceof UMTSTower) {
	    sb.append("<umts-tower>");
	    appendCommonGsmBaseCell(sb, (UMTSTower) cellTower);
	    appendCommonScannedCell(sb, cell, timeNow);
	    sb.append("</umts-tower>");
	} else if (cellTower instanceof LTETower) {
	    final LTETower lteTower = (LTETower) cellTower;
	    sb.append("<lte-tower>")
		.append("<mcc>").append(lteTower.getPlmn().getMcc()).append("</mcc>")
		.append("<mnc>").append(lteTower.getPlmn().getMnc()).append("</mnc>")
		.append("<eucid>").append(lteTower.getCi()).append("</eucid>");
	    appendCommonScannedCell(sb, cell, timeNow);
	    sb.append("</lte-tower>");
	} else {
	    // Unsupported tower type
	    return null;
	}
	return sb.toString();
    }

    private static void appendCommonGsmBaseCell(StringBuilder sb, GSMBaseTower base)
    {
	sb.append("<mcc>").append(base.getPlmn().getMcc()).append("</mcc>")
		.append("<mnc>").append(base.getPlmn().getMnc()).append("</mnc>");

	sb.append("<lac>").append(base.getLac()).append("</lac>")
		.append("<ci>").append(base.getCi()).append("</ci>");
    }

    private static void appendCommonScannedCell(StringBuilder sb, ScannedCellTower cell, Timer timeNow)
    {
	sb.append("<rssi>").append(cell.getRssi()).append("</rssi>");

	// A timing advance of 0 is treated as absent, so no element is written for it.
	if (cell.getTimingAdvance() != 0)
	{
	    sb.append("<timing-advance>").append(cell.getTimingAdvance()).append("</timing-advance>");
	}

	// A negative elapsed time leaves out the age element; the same rule applies to the CDMA, GPS
	// and previous-location ages below.
	final long age = cell.getAge().getElapsed(timeNow);
	if (age >= 0)
	{
	    sb.append("<age>").append(age).append("</age>");
	}

    }

    /**
     * Returns an empty string for a null location, so getLocationRQ can append the result without
     * checking.
     */
    private static String cdmaLocationToString(HybridLocation lastCdmaLocation, Timer timeNow)
    {
	if (lastCdmaLocation == null)
	{
	    return "";
	}

	final StringBuilder sb = new StringBuilder(CELL_STR_SIZE);
	sb.append("<cdma-tower><cdma-lat>").append(lastCdmaLocation.getLatitude())
	    .append("</cdma-lat><cdma-lon>").append(lastCdmaLocation.getLongitude())
	    .append("</cdma-lon>");

	final long age = lastCdmaLocation.getAge().getElapsed(timeNow);
	if (age >= 0)
	{
	    sb.append("<age>").append(age).append("</age>");
	}

	sb.append("</cdma-tower>");

	return sb.toString();
    }

    private static String gpsLocationToString(HybridLocation
					      gpsLocation, Timer timeNow)
    {
	final StringBuilder sb = new StringBuilder(GPS_STR_SIZE);
	// fix is always written as 1. Latitude and longitude are required, and each later element
	// depends on its matching has-method.
	sb.append("<gps-location fix='1' nsat='").append(gpsLocation.getNSat()).append("'>").append("<latitude>")
	    .append(gpsLocation.getLatitude()).append("</latitude>")
	    .append("<longitude>").append(gpsLocation.getLongitude()).append("</longitude>");

	if (gpsLocation.hasHPE())
	{
	    sb.append("<hpe>").append(gpsLocation.getHPE()).append("</hpe>");
	}

	if (gpsLocation.hasAltitude())
	{
	    sb.append("<altitude>").append(gpsLocation.getAltitude()).append("</altitude>");
	}

	if (gpsLocation.hasSpeed())
	{
	    sb.append("<speed>").append(gpsLocation.getSpeed()).append("</speed>");
	}

	if (gpsLocation.hasBearing())
	{
	    sb.append("<bearing>").append(gpsLocation.getBearing()).append("</bearing>");
	}
			    
	final long age = gpsLocation.getAge().getElapsed(timeNow);
	if (age >= 0)
	{
	    sb.append("<age>").append(age).append("</age>");
	}

	sb.append("</gps-location>");

	return sb.toString();
    }

    /**
     * Returns an empty string for null. Otherwise the attributes are written as one running
     * single-quoted string: each optional attribute appends "' name='value", and the "'>" that
     * follows closes whichever attribute came last. The source label is inserted unescaped.
     */
    private static String previousLocationToString(HybridLocation previousLocation, String source,
						   Timer timeNow)
    {
	if (previousLocation == null)
	{
	    return "";
	}

	final StringBuilder sb = new StringBuilder(PREVIOUS_LOCATION_STR_SIZE);
	sb.append("<previous-location nap='").append(previousLocation.getNAP())
	    .append("' nsat='").append(previousLocation.getNSat())
	    .append("' ncell='").append(previousLocation.getNCell())
	    .append("' nlac='").append(previousLocation.getNLac())
	    .append("' nloc='").append(previousLocation.getHistoricalLocationCount())
	    .append("' with-ip='").append(previousLocation.withIP())
	    .append("' source='").append(source);

	if (previousLocation.hasScore())
	{
	    sb.append("' score='").append(previousLocation.getScore());
	}

	final long age = previousLocation.getAge().getElapsed(timeNow);
	if (age >= 0)
	{
	    sb.append("' age='").append(age);
	}
	sb.append("'><latitude>")
	    .append(previousLocation.getLatitude()).append("</latitude>")
	    .append("<longitude>").append(previousLocation.getLongitude()).append("</longitude>");

	if (previousLocation.hasHPE())
	{
	    sb.append("<hpe>").append(previousLocation.getHPE()).append("</hpe>");
	}

	sb.append("</previous-location>");

	return sb.toString();
    }

    private static String accessPointListToString(Collection<ScannedAccessPoint> aps,
						  long timeNow, boolean includeSsid)
    {
	// The uniqueness check runs only when assertions are enabled; with them off, duplicates are
	// serialized as given.
	assert (Algorithms.elementsAreUnique(aps));

	// This fragment has no wrapper element; callers add <access-points> where they want one.
	final StringBuilder sb = new StringBuilder(rqSizeAPs(aps, includeSsid));

	for (ScannedAccessPoint ap : aps)
	{ 
	    sb.append(accessPointToString(ap, timeNow, includeSsid));
	}

	return sb.toString();
    }

    private static String cellTowerListToString(Collection<ScannedCellTower> cells,
						Timer timeNow)
    {
	assert (Algorithms.elementsAreUnique(cells));

	final StringBuilder sb = new StringBuilder(rqSizeCells(cells));
	// Capacity still counts unsupported towers, but their null strings are skipped, so the output
	// can list fewer towers than the collection holds.
	for (ScannedCellTower cell : cells)
	{ 
	    final String cellString = cellTowerToString(cell, timeNow);
	    if (cellString != null)
	    {
		sb.append(cellString);
	    }
	}

	return sb.toString();
    }

    private static String gpsLocationListToString(Collection<HybridLocation> gpsLocations, Timer timeNow)
    {
	// Uniqueness here is judged by GPS_COMPARATOR, not equals.
	assert (Algorithms.elementsAreUnique(gpsLocations, HybridLocation.GPS_COMPARATOR));

	final StringBuilder sb = new StringBuilder(rqSizeGps(gpsLocations));
	for (HybridLocation gpsLocation : gpsLocations)
	{
	    sb.append(gpsLocationToString(gpsLocation, timeNow));
	}

	return sb.toString();
    }

    /**
     * Every entry gets the same source label.
     */
    private static String previousLocationListToString(Collection<HybridLocation>
						       previousLocations, String source, Timer timeNow)
    {
	final StringBuilder sb = new
	    StringBuilder(rqSizePreviousLocations(previousLocations));
	for (HybridLocation location : previousLocations)
	{
	    sb.append(previousLocationToString(location, source, timeNow));
	}

	return sb.toString();
    }

    private static String accessPointHistoryToString(ScanHistory scanHistory, long timeNow,
						     Scan lastScan, boolean includeSsid)
    {
	// Merges the stored history with the latest scan. The history set is copied before addAll, so
	// the set returned by getAPs is not changed. Entries that are equal collapse into one, and a
	// HashSet gives no fixed output order.
	final List<ScannedAccessPoint> lastAPs = lastScan.getAPs();
	// Returns an empty string when both sources are empty, so no empty <access-points> wrapper is
	// sent.
	if (scanHistory.numAPs() + lastAPs.size() <= 0)
	    return "";

	Set<ScannedAccessPoint> aps = scanHistory.getAPs();
	if (!lastAPs.isEmpty())
	{
	    aps = new HashSet<ScannedAccessPoint>(aps);
	    aps.addAll(lastAPs);
	}

	final StringBuilder sb = new StringBuilder(rqSizeAPs(aps, includeSsid));
	sb.append("<access-points>");
	sb.append(accessPointListToString(aps, timeNow, includeSsid));
	sb.append("</access-points>");

	return sb.toString();
    }

    private static String cellTowerHistoryToString(ScanHistory scanHistory, Timer timeNow,
						   Scan lastScan)
    {
	final List<ScannedCellTower> lastCells = lastScan.getCells();
	// Same merge rule as the access points: copy, add the latest scan's cells, and emit nothing at
	// all when both are empty.
	if (scanHistory.numCells() + lastCells.size() <= 0)
	    return "";

	Set<ScannedCellTower> cells = scanHistory.getCells();
	if (!lastCells.isEmpty())
	{
	    cells = new HashSet<ScannedCellTower>(cells);
	    cells.addAll(lastCells);
	}

	final StringBuilder sb = new StringBuilder(rqSizeCells(cells));
	sb.append("<cell-towers>");
	sb.append(cellTowerListToString(cells, timeNow));
	sb.append("</cell-towers>");

	return sb.toString();
    }

    /**
     * Only the history's GPS fixes are sent here; the latest scan's GPS fixes are not merged in.
     */
    private static String gpsLocationHistoryToString(ScanHistory scanHistory, Timer timeNow)
    {
	if (scanHistory.numGpsLocations() <= 0)
	    return "";

	final String gpsLocationsString =
	    gpsLocationListToString(scanHistory.getGpsLocations(), timeNow);
	// A list that renders to nothing also yields an empty string rather than an empty wrapper.
	if (gpsLocationsString.length() <= 0)
	    return "";

	final StringBuilder sb = new StringBuilder(gpsLocationsString.length() + 32);
	sb.append("<gps-locations>");
	sb.append(gpsLocationsString);
	sb.append("</gps-locations>");

	return sb.toString();
    }

    /**
     * Generates a location RQ.
     * 
     * @param authentication the authentication associated with this request
     * 
     * @param streetAddressLookup from which address components to populate the
     * address field in this location
     * 
     * @param scanInfo the various data needed by the location request
     * 
     * @return a location RQ
     */
    public static String getLocationRQ(WPSAuthentication authentication,
				       WPSStreetAddressLookup streetAddressLookup,
				       ScanInfo scanInfo, boolean withScore)
    {
	// -1 means no rqtime attribute, and access points are then aged against the current clock (see
	// the private overload). SSIDs are included.
	return getLocationRQ(authentication, streetAddressLookup, scanInfo, withScore, -1, true);
    }

    /**
     * Generates a location RQ.
     * 
     * @param authentication the authentication associated with this request
     * 
     * @param streetAddressLookup from which address components to populate the
     * address field in this location
     * 
     * @param scan the scan results for the location request
     * 
     * @param timeNow the current system time
     * 
     * @return a location RQ
     */
    public static String getLocationRQ(WPSAuthentication authentication,
				       WPSStreetAddressLookup streetAddressLookup,
				       Scan scan, long timeNow)
    {
	// Always builds the plain LocationRQ form, never the score variant.
	return getLocationRQ(authentication, streetAddressLookup, new ScanInfo(scan),
			     false, timeNow, true);
    }

    private static String getLocationRQ(WPSAuthentication authentication,
					WPSStreetAddressLookup streetAddressLookup,
					ScanInfo scanInfo, boolean withScore,
					long timeNow, boolean includeSsid)
    {
	// The score flag changes only the root element name; the body is the same.
	final String rqName = withScore ? "LocationWithScoreRQ" : "LocationRQ";	

	final String streetAddressLookupString = streetAddressLookup.toString();
	final String authenticationString = authenticationToString(authentication);
	final StringBuilder sb = new StringBuilder(256 + streetAddressLookupString.length()
						   + authenticationString.length()
						   + rqSize(scanInfo, includeSsid));

	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<").append(rqName)
	    .append(" xmlns=\"").append("http://fenbetia.com/wps/2005").append("\"")
	    .append(" version=\"").append(VERSION).append("\"")
	    .append(" street-address-lookup=\"").append(streetAddressLookupString).append("\"")
	    .append(" profiling=\"").append(false).append("\"");

	// A non-negative timeNow is sent in seconds as rqtime, for example 12345678 ms gives rqtime
	// 12345. Otherwise timeNow is replaced with the wall clock, so access-point ages are still
	// computed. Cell, CDMA and GPS ages always use timerNow.
	final Timer timerNow = Timer.getInstance();
	if (timeNow >= 0)
	{
	    sb.append(" rqtime=\"").append(timeNow / 1000).append("\"");
	}
	else
	{
	    timeNow = System.currentTimeMillis();
	}
	sb.append(">").append(authenticationString);

	final Scan scan = scanInfo.getScan();
	// Unlike the tiling request, the scan's access points and cells go directly under the root
	// with no wrapper elements.
	sb.append(accessPointListToString(scan.getAPs(), timeNow, includeSsid))
	    .append(cellTowerListToString(scan.getCells(), timerNow));
	sb.append(cdmaLocationToString(scanInfo.getLastCdmaLocation(), timerNow));

	// The latest GPS fix is written separately only when the GPS list is non-empty and its first
	// entry differs from latestGps under GPS_COMPARATOR. When the list is empty, latestGps is not
	// sent at all; when the first entry matches, it is not repeated.
	final HybridLocation latestGps = scan.getLatestGps();
	final List<HybridLocation> gpsLocations = scan.getGpsLocations();
	if ((!gpsLocations.isEmpty()) && (HybridLocation.GPS_COMPARATOR.compare(gpsLocations.get(0),
										latestGps) != 0))
	{
	    sb.append(gpsLocationToString(latestGps, timerNow));
	}

	// Order in the body: GPS list, then the last network location labelled "network", then each
	// previous location under the second source label, then the closing root tag.
	sb.append(gpsLocationListToString(scan.getGpsLocations(), timerNow))
	    .append(previousLocationToString(scanInfo.getLastNetworkLocation(), "network",
					     timerNow))
	    .append(previousLocationListToString(scanInfo.getPreviousLocations(), "skyhook",
						 timerNow))
	    .append("</").append(rqName).append(">");

	return sb.toString();
    }

    /**
     * Generates a user location RQ.
     * 
     * @param authentication the authentication associated with this request
     * 
     * @param newLocation the user chosen location
     * 
     * @param scan the AP and cell scan results
     * 
     * @return a user RQ
     */
    public static String getUserLocationRQ(WPSAuthentication authentication,
					   WPSLocation newLocation, Scan scan)
    {
	// Always includes SSIDs, and ages access points against the current wall clock.
	final String authenticationString = authenticationToString(authentication);
	final StringBuilder ursb = new StringBuilder(512 + authenticationString.length() +
						     rqSize(scan, true));

	ursb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	ursb.append("<UserLocationRQ xmlns=\"");
	ursb.append("http://fenbetia.com/wps/2005");
	ursb.append("\" version=\"");
	ursb.append(VERSION);
	ursb.append("\">");
	ursb.append(authenticationString);
	ursb.append(accessPointListToString(scan.getAPs(), System.currentTimeMillis(),
					    true));
	ursb.append(cellTowerListToString(scan.getCells(), Timer.getInstance()));
	ursb.append("<location><latitude>");
	ursb.append(newLocation.getLatitude());
	ursb.append("</latitude><longitude>");
	ursb.append(newLocation.getLongitude());
	ursb.append("</longitude>");

	// Every address part is optional and is escaped before it is written. State and country are
	// written only when both the code and the name are present.
	final StreetAddress streetAddress = newLocation.getStreetAddress();
	if (streetAddress != null)
	{
	    ursb.append("<street-address>");
	    if (streetAddress.getStreetNumber() != null)
	    {
		ursb.append("<street-number>");
		ursb.append(XmlParser.escapeString(streetAddress.getStreetNumber()));
		ursb.append("</street-number>");
	    }
	    if (streetAddress.getAddressLine() != null)
	    {
		for (String addressLine : streetAddress.getAddressLine())
		{
		    ursb.append("<address-line>");
		    ursb.append(XmlParser.escapeString(addressLine));
		    ursb.append("</address-line>");
		}
	    }
	    if (streetAddress.getCity() != null)
	    {
		ursb.append("<city>");
		ursb.append(XmlParser.escapeString(streetAddress.getCity()));
		ursb.append("</city>");
	    }
	    if (streetAddress.getPostalCode() != null)
	    {
		ursb.append("<postal-code>");
		ursb.append(XmlParser.escapeString(streetAddress.getPostalCode()));
		ursb.append("</postal-code>");
	    }
	    if (streetAddress.getStateCode() != null && streetAddress.getStateName() != null)
	    {
		ursb.append("<state code=\"");
		ursb.append(XmlParser.escapeString(streetAddress.getStateCode()));
		ursb.append("\">");
		ursb.append(XmlParser.escapeString(streetAddress.getStateName()));
		ursb.append("</state>");
	    }
	    if (streetAddress.getCountryCode() != null && streetAddress.getCountryName() != null)
	    {
		ursb.append("<country code=\"");
		ursb.append(XmlParser.escapeString(streetAddress.getCountryCode()));
		ursb.append("\">");
		ursb.append(XmlParser.escapeString(streetAddress.getCountryName()));
		ursb.append("</country>");
	    }
	    ursb.append("</street-address>");
	}
	ursb.append("</location></UserLocationRQ>");

	return ursb.toString();
    }

    /**
     * Generates a registration RQ for a user.
     * 
     * @param authentication the authentication associated with this request
     * 
     * @param newUser the authentication of the new user that is being
     * registered
     * 
     * @param prefix the value of the mac-prefix attribute, or null for none
     * 
     * @return a user registration RQ
     */
    public static String getRegistrationRQ(WPSAuthentication authentication,
					   WPSAuthentication newUser, String prefix)
    {
	// Registration expects the simple username/realm form; this is checked only when assertions
	// are enabled.
	assert (!authentication.hasKey());

	final String newUserName = newUser.getUsername();
	final String newRealm = newUser.getRealm();
	final String authenticationString = authenticationToString(authentication);
	// A null prefix leaves out the attribute; a non-null prefix is inserted unescaped.
	final String idPrefix = (prefix != null)
	    ? (" mac-prefix=\"" + prefix + "\"")
	    : "";

	final StringBuilder sb = new StringBuilder(256 + newUserName.length() + newRealm.length() +
						   authenticationString.length());

	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	sb.append("<RegistrationRQ xmlns=\"" + "http://fenbetia.com/wps/2005" + "\"" +
		  " version=\"" + VERSION + "\"" + idPrefix + ">");
	sb.append(authenticationString);
	sb.append("<simple>" +
		  "<username>" + XmlParser.escapeString(newUserName) + "</username>");
	sb.append("<realm>" + XmlParser.escapeString(newRealm) + "</realm></simple>");
	sb.append("</RegistrationRQ>");

	return sb.toString();
    }

    /**
     * Prefixed to every tile URL read by parseTile.
     */
    private static final String TILING_OP = "/tiling";

    public static String getTilingRQ(WPSAuthentication authentication,
				     ScanHistory scanHistory, Scan lastScan,
				     long maxSize, long maxCellSize,
				     Set<TileInfo.Type> tileTypes, boolean includeSsid)
    {
	final String auth = authenticationToString(authentication);

	final StringBuilder sb = new StringBuilder(512 +
						   auth.length() +
						   rqSize(scanHistory, includeSsid));

	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	sb.append("<TilingRQ xmlns=\"").append("http://fenbetia.com/wps/2005").append("\"");
	sb.append(" version=\"").append(VERSION).append("\"");
	sb.append(" maxSize=\"").append(maxSize).append("\"");
	sb.append(" maxCellSize=\"").append(maxCellSize).append("\"");
	sb.append(" profiling=\"").append(false).append("\"");
	// Every Type ends up with one include attribute, true for requested types and false for the
	// rest. EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so
	// tileTypes must be non-empty or already an EnumSet.
	for (TileInfo.Type type : tileTypes)
	{
	    sb.append(" include-" + type + "=\"true\"");
	}
	for (TileInfo.Type type : EnumSet.complementOf(EnumSet.copyOf(tileTypes)))
	{
	    sb.append(" include-" + type + "=\"false\"");
	}

	sb.append(" >").append(auth);
	// The history sections carry their own wrapper elements, and any empty section is left out.
	sb.append(scanHistoryToString(scanHistory, lastScan, includeSsid));
	sb.append("</TilingRQ>");

	return sb.toString();
    }

    /**
     * With SSIDs, each access point is budgeted 128 + 45 characters; for example, 10 access points
     * give 1280 + 450 = 1730.
     */
    private static int sizeNumAPs(int size, boolean includeSsid)
    {
	return (size * AP_STR_SIZE +
		(includeSsid
		 ? sizeNumSsids(size)
		 : 0));
    }

    private static int sizeNumSsids(int size)
    {
	return size * SSID_STR_SIZE;
    }

    private static int sizeNumCells(int size)
    {
	return size * CELL_STR_SIZE;
    }

    private static int sizeNumGps(int size)
    {
	return size * GPS_STR_SIZE;
    }

    private static int sizeNumPrevious(int size)
    {
	return size * PREVIOUS_LOCATION_STR_SIZE;
    }

    private static int rqSizeAPs(Collection<ScannedAccessPoint> aps, boolean includeSsid)
    {
	return sizeNumAPs(aps.size(), includeSsid);
    }

    private static int rqSizeCells(Collection<ScannedCellTower> cells)
    {
	return sizeNumCells(cells.size());
    }

    private static int rqSizeGps(Collection<HybridLocation> gps)
    {
	return sizeNumGps(gps.size());
    }

    private static int rqSizePreviousLocations(Collection<HybridLocation> previous)
    {
	return sizeNumPrevious(previous.size());
    }

    private static int rqSize(Scan scan, boolean includeSsid)
    { 
	return (rqSizeAPs(scan.getAPs(), includeSsid) +
		rqSizeCells(scan.getCells()) +
		rqSizeGps(scan.getGpsLocations()));
    }

    private static int rqSize(ScanInfo scanInfo, boolean includeSsid)
    {
	// Adds one previous-location budget when a network location exists and one cell budget for the
	// CDMA fix. For example, 2 previous locations, a network location and a CDMA fix add 512 + 256
	// + 128 = 896 on top of the scan's budget.
	return (rqSize(scanInfo.getScan(), includeSsid) + 
		rqSizePreviousLocations(scanInfo.getPreviousLocations()) + 
		sizeNumPrevious(scanInfo.getLastNetworkLocation() == null ? 0 : 1) +	
		sizeNumCells(scanInfo.getLastCdmaLocation() == null ? 0 : 1));

    }

    /**
     * A null history contributes nothing to the capacity.
     */
    public static int rqSize(ScanHistory scanHistory, boolean includeSsid)
    {
	if (scanHistory == null)
	    return 0;

	return (sizeNumAPs(scanHistory.numAPs(), includeSsid) +
		sizeNumCells(scanHistory.numCells()) +
		sizeNumGps(scanHistory.numGpsLocations()));
    }

    /**
     * For each requested type, searches the whole document for that type's tile element name and
     * parses every match, so tiles come out grouped in the order tileTypes iterates. A missing
     * base-url attribute reads as an empty string.
     */
    public static List<TileInfo> parseTiles(Document doc, Set<TileInfo.Type> tileTypes,
					    boolean isUser)
    {
	final List<TileInfo> tiles = new ArrayList<TileInfo>();

	final Element topElement = doc.getDocumentElement();
	if (topElement == null)
	    return tiles;

	final String baseUrl = topElement.getAttribute("base-url");

	for (TileInfo.Type type : tileTypes)
	{ 

	    final String tileTagName = getTileTagName(type, isUser);
	    final NodeList tileTagNodeList = doc.getElementsByTagName(tileTagName);

	    for (int iter = 0; iter < tileTagNodeList.getLength(); iter++)
	    {
		tiles.add(parseTile((Element) tileTagNodeList.item(iter), baseUrl,
				    type, isUser));
	    }
	}

	return tiles;
    }

    private static TileInfo parseTile(Element tileElement, String baseUrl,
				      TileInfo.Type type, boolean isUser)
    {
	final String id = tileElement.getAttribute("id");
	// The version attribute must hold an integer; a missing attribute reads as "" and
	// Integer.valueOf throws NumberFormatException.
	final int version = Integer.valueOf(tileElement.getAttribute("version"));
	final String sizeStr = tileElement.getAttribute("size");

	// Each tile element needs a url child whose first child node holds the path; TILING_OP is put
	// in front of it.
	final Node tileNode = tileElement.getElementsByTagName("url").item(0);

	final String url = TILING_OP + tileNode.getChildNodes().item(0).getNodeValue();
	// A missing size attribute gives a size of 0.
	final long size = (sizeStr.length() > 0) ? Long.valueOf(sizeStr) : 0;

	// With no base URL the tile keeps a partial URL; otherwise it is built with the base URL.
	return ((baseUrl.length() == 0)
		? TileInfo.forPartialUrl(id, version, size, type, isUser, url)
		: TileInfo.forFullUrl(id, version, size, type, isUser, baseUrl, url));
    }

    public static String getTileTagName(TileInfo.Type type, boolean isUser)
    {
	// AP tiles drop the type part, so a non-user AP tile is "tile" and a user AP tile is
	// "user-tile". Any other type inserts its string form followed by "-", for example
	// "user-X-tile" for a user tile whose type string is X.
	return (isUser ? "user-" : "") + ((type != TileInfo.Type.AP) ? (type + "-") : "") + "tile";
    }
}
