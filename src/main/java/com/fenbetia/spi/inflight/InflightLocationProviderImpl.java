/*
 * Supplies in-flight positions as a LocationProvider by polling on a background AbortableThread.
 * Each cycle reads the SSID of the current Wi-Fi connection. When the SSID contains a configured
 * token, the provider fetches an HTML page, following meta-refresh redirects, to extract a flight
 * number; it then sends a SOAP request with that number and parses the XML reply into a
 * HybridLocation stored as the last location. The volatile _trackingPeriod is the shared control:
 * -1 means stopped and a non-negative value is the sleep between cycles. The runnable's abort()
 * and any failing cycle set it back to -1, so both the loop and isTracking() see the stop.
 */
package com.fenbetia.spi.inflight;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.locationprovider.LocationProvider;
import com.fenbetia.spi.locationprovider.LocationProviderNotAvailableException;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.remote.RESTClient;
import com.fenbetia.spi.remote.Response;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.XmlParser;
import com.fenbetia.wps.AbortableRunnable;
import com.fenbetia.wps.AbortableThread;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Tunables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InflightLocationProviderImpl extends LocationProvider
{
    private final Logger _logger;
    private final RESTClient _client;
    private final XmlParser _parser;

    private final WifiManager _wifi;
    private AbortableThread _worker;
    private volatile long _trackingPeriod;
    private volatile HybridLocation _lastLocation;

    private String _lastSsid;
    private String _flightNumber;
    private final Pattern _flightNumPattern;

    /**
     * Throws LocationProviderNotAvailableException when there is no Wi-Fi service. Credentials are
     * handed to RESTClient.setAuth before getRESTClient is called. _trackingPeriod starts at -1,
     * so a new provider reports that it is not tracking.
     */
    public InflightLocationProviderImpl(Environment environment)
    throws LocationProviderNotAvailableException
    {
        _wifi = (WifiManager)((AndroidEnvironment)environment).getContext().getSystemService(Context.WIFI_SERVICE);
        if (_wifi == null)
            throw new LocationProviderNotAvailableException("wifi not found");

        RESTClient.setAuth(Tunables.getFlightLocationHost(),
                Tunables.getFlightLocationPort(),
                Tunables.getFlightWiseAuth().first,
                Tunables.getFlightWiseAuth().second);

        _client = RESTClient.getRESTClient();
        _parser = new XmlParser();

        _logger = Logger.getLogger(InflightLocationProviderImpl.class);

        _flightNumPattern = Pattern.compile(Tunables.getFlightNumPattern());

        _trackingPeriod = -1;
    }

    /**
     * Returns the last location found by this LocationProvider
     *
     * @return the last location found by this LocationProvider
     */
    @Override
    public HybridLocation getLastLocation()
    {
        return _lastLocation;
    }

    /**
     *
     * @return true if this provider is currently tracking, false otherwise
     */
    @Override
    public boolean isTracking()
    {
        // Zero counts as tracking; only negative values, which are set to -1 on stop, abort or
        // failure, mean idle.
        return (_trackingPeriod > -1);
    }

    /**
     *
     * @return true if this provider is power saving, that is, if the period
     * between location scans has been increased
     */
    @Override
    public boolean powerSaving()
    {
        return false;
    }

    /**
     * Starts this provider. A provider already tracking with the same period
     * will not respond to this call; otherwise tracking is restarted.
     *
     * @param period  the period, in milliseconds, between location scans
     *
     * @throws IllegalArgumentException if the period is invalid. Throwing this
     * exception will not affect existing tracking, if any.
     */
    @Override
    public void startTracking(long period)
    {
        // Zero is accepted and makes the worker poll with Thread.sleep(0) between cycles.
        if (period < 0)
            throw new IllegalArgumentException("invalid period: " + period);

        // Compares against the live value; after a worker has ended by error, -1 is stored, so a
        // call with any valid period restarts tracking.
        if (period == _trackingPeriod)
        {
            _logger.debug("tracking period was not changed");

            return;
        }

        // The previous worker is aborted and joined before the new one is built, so its loop has
        // finished before another starts using _lastSsid and _flightNumber.
        stopTracking();

        _logger.debug("starting tracking with period " + period);

        // The runnable's constructor stores the new period in _trackingPeriod, so isTracking()
        // becomes true before the thread starts.
        _worker = new AbortableThread(new InflightLocationRunnable(period));
        _worker.start();
    }

    /**
     * Stops this provider. Note that a stopped provider will not respond to this
     * call.
     */
    @Override
    public void stopTracking()
    {
        // Nothing is stopped when _trackingPeriod is negative, which also covers a worker that
        // ended after an error.
        if (!isTracking()) return;

        _logger.debug("stopping");

        _worker.abort();

        try
        {
            // Waits for run() to return; an interrupt cuts the wait short and is only logged.
            _worker.join();
        }
        catch (InterruptedException e)
        {
            _logger.warn("interrupted while waiting for worker thread");
        }

        _logger.debug("inflight location stopped");
    }

    /**
     * Returns a copy of this LocationProvider.
     *
     * @param environment  the context of this copy
     * @param type  the provider type
     *
     * returns a copy of this LocationProvider
     *
     * @throws LocationProviderNotAvailableException  if this provider could not
     *                                                be instantiated in this
     *                                                environment
     */
    @Override
    protected LocationProvider clone(Environment environment, String type)
    throws LocationProviderNotAvailableException
    {
        // Builds a fresh provider that is not tracking; the type argument is not used.
        return new InflightLocationProviderImpl(environment);
    }


    private class InflightLocationRunnable implements AbortableRunnable
    {
        private InflightLocationRunnable(long period)
        {
            _trackingPeriod = period;
        }

        @Override
        public void run()
        {
            try
            {
                // Both this condition and the check after the lookup read the volatile period, so
                // an abort between them ends the loop before it sleeps.
                while (isTracking())
                {
                    WifiInfo connInfo = _wifi.getConnectionInfo();
                    String ssid = connInfo.getSSID();
                    _logger.debug("connected ssid = " + ssid);

                    // Only SSIDs containing the configured token trigger lookups; on any other
                    // network the cycle just sleeps and the last location is kept.
                    if (ssid != null && ssid.contains(Tunables.getGoGoSsidToken()))
                    {
                        // The flight number is fetched again only when the SSID changes; if the
                        // fetch returns null, the else branch below retries it on every later
                        // cycle.
                        if (!ssid.equals(_lastSsid))
                        {
                            if (_logger.isDebugEnabled())
                                _logger.debug("ssid has changed from " + _lastSsid + " to " + ssid +
                                        ", refreshing flight number");

                            _lastSsid = ssid;
                            _flightNumber = getFlightNumber();
                        }

                        if (_flightNumber != null)
                        {
                            _logger.debug("get location for flight number = " + _flightNumber);
                            // A failed lookup returns null, so _lastLocation is cleared rather
                            // than kept stale.
                            _lastLocation = getInflightLocation(_flightNumber);
                        }
                        else
                        {
                            _logger.debug("retry fetching flight number");
                            _flightNumber = getFlightNumber();
                        }
                    }
    
                    // The period is read once into a local, so the sleep uses the same value that
                    // passed the check.
                    long period = _trackingPeriod;
                    if (period < 0)
                    {
                        _logger.debug("aborted");
                        return;
                    }
                    _logger.debug("going to sleep for " + period);
                    
                    // An interrupt during the sleep ends run() through the InterruptedException
                    // branch.
                    Thread.sleep(period);
                }
            }
            catch (InterruptedException e)
            {
                _logger.debug("InflightLocationRunnable has been interrupted");
            }
            catch (Throwable t)
            {
                _logger.error("InflightLocationRunnable failed with exception", t);
                // Any other failure stops tracking, so isTracking() reports false afterwards and a
                // later startTracking call starts a new worker.
                _trackingPeriod = -1;
            }
        }

        @Override
        public void abort()
        {
            _trackingPeriod = -1;
            // The REST client is the one both fetch methods use, so this abort reaches whichever
            // request the worker issued.
            _client.abort();
        }
    }

    /**
     * Loops until a page yields either a redirect or a final answer. A redirect starting with http
     * replaces the URL; any other redirect is appended to the current URL, e.g. base plus /next.
     * Returns null when the token is missing, the number fails validation, or any exception
     * occurs, each of which is logged.
     */
    private String getFlightNumber()
    {
        String flightNumber = null;
        Response response = null;

        String url = Tunables.getFlightNumberUrl();
        try {
            while (true) {

                _logger.debug("going to issue flight number request to url: " + url);
                try {
                    response = _client.get(url, "");
                    _logger.debug("going to parse response from url: " + url);
                    Pair<Boolean, String> parseResult =
                            parseFlightNumberResponse(response);
                    if (parseResult.first) {
                        // search for flight number from a redirected url
                        if (parseResult.second.startsWith("http")) {
                            url = parseResult.second;
                        } else {
                            url += parseResult.second;
                        }
                    } else {
                        // A null result (end of page without a token) or a number that fails the
                        // configured pattern is discarded, leaving the result null.
                        if (isValidFlightNum(parseResult.second)) {
                            flightNumber = parseResult.second;
                        } else {
                            _logger.debug("ignoring invalid flight number:" + parseResult.second);
                        }
                        break;
                    }

                } finally {
                    try {
                        if (response != null) {
                            response.close();
                        }
                    } catch (Throwable t) {
                        _logger.warn("exception while closing response", t);
                    }
                }

            }

            return flightNumber;
        } catch (Throwable t) {
            _logger.error("error getting flight number", t);
        }
        return flightNumber;
    }

    /**
     * Scans line by line, ignoring case, and stops at the first line that either starts with the
     * flight-number meta tag or contains a meta refresh. It returns (false, number), (true, url),
     * or (false, null) at end of input. For example, `<meta http-equiv="refresh" content="0;
     * url=/next">` yields (true, "/next").
     */
    private Pair<Boolean, String> parseFlightNumberResponse(Response response) throws Exception {
        // the response is an html text data, first check if it is a redirect
        // html meta tag:
        // <meta content="0; url=..." http-equiv="refresh">
        boolean redirect = false;
        String result = null;
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(response.getContent()));
        String line = null;
        // The token is lowercased to match the lowercased line; only its length is used to cut the
        // original line, so the number keeps its original case.
        String flightNumberToken = "<meta name='DCSext.flight_no' content='".toLowerCase();
        outer: while (true) {
            line = reader.readLine();
            if (line == null) {
                _logger.error("reached the end of response searching for flight number");
                break outer;
            }
            String parseLine = line.toLowerCase();
            if (parseLine.startsWith(flightNumberToken)) {
                _logger.debug("found flight number token: " + line);
                line = line.substring(flightNumberToken.length());
                // The value runs to the next single quote; e.g. AB123'> yields AB123. A line
                // without a closing quote throws, and getFlightNumber catches and logs that.
                result = line.substring(0, line.indexOf("'"));
                break outer;
            }

            if (parseLine.contains("meta http-equiv=\"refresh\"")) {
                _logger.debug("found meta refresh redirect token: " + line);
                redirect = true;
                String urlToken = "url=";
                // Offsets found in the lowercased line are applied to the original line, which
                // works while lowercasing keeps the length, as it does for ASCII text. The URL
                // runs to the next double quote.
                line = line.substring(parseLine.indexOf("url=") + "url=".length());
                result = line.substring(0, line.indexOf('\"'));
                break outer;
            }
        }
        return Pair.create(redirect, result);
    }

    /**
     * Null is rejected; otherwise the whole string must match the configured pattern.
     */
    private boolean isValidFlightNum(String flightNum) {
        if (flightNum != null) {
            return _flightNumPattern.matcher(flightNum).matches();
        }
        return false;
    }

    /**
     * Returns null when the request or parsing fails or the reply has no FIDynamic element; every
     * failure is logged and the response is closed in the finally block.
     */
    private HybridLocation getInflightLocation(String ident)
    {
        HybridLocation result = null;
        Response response = null;

        try {
            response = sendFlightStatusRequest(ident);

            Document doc = _parser.parse(response.getContent());

            Element root = doc.getDocumentElement();
            Element fiDynamic = (Element) XmlParser.getSingleElement(root, "FIDynamic");

            if (fiDynamic == null) {
                _logger.error("no location in FlightWise response");
                return result;
            }

            // Worked conversions below: 35000 ft × 0.3048 = 10668 m altitude, 450 knots × 1.852 =
            // 833.4 km/h speed, and a TimeStamp of 1000 seconds becomes 1000000 ms.
            double lat  = XmlParser.getDouble(root, "Lat");
            double lon = XmlParser.getDouble(root, "Lon");
            // convert feet to meters
            double alt = XmlParser.getDouble(root, "Alt") * .3048;
            // convert knots to kph
            double speed = XmlParser.getDouble(root, "GS") * 1.852;
            double bearing = XmlParser.getDouble(root, "Course");
            // convert seconds to milliseconds
            long time = XmlParser.getLong(root, "TimeStamp") * 1000;

            result = new HybridLocation();
            result.setLatitude(lat);
            result.setLongitude(lon);
            result.setAltitude(alt);
            result.setSpeed(speed);
            result.setBearing(bearing);
            result.setTime(time);
            result.setAge(Timer.getInstance());

        } catch (Throwable t) {
            _logger.error("error getting inflight location", t);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Throwable t) {
                _logger.warn("exception while closing response", t);
            }
        }

        return result;
    }

    private Response sendFlightStatusRequest(String ident) throws IOException
    {
        // Posts the envelope to the configured location URL, using the configured SOAPAction.
        return _client.soap(Tunables.getFlightLocationUrl(),
                            Tunables.getFlightLocationSoapAction(),
                            getFlightStatusRequest(ident));
    }

    /**
     * The flight number is inserted verbatim; it reaches here only after matching the configured
     * pattern. The capacity of 280 is only a starting size for the builder.
     */
    private static String getFlightStatusRequest(String flightNum) {
        StringBuilder res = new StringBuilder(280);
        res.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        res.append("<soap:Envelope" +
                " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                " xmlns:ns4=\"http://planexml.flightwise.com/ws\">");
        res.append("<soap:Body>");

        res.append("<ns4:FlightStatus>");
        res.append("<ns4:ident>" + flightNum + "</ns4:ident>");
        res.append("</ns4:FlightStatus>");

        res.append("</soap:Body>");
        res.append("</soap:Envelope>");
        return res.toString();
    }

}
