package com.fenbetia.spi.remote;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.wps.WPS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends HTTP get & HTTP post/xml requests, and gets XML responses.
 */
public abstract class RESTClient {
  protected static final Logger _logger = Logger.getLogger(RESTClient.class);

  /**
   * Overrides the RESTClient implementation returned by getRESTClient().
   * 
   * @param prototype
   *        if not null, prototype is returned by getRESTClient().
   */
  public static void setPrototype(RESTClient prototype) {
    _prototype = prototype;
  }

  /**
   * Gets a RESTClient instance to make network requests.
   * 
   * @return a RESTClient instance to make network requests.
   */
  public static synchronized RESTClient getRESTClient() {
    if (_prototype == null) {
      return new ApacheRESTClient();
    } else {
      return _prototype.clone();
    }
  }

  protected void logElapsed(long outgoing, long incoming, long elapsed) {
    // Negative lengths (-1 means unknown) count as 0. For example, 500 B out and 1500 B in over
    // 500 ms gives 2000 B and 4000 Bps.
    long totalBytes = (outgoing > 0) ? outgoing : 0;
    if (incoming > 0) {
      totalBytes += incoming;
    }
    int bytesPerSecond = Math.round((totalBytes * 1000.0f) / elapsed);

    _logger.debug("request took " + elapsed + "ms " + outgoing + "+" + incoming + "=" +
                  totalBytes + "B (" + bytesPerSecond + "Bps)");
  }

  /**
   * Posts the given request XML to the current server URL and returns the response XML.
   * 
   * @param command
   *        path appended to the server URL
   * @param xmlRequest
   *        XML to send to server
   * @return response from server
   * @throws IOException
   *         if there was a network error
   */
  public final Response post(String command, String xmlRequest) throws IOException {
    return post(getServerUrl(), command, xmlRequest);
  }

  /**
   * Posts the given request XML and returns the response XML.
   * 
   * @param serverUrl
   *        base URL
   * @param command
   *        path appended to the base URL
   * @param xmlRequest
   *        XML to send to server
   * @return response from server
   * @throws IOException
   *         if there was a network error
   */
  public final Response post(String serverUrl, String command, String xmlRequest)
      throws IOException {
    String url = serverUrl + command;
    if (_logger.isDebugEnabled()) {
      _logger.debug("User-Agent: " + _userAgent);
      _logger.debug("post(" + url + ",[" + xmlRequest.length() + "]" + xmlRequest + ")");
    }

    // logResponse may swap the response's content stream for a buffered copy, so callers must read
    // the content only after this returns.
    Response response = doPost(url, xmlRequest);
    logResponse(response);
    return response;
  }

  /**
   * Posts the given SOAP request XML and returns the response XML.
   * 
   * @param url
   *        URL
   * @param action
   *        name of SOAP Action
   * @param soapRequest
   *        SOAP XML to send to server
   * @return response from server
   * @throws IOException
   *         if there was a network error
   */
  public final Response soap(String url, String action, String soapRequest) throws IOException {
    // for logging only
    if (_logger.isDebugEnabled()) {
      _logger.debug("User-Agent: " + _userAgent);
      _logger.debug("SOAPAction:" + action);
      _logger.debug("post(" + url + ",[" + soapRequest.length() + "]" + soapRequest + ")");
    }

    Response response = doSoap(url, action, soapRequest);
    logResponse(response);
    return response;
  }

  /**
   * Performs an HTTP get against the current server URL and returns the resulting page.
   * 
   * @param command
   *        path appended to the server URL
   * @return the resource specified by the URL
   * @throws IOException
   *         if there was a network error
   */
  public final Response get(String command) throws IOException {
    return get(getServerUrl(), command);
  }

  /**
   * Performs an HTTP get and returns the resulting page.
   * 
   * @param serverUrl
   *        base URL
   * @param command
   *        path appended to the base URL
   * @return the resource specified by the URL
   * @throws IOException
   *         if there was a network error
   */
  public final Response get(String serverUrl, String command) throws IOException {
    String url = serverUrl + command;
    if (_logger.isDebugEnabled()) {
      _logger.debug("User-Agent:" + _userAgent);
      _logger.debug("get(" + url + ")");
    }

    Response response = doGet(url);
    logResponse(response);
    return response;
  }

  public void abort() {
    throw new UnsupportedOperationException("abort() not supported");
  }

  protected abstract Response doPost(String url, String xmlRequest) throws IOException;
  protected abstract Response doSoap(String url, String action, String xmlRequest) throws IOException;
  protected abstract Response doGet(String url) throws IOException;

  @Override
  protected abstract RESTClient clone();

  public static synchronized void setServerUrl(String serverUrl) {
    if (serverUrl == null) {
      _serverUrl = null;
    } else if (! serverUrl.equals(_serverUrl)) {
      _serverUrl = serverUrl;
      final String url = serverUrl;

      // The lookup runs on a low-priority background thread so the caller is not blocked by DNS.
      Thread t = new Thread(new Runnable() {
        public void run() {
          try {
            // Resolve the host early so that DNS errors get logged.
            String host = (new URL(url)).getHost();
            InetAddress ia = InetAddress.getByName(host);
            if (_logger.isDebugEnabled()) _logger.debug("DNS(" + host + ") = " +
                                                        ia.getHostAddress());
          } catch (MalformedURLException ex) {
            _logger.error(url, ex);
            // A URL that cannot be parsed is cleared if it is still current, which turns network
            // mode off. This waits for the class lock held by any running setServerUrl.
            synchronized (RESTClient.class) {
              if (url.equals(_serverUrl)) setServerUrl(null);
            }
          } catch (UnknownHostException ex) {
            _logger.warn(url, ex);
          }
        }
      });
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
    } else {
      _logger.debug("Attempt to set the serverUrl equal to current. Skipping");
    }
  }

  public static synchronized String getServerUrl() {
    return _serverUrl;
  }

  public static void setAuth(String host, int port, String user, String passwd) {
    ApacheRESTClient.setAuth(host, port, user, passwd);
  }

  /**
   * Sets the proxy to use for subsequent requests.
   * 
   * @param host
   *        proxy hostname, or null if no proxy
   * @param port
   *        proxy port
   * @param user
   *        proxy user, or null
   * @param passwd
   *        proxy password, or null
   */
  public static synchronized void setProxy(String host, int port, String user, String passwd) {
    ApacheRESTClient.setProxy(host, port);
    // Credentials are registered for the proxy's host and port only when both a host and a user
    // are given. A null host removes the proxy.
    if (host != null && user != null) {
      ApacheRESTClient.setAuth(host, port, user, passwd);
    }
  }

  public static void setUserAgent(String userAgent) {
    if (_logger.isDebugEnabled()) _logger.debug("changing User-Agent to " + userAgent);
    ApacheRESTClient.setUserAgent(userAgent);
    _userAgent = userAgent;
  }

  public static synchronized boolean isSecure() {
    // Only the scheme prefix is checked, so any URL starting with "https" counts as secure.
    return (_serverUrl != null && _serverUrl.startsWith("https"));
  }

  public static synchronized boolean isNetworkModeEnabled() {
    // An empty URL disables network mode in the same way as null.
    return (_serverUrl != null && _serverUrl.length() != 0);
  }

  private void logResponse(Response response) throws IOException {
    // Content is only inspected when debug logging is on. Otherwise the stream is left untouched.
    if (! _logger.isDebugEnabled()) return;

    _logger.debug("response code: " + response.getStatusCode());
    InputStream content = response.getContent();
    if (content == null) return;

    String contentType = response.getContentType();
    _logger.debug("response content type: " + contentType);
    if (contentType == null || ! contentType.startsWith("text/")) return;

    byte[] buffer = new byte[1024];

    // buffer the whole content so it can be re-read after logging
    if (! content.markSupported()) {
      int length = 0;
      int bytesRead = 0;

      while (0 < (length = content.read(buffer, bytesRead, buffer.length - bytesRead))) {
        bytesRead += length;
        if (buffer.length == bytesRead) {
          byte[] newBuffer = new byte[buffer.length * 2];
          System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
          buffer = newBuffer;
        }
      }

      content = response._content = new ByteArrayInputStream(buffer, 0, bytesRead);
    }

    // At most the first 1024 bytes are logged. reset() in finally rewinds the stream even if the
    // read fails.
    content.mark(1024);
    try {
      int length = content.read(buffer, 0, 1024);
      if (length > 0) {
        _logger.debug("response content: " + new String(buffer, 0, length));
      }
    } finally {
      content.reset();
    }
  }

  private static String       _serverUrl     = null;
  private static volatile String       _userAgent     = null;
  protected static final int TIMEOUT = 30000;
  private static RESTClient _prototype     = null;

  static {
    setServerUrl("https://api.locationservice.example/wps2");
    setUserAgent("WPS API (" + WPS.getVersion() + ")");
  }

  /**
   * A helper class enumerating the possible return codes from RESTClient.get & post
   */
  public static final class StatusCode {
    public static final int OK           = 200;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN    = 403;
  }
}
