package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.remote.RESTClient;
import com.fenbetia.spi.remote.Response;
import com.fenbetia.utils.EventSelector;
import com.fenbetia.utils.EventSink;
import com.fenbetia.utils.EventSource;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.XmlParser;
import com.fenbetia.wps.tiling.ScanCache;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** class to handle location determination via the remote server. */
final class LocationDeterminationRemote extends Protocol
{
    /** Returns a LocationDeterminationRemote. */
    LocationDeterminationRemote()
    {
	// Delegates with no scan cache, so async location requests made by this instance never prune
	// one.
	this(null);
    }

    /** Returns a LocationDeterminationRemote. */
    LocationDeterminationRemote(ScanCache scanCache)
    {
	// May be null; getLocationRemotelyAsync checks for null before pruning.
	_scanCache = scanCache;
    }

    /** Aborts the client request (if any) in progress, called from another thread. */
    void abort()
    {
	// Meant to be called from another thread while getRemotely may be blocked in post; an
	// InterruptedIOException raised there is reported as WPS_ERROR, not as a server error.
	_client.abort();
    }

    /**
     * Checks the response for "error" and if it's there, logs and returns true.
     */
    private static boolean parseError(Element root)
    {
	// Only presence matters: any non-null error value makes the whole response a failure, whatever
	// its text.
	String error = XmlParser.getString(root, "error");
	if (error != null) {
	    if (_logger.isDebugEnabled()) {
		_logger.debug("error: " + error);
	    }
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Parses the street address in the passed in element.
     */
    private static StreetAddress parseStreetAddress(Element root, WPSStreetAddressLookup lookup)
    {
	// With no lookup requested the address is not parsed at all, and callers receive null.
	if (lookup == WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP) {
	    return null;
	}

	
	StreetAddress streetAddress = new StreetAddress();

	// City, postal code, state and country are filled for both the limited and the full lookup;
	// the street-level fields below are filled only for the full one.
	streetAddress._city = XmlParser.getString(root, "city");
	streetAddress._postalCode = XmlParser.getString(root, "postal-code");
	streetAddress._stateCode = XmlParser.getString(root, "state", "code");
	streetAddress._stateName = XmlParser.getString(root, "state");
	streetAddress._countryCode = XmlParser.getString(root, "country", "code");
	streetAddress._countryName = XmlParser.getString(root, "country");
	if (lookup == WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP) {
	    streetAddress._streetNumber = XmlParser.getString(root, "street-number");
	    streetAddress._addressLines = XmlParser.getStrings(root, "address-line");
	    streetAddress._county = XmlParser.getString(root, "county");
	}
	
	return streetAddress;
    }

    /**
     * Builds one HybridLocation from a location element. rqTimer was started just before the
     * request was posted. timestamp and ip come from the response root and are used only when
     * withScore is set.
     */
    private static HybridLocation parseLocation(Element root, Timer rqTimer,
						WPSStreetAddressLookup lookup,
						Boolean withScore, long timestamp, String ip)
    {
	HybridLocation location = new HybridLocation();

	location.setLatitude(XmlParser.getDouble(root, "latitude"));
	location.setLongitude(XmlParser.getDouble(root, "longitude"));
	location.setHPE(XmlParser.getInteger(root, "hpe"));
	location.setNAP(XmlParser.getIntegerAttr(root, "nap"));

	// the location should have current timestamp - server's age
	Long rqtime = XmlParser.getLongAttr(root, "rqtime");
	// A missing age is taken as zero, so the fix counts as fresh when the server sent it.
	Long age = XmlParser.getLongAttr(root, "age");
	if (age == null) {
	    age = 0L;
	}
	// Counts that are absent leave the location's own values untouched.
	Integer nSat = XmlParser.getIntegerAttr(root, "nsat");
	Integer nCell = XmlParser.getIntegerAttr(root, "ncell");
	Integer nLac = XmlParser.getIntegerAttr(root, "nlac");
	Integer nLoc = XmlParser.getIntegerAttr(root, "nloc");
	Boolean withIP = XmlParser.getBooleanAttr(root, "with-ip");
	if (nSat != null) {
	    location.setNSat(nSat);
	}
	if (nCell != null) {
	    location.setNCell(nCell);
	}
	if (nLac != null) {
	    location.setNLac(nLac);
	}
	if (nLoc != null) {
	    location.setHistoricalLocationCount(nLoc);
	}
	if (withIP != null) {
	    location.setWithIP(withIP);
	}

	/*
	  the RTT delay is the difference between now and when this
	  request was started
	*/
	Timer      now = Timer.getInstance();
	// When the server echoes rqtime (in seconds), the delay is wall-clock now minus that time,
	// clamped at zero so a server clock ahead of ours never gives a negative delay. For example,
	// rqtime 1000 and now 1000500 ms give 500 ms. Without rqtime, the local request timer's
	// elapsed time is used.
	long       timeNow = System.currentTimeMillis();
	long       timeDelta = rqtime == null ?
	    rqTimer.getElapsed(now) : Math.max(timeNow - rqtime * 1000, 0);

	// add the RTT delay to the age
	location.setAge(Timer.getInstance(age + timeDelta, now));

	// compute the time
	location.setTime(timeNow - location.getAge().getElapsed(now));

	// copy in the street address fields
	location.setStreetAddress(parseStreetAddress(root, lookup));

	// The server time is (timestamp - age) / 1000, rounded. For example, timestamp 10000 and age
	// 1500 give Math.round(8.5) = 9.
	if (withScore) {
	    location.setScore(XmlParser.getFloatAttr(root, "score"));
	    location.setIp(ip);
	    location.setServerTimestamp(Math.round((timestamp - age) / 1e3));
	}

	return location;
    }

    /**
     * Collects every element named tag anywhere under root, in document order. An empty result is
     * turned into WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED by getLocationRemotely.
     */
    private static List<HybridLocation> parseLocations(Element root, String tag, Timer rqTimer,
						       WPSStreetAddressLookup lookup,
						       boolean withScore)
    {
	NodeList    locations = root.getElementsByTagName(tag);
	List<HybridLocation> 
	    rv = new ArrayList<HybridLocation>(locations.getLength());
	// The timestamp is read only for scored responses; otherwise -1 is passed and parseLocation
	// ignores it.
	long      timestamp = withScore ? XmlParser.getLongAttr(root, "timestamp") : -1;
	String    ip = XmlParser.getStringAttr(root, "ip");	    
	
	for (int i = 0; i < locations.getLength(); ++i) {
	    rv.add(parseLocation((Element) locations.item(i), rqTimer, lookup, withScore, timestamp, ip));
	}
	return rv;
    }

    /**
     * A generic over the parse type that is a function which returns a value parsed from an XML document element.
     */
    private interface IParser<T>
    {
	/**
	 * Parse an XML document element and return the parsed value.
	 *
	 * @param elem The root element of the response document
	 * @param rqTimer The timer started when the request was sent
	 * @param rqTime The wall clock time in milliseconds when the request was sent
	 * @return The parsed value of type T wrapped in a Pair.
	 */
	public Pair<WPSReturnCode, T> run(final Element elem, final Timer rqTimer, final long rqTime);
    }

    /**
     * Sends a request to the remote server.
     *
     * @param servlet Which Skyhook webservice to POST to.
     * @param request The XML request to POST.
     * @param parser Function object which parses the XML DOM of the response.
     * @return A Pair which is a tag from WPSReturnCode and an instance of T which is what the parser parses.
     */
    private <T> Pair<WPSReturnCode, T> getRemotely(final String servlet,
                                                   final String request, final IParser<T> parser)
    {
        // Declared outside the try so the finally block can close it on every path, including
        // parse failures.
        Response    response = null;

        try {
            // Both clocks are taken before posting. The parser uses the Timer for the round-trip
            // delay and the wall-clock value as the time of an IP location.
            Timer  rqTimer = Timer.getInstance();
            long       rqTime = System.currentTimeMillis();

            // send the request
            response = _client.post(servlet, request);

            if (response.getStatusCode() != 200) {
                _logger.error("status code: " + response.getStatusCode());
            } else if (_logger.isDebugEnabled()) {
                _logger.debug("status code: " + response.getStatusCode());
            }

            switch (response.getStatusCode()) {
            // The parse runs while the response is still open; finally closes it only after the
            // parser has returned.
            case 200: {

                // successful response, parse the response
                return parser.run(_xmlUtils.parse(response.getContent()).getDocumentElement(), rqTimer, rqTime);
            }

            // Authorization failures get their own code so LocationRemote can suspend further
            // requests for a while.
            case 401: // unauthorized
            case 403: // forbidden

                return Pair.create(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, null);

            default:
                // all other codes we consider temporary errors
                if (_logger.isDebugEnabled()) {
                    _logger.debug("status text: " + response.getStatusText());
                }
                return Pair.create(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE, null);
            }
        } catch (InterruptedIOException e) {
            // This catch must come before the IOException catch, because InterruptedIOException is
            // a subclass of IOException.
            _logger.info("getRemotely() interrupted");

            // the request was deliberately aborted
            return Pair.create(WPSReturnCode.WPS_ERROR, null);
        } catch (IOException e) {
            _logger.error("getRemotely() failed", e);

            // all IOExceptions we consider temporary errors
	    return Pair.create(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE, null);
        } catch (Throwable t) {
            // Because Throwable is caught, Errors and parser runtime failures also end up as a
            // return code instead of propagating.
            _logger.error("getRemotely() failed", t);

            // other exceptions we consider fatal
            return Pair.create(WPSReturnCode.WPS_ERROR, null);
        } finally {
            // Close failures are only logged, so they cannot replace the result already being
            // returned.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Throwable t) {
                _logger.warn("exception while closing response", t);
            }
        }
    }

    // parses the IPLocation in the passed in element.
    private static class IPLocationParser implements IParser<IPLocation>
    {
        IPLocationParser(WPSStreetAddressLookup lookup)
        {
            _addressLookup = lookup;
        }

        /**
         * The location time is the wall-clock time when the request was sent, not the time the
         * reply arrived.
         */
        public Pair<WPSReturnCode, IPLocation> run(final Element elem, final Timer rqTimer, final long rqTime)
        {
	    if (parseError(elem)) {
		return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);

	    } else {
		return Pair.create(WPSReturnCode.WPS_OK, new IPLocation(XmlParser.getDouble(elem, "latitude"),
									XmlParser.getDouble(elem, "longitude"),
									rqTime,
									XmlParser.getString(elem, "ip"),
									parseStreetAddress(elem, _addressLookup)));
	    }
	}

        private final WPSStreetAddressLookup _addressLookup;
    }

    // parses the location(s) in the passed in element.
    private static class LocationParser implements IParser<List<HybridLocation>>
    {
        LocationParser(WPSStreetAddressLookup lookup, boolean withScore)
        {
            _addressLookup = lookup;
            _withScore = withScore;
        }

        public Pair<WPSReturnCode, List<HybridLocation>> run(final Element elem, final Timer rqTimer, final long rqTime)
        {
	    if (parseError(elem)) {
		return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);

	    } else {
		return Pair.create(WPSReturnCode.WPS_OK, parseLocations(elem, "location", rqTimer, _addressLookup, _withScore));
	    }
        }

        private final WPSStreetAddressLookup _addressLookup;
        private final boolean _withScore;
    }

    // parses a registration response (ignoring all but the error case)
    private static class RegistrationParser implements IParser<Void>
    {
        public Pair<WPSReturnCode, Void> run(final Element root, final Timer rqTimer, final long rqTime)
        {
	    // A registration error is reported as server unavailable, not as a location failure.
	    return Pair.create(parseError(root) ? WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE : WPSReturnCode.WPS_OK, null);
	}
    }

    // parses a tune location response (ignoring all but the error case)
    private static class TuneLocationParser implements IParser<Void>
    {
        public Pair<WPSReturnCode, Void> run(final Element root, final Timer rqTimer, final long rqTime)
        {
	    return Pair.create(parseError(root) ? WPSReturnCode.WPS_ERROR_NOT_TUNED : WPSReturnCode.WPS_OK, null);
	}
    }

    /**
     * Makes a blocking remote call to get the IP based location.
     *
     * @param authentication Authentication information
     * @param lookup Address lookup to perform for this location, if WPS_NO_STREET_ADDRESS_LOOKUP then the street address is not expected
     * @return A pair of status code and IP based location
     */
    Pair<WPSReturnCode, IPLocation> getIPLocationRemotely(final WPSAuthentication authentication,
                                                          final WPSStreetAddressLookup lookup)
    {
        return getRemotely("/ip-location", getIPLocationRQ(authentication, lookup), new IPLocationParser(lookup));
    }

    /**
     * Makes a blocking remote call to get location.
     *
     * @param rq A location XML request string
     * @param lookup Address lookup to perform for this location, if WPS_NO_STREET_ADDRESS_LOOKUP then the street address is not expected
     * @return A pair of code and location
     */
    Pair<WPSReturnCode, HybridLocation> getLocationRemotely(final String rq,
                                                            final WPSStreetAddressLookup lookup)
    {
        // Always uses the plain /location servlet.
        Pair<WPSReturnCode, List<HybridLocation>> rv = getLocationRemotely(rq, lookup, false);

        if (rv.first != WPSReturnCode.WPS_OK) {
            return Pair.create(rv.first, null);

        } else {
            // The list variant never pairs WPS_OK with an empty list, so get(0) always has an
            // element. Any further locations are dropped.
            assert rv.second.size() == 1;
        
            return Pair.create(rv.first, rv.second.get(0));
        }
    }

    /**
     * Makes a blocking remote call to get location.
     *
     * @param rq A location XML request string
     * @param lookup Address lookup to perform for this location, if WPS_NO_STREET_ADDRESS_LOOKUP then the street address is not expected
     * @param withScore Whether to use the location-with-score servlet
     * @return A pair of code and list of locations
     */
    private Pair<WPSReturnCode, List<HybridLocation>> getLocationRemotely(final String rq,
                                                                          final WPSStreetAddressLookup lookup,
									  final boolean withScore)
    {
        // A null request is rejected before any network call.
        if (rq == null) {
            _logger.error("location request is empty");
            return Pair.create(WPSReturnCode.WPS_ERROR, null);
        }

        Pair<WPSReturnCode, List<HybridLocation>>
	    rv = getRemotely(withScore ? "/location-with-score" : "/location", rq, new LocationParser(lookup, withScore));

        // A successful reply with no location elements counts as a failed determination, so WPS_OK
        // always comes with a non-empty list.
        if ((rv.first == WPSReturnCode.WPS_OK) && rv.second.isEmpty()) {
            return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);

        } else {
            return rv;
        }
    }

    /**
     * A FutureTask that calls an EventSink on its completion.
     */
    private static class FutureEvent<T> extends FutureTask<T> implements EventSource
    {
	/**
	 * The sink is fixed at construction. FutureTask calls done() when the task completes, fails or
	 * is cancelled, on whichever thread caused that.
	 */
	private final EventSink _sink;

	/**
	 * Construct a FutureEvent with an EventSink and Callable.
	 */
	public FutureEvent(final EventSink s, final Callable<T> c) {
	    super(c);
	    _sink = s;
	}

	protected void done()
	{
	    // The future itself is passed as the event source; LocationRemote.processResponses casts
	    // it back to a Future.
	    _sink.onEvent(this);
	}

	public void setEventSink(final EventSink s) {
	    throw new UnsupportedOperationException("can't reassign the EventSink");
	}
    }

    /**
     * Perform an asynchronous remote call to get location.
     *
     * @param authentication Authentication information
     * @param lookup Address lookup to perform for this location, if WPS_NO_STREET_ADDRESS_LOOKUP then the street address is not expected
     * @param scanInfo Info to be sent to the location server
     * @param withScore Score location
     * @param selector A selector to be called when the request has completed
     * @return A future that can be used by the caller to get the result when the delayed call has completed
     */
    Future<Pair<WPSReturnCode, List<HybridLocation>>> getLocationRemotelyAsync(final WPSAuthentication authentication,
                                                                               final WPSStreetAddressLookup lookup,
                                                                               final ScanInfo scanInfo,
									       final boolean withScore,
                                                                               final EventSelector selector)
    {
        // The request XML is built inside the worker thread, not by the caller.
        FutureEvent<Pair<WPSReturnCode, List<HybridLocation>>> rv =
	    new FutureEvent<Pair<WPSReturnCode, List<HybridLocation>>>
	    (selector, new Callable<Pair<WPSReturnCode, List<HybridLocation>>>()
		{
		    public Pair<WPSReturnCode, List<HybridLocation>> call()
		    {
			Pair<WPSReturnCode, List<HybridLocation>>
                            rv = getLocationRemotely(getLocationRQ(authentication, lookup, scanInfo, withScore), lookup, withScore);

                        // The scan cache is pruned only for the plain location request, and only
                        // after the reply, whatever its return code.
                        if (!withScore && (_scanCache != null)) {
                            _scanCache.prune(scanInfo.getScan());
                        }

			return rv;
		    }
		});

        // Each request gets its own daemon thread, so pending requests never keep the JVM from
        // exiting.
        Thread thread = new Thread(rv);
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.setDaemon(true);
        thread.start();
                
        return rv;
    }

    WPSReturnCode registerUser(WPSAuthentication authentication, WPSAuthentication newAuthentication, String url)
    {
        // Registration is refused over an insecure connection before any request is built.
        if (!RESTClient.isSecure()) {
            _logger.warn("not allowed to register when using insecure connection");
            return WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
	}

        // Only the return code is kept; the parser yields no value.
        return getRemotely("/registration", getRegistrationRQ(authentication, newAuthentication, url),
			   new RegistrationParser()).first;
    }

    WPSReturnCode tuneLocation(WPSAuthentication authentication, WPSLocation position, Scan scan)
    {
	return getRemotely("/user-location",
			   getUserLocationRQ(authentication, position, scan), new TuneLocationParser()).first;
    }

    protected static final Logger _logger = Logger.getLogger(LocationDeterminationRemote.class);

    protected final RESTClient _client = RESTClient.getRESTClient();
    protected final XmlParser  _xmlUtils = new XmlParser();
    protected final ScanCache _scanCache;
}
