package com.fenbetia.spi.remote;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response to an HTTP get or post.
 */
public abstract class Response {
  /**
   * Subclasses fill the protected fields.
   */
  protected Response() {};

  public int getStatusCode() {
    return _statusCode;
  }

  public String getStatusText() {
    return _statusText;
  }

  public long getContentLength() {
    return _contentLength;
  }

  public String getContentType() {
    return _contentType;
  }

  public InputStream getContent() {
    return _content;
  }

  /**
   * Routine is called by the owner of the object to free up any associated resources. Clients
   * should call this method as soon as they are done reading from this stream.
   * 
   * @throws IOException
   *         if an I/O error occurs
   */
  public void close() throws IOException {
    _content.close();
  }

  /**
   * Defaults stand until a subclass sets them. -1 content length means unknown, and a null content
   * type means the server sent none.
   */
  protected int _statusCode = 0;
  protected String      _statusText = "";
  protected String      _contentType = null;
  protected long        _contentLength = -1;
  /**
   * Not final because RESTClient.logResponse may replace it with a buffered copy.
   */
  protected InputStream _content = null;
}
