package com.fenbetia;

import com.fenbetia.wps.WPS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <tt>LocationService</tt> performs network operations.  The
 * {@link HttpLocationService} implementation of this class talks to the
 * server using HTTP.
 */

public abstract class LocationService
{
    protected static final Logger LOG = Logger.getLogger(LocationService.class);

    // the LocationService whose methods will be invoked as needed
    private static LocationService instance = null;

    // the WPS password
    private static String password = null;

    // the host name
    private static volatile String hostName = null;

    // when non-zero, loops stop early
    public static int breakFlag;

    // encoded messages, decoded at class initialization
    private static final String strings[] =
        new String[] {
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")),
                      decodeString(xorChars("")) };

    static {
        setApiKey(decodeString(xorChars("")));
        setHostName(decodeString(xorChars("")) + WPS.getVersion() + "");
    }

    // private methods

    private void logResponse(final ServiceResponse response)
        throws IOException
    {
        if (!LOG.isEnabled()) {
            return;
        }

        LOG.log(strings[9] + response.getStatusCode());

        InputStream stream = response.getStream();

        if (stream != null) {
            final String contentType = response.getContentType();

            LOG.log(strings[11] + contentType);

            if (contentType != null && contentType.startsWith(strings[8])) {
                /* log the start of the body, keeping the stream readable */

                final int bufSize = 1024;

                byte[] bytes = new byte[bufSize];

                if (!stream.markSupported()) {
                    int n = 0;

                    int length = 0;

                    while ((n = stream.read(bytes, length, bytes.length - length)) > 0) {
                        length += n;

                        if (bytes.length == length) {
                            byte[] temp = new byte[bytes.length * 2];

                            System.arraycopy(bytes, 0, temp, 0, bytes.length);

                            bytes = temp;
                        }
                    }

                    stream = response.stream = new ByteArrayInputStream(bytes, 0, length);
                }

                stream.mark(bufSize);

                try {
                    final int bytesRead = stream.read(bytes, 0, bufSize);

                    LOG.log(strings[10] + new String(bytes, 0, Math.max(bytesRead, 0)));
                } finally {
                    stream.reset();
                }
            }
        }
    }

    protected void logProgress(final long requestCount,
                               final long responseCount,
                               final long total)
    {
        final int guard = breakFlag;

        long totalProgress = 0;

        if (requestCount > 0) {
            totalProgress += requestCount;
        }

        if (responseCount > 0) {
            totalProgress += responseCount;
        }

        final int percent = Math.round(1000.0f * totalProgress / total);

        LOG.log(strings[15] + total + strings[17] + requestCount + "" + responseCount + "" + totalProgress + strings[14] +
        percent + strings[16]);

        if (guard != 0) {
            EventSourceBase.flag = !EventSourceBase.flag;
        }
    }

    // methods

    /**
     * Sends a request with the given body to the current api key
     * followed by <code>getPath</code>.  Blocks until a response is
     * ready.
     *
     * @param getPath the query path appended to the api key.
     *
     * @param body the body of the request.
     *
     * @return a <tt>ServiceResponse</tt> object that represents the
     *         result of the operation.
     *
     * @exception IOException if an I/O error occurred during the
     *            operation.
     */
    public final ServiceResponse connect(String getPath,
                                         String body)
        throws IOException
    {
        return connectPathWithBody(getApiKey(), getPath, body);
    }

    /**
     * Sends a request with the given body to <code>prefix</code>
     * followed by <code>getPath</code>.  Blocks until a response is
     * ready.
     *
     * @param prefix the start of the URL.
     *
     * @param getPath the query path appended to the prefix.
     *
     * @param body the body of the request.
     *
     * @return a ServiceResponse object that represents the result of
     * the operation.
     *
     * @exception IOException if an I/O error occurred during the
     * operation.
     */
    public final ServiceResponse connectPathWithBody(final String prefix,
                                                     final String getPath,
                                                     final String body)
        throws IOException
    {
        final String url = prefix + getPath;

        if (LOG.isEnabled()) {
            LOG.log(strings[4] + hostName);
            LOG.log(strings[3] + url + strings[2] + body.length() + "" + body + "");
        }

        final ServiceResponse response = newRequest(url, body);

        logResponse(response);

        return response;
    }

    /**
     * Sends a request to a server at fullUrl.
     *
     * @param fullUrl the fully qualified URL to send the request to.
     *
     * @param apiKey the header key.
     *
     * @param body the body of the request.
     *
     * @return a ServiceResponse object that represents the result of
     * the operation.
     *
     * @exception IOException if an I/O error occurred during the
     * operation.
     */
    public final ServiceResponse connectWithBody(final String fullUrl,
                                                 final String apiKey,
                                                 final String body)
        throws IOException
    {
        if (LOG.isEnabled()) {
            LOG.log(strings[4] + hostName);
            LOG.log(strings[1] + apiKey);
            LOG.log(strings[3] + fullUrl + strings[2] + body.length() + "" + body + "");
        }

        final ServiceResponse response = newRequestWithBody(fullUrl, apiKey, body);

        logResponse(response);

        return response;
    }

    /**
     * Sends a request to the current api key followed by
     * <code>getPath</code>.  Blocks until the response arrives.
     *
     * @param getPath the query path appended to the api key.
     *
     * @return a <tt>ServiceResponse</tt> object that represents the
     *         result of the operation.
     *
     * @exception IOException if an I/O error occurred during the
     *            operation.
     */
    public final ServiceResponse connectDefault(String getPath)
        throws IOException
    {
        return connectPath(getApiKey(), getPath);
    }

    /**
     * Sends a request to <code>apiKey</code> followed by
     * <code>path</code>.
     *
     * @return a ServiceResponse object that represents the result of
     *         the operation.
     *
     * @exception IOException if an I/O error occurred during the
     *            operation.
     */
    public final ServiceResponse connectPath(final String apiKey,
                                             final String path)
        throws IOException
    {
        final String url = apiKey + path;

        if (LOG.isEnabled()) {
            LOG.log(strings[12] + hostName);
            LOG.log(strings[13] + url + "");
        }

        final ServiceResponse response = newRequestForUrl(url);

        logResponse(response);

        return response;
    }

    /**
     * This implementation always throws
     * <tt>UnsupportedOperationException</tt>.
     *
     * @exception UnsupportedOperationException always.
     */
    public void cancel()
    {
        throw new UnsupportedOperationException(strings[7]);
    }

    /**
     * Performs a request to url with the given body.
     */
    protected abstract ServiceResponse newRequest(String url,
                                                  String body)
        throws IOException;

    /**
     * Performs a request to fullPath with the given header key and body.
     */
    protected abstract ServiceResponse newRequestWithBody(String fullPath,
                                                          String apiKey,
                                                          String body)
        throws IOException;

    /**
     * Performs a request to url.
     */
    protected abstract ServiceResponse newRequestForUrl(String url)
        throws IOException;

    /**
     * <p>Returns a copy of this <tt>LocationService</tt>.</p>
     */
    @Override
    protected abstract LocationService clone();

    // static methods

    public static void setInstance(LocationService instance)
    {
        throw new UnsupportedOperationException(strings[0]);
    }

    /**
     * <p>Returns a new <tt>HttpLocationService</tt> when no instance has
     * been set, otherwise a copy of the set instance.</p>
     */
    public synchronized static LocationService getInstance()
    {
        if (instance == null) {
            return new HttpLocationService();
        } else {
            return instance.clone();
        }
    }

    public static synchronized void setApiKey(final String apiKey)
    {
        if (apiKey == null) {
            password = null;
        } else if (!apiKey.equals(password)) {
            password = apiKey;

            Thread thread = new Thread(new ApiKeyTask(apiKey));

            thread.setPriority(Thread.MIN_PRIORITY);

            thread.start();
        } else {
            // already set; don't reset
            LOG.log(strings[18]);
        }
    }

    public static synchronized String getApiKey()
    {
        return password;
    }

    public static void recordEvent(final String type,
                                   final int responseCode,
                                   final String apiKey,
                                   final String fullUrl)
    {
        HttpLocationService.recordEvent(type, responseCode, apiKey, fullUrl);
    }

    public static synchronized void recordSession(final String type,
                                                  final int responseCode,
                                                  final String apiKey,
                                                  final String fullUrl)
    {
        HttpLocationService.endSession(type, responseCode);

        if ((type != null) && (apiKey != null)) {
            HttpLocationService.recordEvent(type, responseCode, apiKey, fullUrl);
        }
    }

    public static void setHostName(String hostName)
    {
        if (LOG.isEnabled()) {
            LOG.log(strings[6] + hostName);
        }

        HttpLocationService.updateHostName(hostName);

        LocationService.hostName = hostName;
    }

    public static synchronized boolean isTestKey()
    {
        return ((password != null) && password.startsWith(strings[5]));
    }

    public static synchronized boolean hasApiKey()
    {
        return ((password != null) && (password.length() != 0));
    }

    // single-character strings get their first character flipped
    private static char[] xorChars(String xor)
    {
        char[] temp = xor.toCharArray();

        if (temp.length == 1) {
            temp[0] ^= 0x43;
        }

        return temp;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
            case 0:
                key = 0x35;
                break;

            case 1:
                key = 0x2d;
                break;

            case 2:
                key = 0x6a;
                break;

            case 3:
                key = 0x2e;
                break;

            default:
                key = 0x43;
                break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
