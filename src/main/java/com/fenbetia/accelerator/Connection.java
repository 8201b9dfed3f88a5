package com.fenbetia.accelerator;

import com.fenbetia.spi.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * The Connection class establishes a connection and gets a response from a server.
 */
class Connection {
    /**
     * The response body is read in 16 KB chunks.
     */
    private static final int READ_BUF_SIZE = 16 * 1024;
    private final Logger _logger = Logger.getLogger(Connection.class);
    private final RESTClient.Listener _listener;
    private final HttpPost _post;
    /**
     * Volatile, because the worker thread writes it and other threads read it through isActive().
     */
    private volatile boolean _isActive;

    /**
     * Creates a connection, establishes the connection with the server, and gets a response.
     */
    Connection(final HttpClient client, final HttpPost post, final RESTClient.Listener listener) {
        assert listener != null;

        _listener = listener;
        _post = post;

        _isActive = true;
        // Each Connection sends its request on its own new thread as soon as it is constructed.
        // The listener is called on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(client);
            }
        }).start();
    }

    /**
     * Aborts the execution of the connection and completely cancel the HTTP connection.
     */
    void cancel() {
        // A pending execute or read then fails with an IOException. execute() catches it, so the
        // listener is still called, with null data and code -1.
        _post.abort();
    }

    /**
     * @return <em>true</em> if the connection is active; <em>false</em> if the connection is not active.
     */
    boolean isActive() {
        return _isActive;
    }

    /**
     * Executes the request and reports the response data and code to the listener.
     * 
     * @param client
     *            The HTTP client used to execute the request.
     */
    private void execute(final HttpClient client) {
        // These are the values the listener receives when the request fails.
        byte[] data = null;
        int responseCode = -1;
        try {
            // Request gzip but handle either type
            _post.addHeader("Accept-Encoding", "gzip, deflate");

            if (_logger.isDebugEnabled()) {
                _logger.debug("post(" + _post.getURI() + ")");
            }
            final HttpResponse response = client.execute(_post);

            data = getResponseData(response);
            // The code is read only after the body is read, so a failure while decoding the body
            // leaves the code at -1 even if the server answered.
            responseCode = response.getStatusLine().getStatusCode();

            if (_logger.isDebugEnabled()) {
                _logger.debug("response code: " + responseCode);
            }

        } catch (final ClientProtocolException e) {
            _logger.error("error executing request", e);
        } catch (final IOException e) {
            _logger.error("error executing request", e);
        }

        // Cleared before the callback, so the listener already sees isActive() as false.
        _isActive = false;
        _listener.onRequestComplete(data, responseCode);
    }

    /**
     * Returns the content encoding identifier from the HTTP response header.
     * 
     * @param response
     *            The HTTP response.
     * @return An empty string or the content encoding identifier.
     */
    private static String getContentEncoding(final HttpResponse response) {
        final Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");
        if (contentEncodingHeader == null) {
            // An absent header means the body is not encoded.
            return "";
        }
        return contentEncodingHeader.getValue();
    }

    /**
     * Returns an InputStream from the HTTP response object that will inflate the stream if needed
     * according to the encoding.
     * 
     * @param response
     *            The HTTP response.
     * @return the input stream.
     * @throw IOException
     */
    private static InputStream getDecodingStream(final HttpResponse response) throws IOException {
        final InputStream content = response.getEntity().getContent();
        final String contentEncoding = getContentEncoding(response);

        // A stream that can't be wrapped (a gzip header that fails to read, an unknown encoding)
        // is closed before the error goes on.
        try {
            if (contentEncoding.equals("")) {
                return content;
            } else if (contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(content);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                // Inflater(true) reads raw deflate data, without the zlib header and checksum.
                return new InflaterInputStream(content, new Inflater(true));
            } else {
                // Any other encoding fails the request through the IOException handler in execute().
                throw new IOException("Unknown Content-Encoding: " + contentEncoding);
            }
        } catch (IOException e) {
            content.close();
            throw e;
        }
    }

    private static final byte[] getResponseData(final HttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            // A response without a body, such as a no-content status, yields no data.
            return new byte[0];
        }
        final InputStream inputStream = getDecodingStream(response);
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[READ_BUF_SIZE];

        try {
            // read returns -1 only at the end of the stream; every chunk before that is appended.
            for (int bytesRead; (bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1;) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
