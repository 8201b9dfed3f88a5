/*
 * Sends POST requests to the Accelerator server through one static `DefaultHttpClient`, configured
 * once with timeouts and the http and https schemes. Each `postData` call builds the URL and
 * request, then returns a `Connection` that runs it and reports back through a `Listener`.
 */
package com.fenbetia.accelerator;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * makes REST calls
 */
class RESTClient {
  private static final DefaultHttpClient _client;

  /**
   * In milliseconds, so 30 seconds for both connecting and waiting on socket reads.
   */
  private static final int TIMEOUT = 30000;

  static {
    // configure http client timeouts
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, TIMEOUT);

    // configure base schemes
    SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

    // initialize the client
    ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
    _client = new DefaultHttpClient(connectionManager, params);
  }

  public Connection postData(byte[] requestData, String resource, boolean useTLS, String contentType, Listener listener) {
    String url = (useTLS ? "https://" : "http://") + Tunables.getAcceleratorServerUrl();
    url += resource;

    final HttpPost httpPost = new HttpPost(url);
    HttpEntity entity = new ByteArrayEntity(requestData);
    httpPost.setEntity(entity);
    httpPost.setHeader("Content-Type", contentType);
    httpPost.setHeader("User-Agent", "Accelerator-API/1.2.0.08");

    // The caller keeps the returned `Connection`; `PersonaManager.destroy` uses it to cancel the
    // request.
    return new Connection(_client, httpPost, listener);
  }

  interface Listener {
    /**
     * Receives the raw response body and the HTTP status; `PersonaManager` treats 401 and any
     * non-200 status as errors.
     */
    public abstract void onRequestComplete(byte[] responseData, int httpResponseCode);
  }
}
