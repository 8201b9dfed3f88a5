/*
 * Sends GET, XML POST and SOAP POST requests through one HttpClient shared by every instance,
 * built once in the static initializer with connect and read timeouts of RESTClient.TIMEOUT ms.
 * Each request sits in the instance's own list while it executes, so abort can cancel it from
 * another thread. Proxy, credentials and user agent are set through static methods that change the
 * shared client and so affect all instances. The returned ApacheResponse keeps the body stream
 * open until the caller closes it.
 */
package com.fenbetia.spi.remote;

import com.fenbetia.spi.Timer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An implementation of RESTClient using Apache's HttpCore library
 */
final class ApacheRESTClient extends RESTClient {
  /**
   * The thread-safe connection manager lets requests from different instances use this client at
   * the same time.
   */
  private static final DefaultHttpClient _client;

  static {
    HttpParams httpParams = new BasicHttpParams();
    // Connect and read timeouts of RESTClient.TIMEOUT ms.
    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
    ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

    _client = new DefaultHttpClient(manager, httpParams);
  }

  private static final class ApacheResponse extends Response {
    HttpEntity _entity;

    /**
     * Status fields are always filled; stream, length and type keep the Response defaults (null,
     * -1, null) when the reply has no entity, and the type stays null when there is no
     * Content-Type header.
     */
    ApacheResponse(HttpResponse r) throws IOException {
      _statusCode = r.getStatusLine().getStatusCode();
      _statusText = r.getStatusLine().getReasonPhrase();

      _entity = r.getEntity();
      if (_entity != null) {
        _content = _entity.getContent();
        _contentLength = _entity.getContentLength(); // in bytes

        if (_entity.getContentType() != null) {
          _contentType = _entity.getContentType().getValue(); // e.g., text/html
        }
      }
    }

    @Override
    public void close() throws IOException {
      // A reply with no body, such as a 204, has no entity and no stream to close.
      if (_entity == null) return;
      super.close();
      // The stream is closed first, then consumeContent lets the entity release its connection.
      _entity.consumeContent();
    }
  }

  @Override
  public Response doGet(String url) throws IOException {
    // Thread.interrupted clears the flag, so an interrupt that arrived before the call is consumed
    // here and reported as InterruptedIOException without any network traffic.
    if (Thread.interrupted()) throw new InterruptedIOException("had pending interrupt");

    HttpGet request = new HttpGet(url);
    return doAbortableRequest(request, null);
  }

  @Override
  public Response doPost(String url, String xmlRequest) throws IOException {
    if (Thread.interrupted()) throw new InterruptedIOException("had pending interrupt");

    HttpPost post = new HttpPost(url);
    HttpEntity entity = new StringEntity(xmlRequest, "UTF-8");
    post.setEntity(entity);
    post.setHeader("Content-Type", "text/xml");

    return doAbortableRequest(post, entity);
  }

  @Override
  public Response doSoap(String url, String action, String xmlRequest) throws IOException {
    if (Thread.interrupted()) throw new InterruptedIOException("had pending interrupt");

    HttpPost post = new HttpPost(url);
    HttpEntity entity = new StringEntity(xmlRequest, "UTF-8");
    post.setEntity(entity);
    post.setHeader("Content-Type", "text/xml");
    post.setHeader("SOAPAction", action);

    return doAbortableRequest(post, entity);
  }

  private Response doAbortableRequest(HttpUriRequest request, HttpEntity postEntity)
      throws IOException {
    // Registered before execute so an abort issued while the call blocks reaches it; the finally
    // removes it on success and on failure alike, even though the caller reads the body
    // afterwards.
    abortableRequest(request);
    try {
      Timer timer = Timer.getInstance();
      HttpResponse response = _client.execute(request);

      if (_logger.isDebugEnabled()) {
        // Elapsed time covers only execute, not the later reading of the body.
        logElapsed(postEntity, response.getEntity(), timer.getElapsed());
      }

      return new ApacheResponse(response);
    } finally {
      doneRequest(request);
    }
  }

  private void logElapsed(HttpEntity postEntity, HttpEntity getEntity, long elapsed) {
    // A missing entity counts as 0 bytes; an unknown length of -1 is dropped by
    // RESTClient.logElapsed, so a 120-byte post with a body of unknown length logs 120B in total.
    logElapsed(postEntity == null ? 0 : postEntity.getContentLength(),
               getEntity == null ? 0 : getEntity.getContentLength(),
               elapsed);
  }

  public static void setAuth(String host, int port, String user, String passwd) {
    _client.getCredentialsProvider()
           .setCredentials(new AuthScope(host, port),
                           new UsernamePasswordCredentials(user, passwd));
  }

  public static void setProxy(String host, int port) {
    // A null host clears the proxy and the port is ignored.
    _client.getParams()
           .setParameter(ConnRoutePNames.DEFAULT_PROXY, (host != null) ? new HttpHost(host, port)
                                                                      : null);
  }

  public static void setUserAgent(String userAgent) {
    HttpProtocolParams.setUserAgent(_client.getParams(), userAgent);
  }

  @Override
  public synchronized void abort() {
    if (_currentRequests.isEmpty()) return; // avoid creating a thread in the common case.

    // abort holds this object's lock until the thread finishes, so abortableRequest and
    // doneRequest on other threads wait and the list cannot change during iteration.
    Thread abortThread = new Thread() {
      public void run() {
        for (HttpUriRequest request : _currentRequests) {
          request.abort();
        }
      }
    };
    abortThread.start();
    try {
      abortThread.join();
    } catch (InterruptedException e) {
      // If this thread is interrupted while waiting, abort returns without waiting for the
      // remaining aborts.
      _logger.error("abort thread interrupted: " + e.getMessage());
    }
  }

  @Override
  protected RESTClient clone() {
    // A clone shares the static client but starts with an empty request list, so its abort cancels
    // only its own requests.
    return new ApacheRESTClient();
  }

  private synchronized void abortableRequest(HttpUriRequest request) {
    _currentRequests.add(request);
  }

  private synchronized void doneRequest(HttpUriRequest request) {
    _currentRequests.remove(request);
  }

  private final List<HttpUriRequest> _currentRequests = new ArrayList<HttpUriRequest>();
}
