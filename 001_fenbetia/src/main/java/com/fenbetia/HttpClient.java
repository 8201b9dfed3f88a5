package com.fenbetia;

import com.fenbetia.wps.WPS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for the SDK's HTTP clients. Holds the shared server URL and client version
 * and logs requests and responses.
 */
public abstract class HttpClient {
    protected static final Log log = Log.forClass(HttpClient.class);

    private static HttpClient instance = null;

    private static String serverUrl = null;
    private static volatile String clientVersion = null;

    public static int debugMode;

    private static final String[] STRINGS = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    static {
        setServerUrl(decodeString(decodeChars("")));
        setClientVersion(decodeString(decodeChars("")) + WPS.getVersion() + "");
    }

    public void unsupported() {
        throw new UnsupportedOperationException(STRINGS[0]);
    }

    private void logResponse(HttpResponse httpResponse) throws IOException {
        if (!log.isEnabled()) {
            return;
        }
        log.debug(STRINGS[15] + httpResponse.getStatusLine());

        InputStream content = httpResponse.getContent();
        if (content != null) {
            String s = httpResponse.getContentType();
            log.debug(STRINGS[17] + s);
            if (s.startsWith(STRINGS[16])) {
                byte[] content_buf = new byte[1024];
                if (!content.markSupported()) {
                    // buffer the whole stream so it can be peeked and reset
                    int total_amount = 0;
                    int read_amount;
                    while (0 < (read_amount = content.read(content_buf, total_amount,
                            content_buf.length - total_amount))) {
                        total_amount += read_amount;
                        if (content_buf.length == total_amount) {
                            byte[] tmp = new byte[content_buf.length * 2];
                            System.arraycopy(content_buf, 0, tmp, 0, content_buf.length);
                            content_buf = tmp;
                        }
                    }
                    content = httpResponse.content = new ByteArrayInputStream(content_buf, 0, total_amount);
                }
                content.mark(1024);
                try {
                    int content_read = content.read(content_buf, 0, 1024);
                    log.debug(STRINGS[18] + new String(content_buf, 0, Math.max(content_read, 0)));
                } finally {
                    content.reset();
                }
            }

        }
    }

    /**
     * Log progress of an HTTP transfer.
     * 
     * @param sent
     *            the number of bytes sent so far
     * @param received
     *            the number of bytes received so far
     * @param all
     *            the total number of bytes in the transfer
     */
    protected void logTransfer(long sent, long received, long all) {
        int i = debugMode;
        long done = 0L;
        if (sent > 0L)
            done += sent;
        if (received > 0L)
            done += received;
        int promils = Math.round((done * 1000.0F) / all);
        log.debug(STRINGS[14] + all + STRINGS[11] + sent + ""
                + received + "" + done + STRINGS[13] + promils
                + STRINGS[12]);
        if (i != 0) {
            DebugState.enabled = !DebugState.enabled;
        }
    }

    /**
     * Sends a request with the given data to the current server URL.
     * 
     * @param query
     *            the part appended to the server URL
     * @return the server's response
     */
    public final HttpResponse get(String query,
            String xmlData)
            throws IOException {
        return post(getServerUrl(), query, xmlData);
    }

    /**
     * Sends a request with the given data to the server.
     * 
     * @param url
     *            the base URL/URI
     * @param query
     *            the part appended to the base URL
     * @return the server's response
     */
    public final HttpResponse post(String url, String query, String xmlData)
            throws IOException {
        String queryUrl = url + query;

        if (log.isEnabled()) {
            log.debug(STRINGS[4] + clientVersion);
            log.debug(STRINGS[5] + queryUrl + STRINGS[7]
                    + xmlData.length() + "" + xmlData + "");
        }

        HttpResponse result = connect(queryUrl, xmlData);
        logResponse(result);
        return result;
    }

    /**
     * Sends a request with a header and a body to the server.
     * 
     * @param url
     *            the full URL
     * @param header
     *            the header value of the request
     * @param jsonData
     *            the body of the request
     * @return the server's response
     */
    public final HttpResponse postWithHeader(String url, String header, String jsonData)
            throws IOException {
        if (log.isEnabled()) {
            log.debug(STRINGS[4] + clientVersion);
            log.debug(STRINGS[6] + header);
            log.debug(STRINGS[5] + url + STRINGS[7] + jsonData.length()
                    + "" + jsonData + "");
        }

        HttpResponse result = connectWithBody(url, header, jsonData);
        logResponse(result);
        return result;
    }

    /**
     * Sends a request without a body to the current server URL.
     * 
     * @param query
     *            the part appended to the server URL
     * @return the server's response
     */
    public final HttpResponse getPath(String query) throws IOException {
        String temp = getServerUrl();
        return getFull(temp, query);
    }

    /**
     * Sends a request without a body to the server.
     * 
     * @param query
     *            the part appended to the base URL
     * @return the server's response
     */
    public final HttpResponse getFull(String url, String query) throws IOException {
        String queryUrl = url + query;
        if (log.isEnabled()) {
            log.debug(STRINGS[2] + clientVersion);
            log.debug(STRINGS[1] + queryUrl + "");
        }
        HttpResponse result = connectUrl(queryUrl);
        logResponse(result);
        return result;
    }

    protected abstract HttpResponse connect(String url, String xmlData) throws IOException;

    protected abstract HttpResponse connectWithBody(String url, String header, String jsonData)
            throws IOException;

    protected abstract HttpResponse connectUrl(String url) throws IOException;

    @Override
    protected abstract HttpClient clone();

    /**
     * Not supported; always throws.
     */
    public static void setInstance(HttpClient client) {
        throw new UnsupportedOperationException(STRINGS[8]);
    }

    /**
     * Returns the instance of HttpClient to use
     * 
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            return new DefaultHttpClient();
        } else {
            return instance.clone();
        }
    }

    /**
     * Sets the server URL. Pass in null to clear it.
     * 
     */
    public static synchronized void setServerUrl(String serverUrl) {
        if (serverUrl == null) {
            HttpClient.serverUrl = null;
        } else if (!serverUrl.equals(HttpClient.serverUrl)) {
            HttpClient.serverUrl = serverUrl;
            Thread t = new Thread(new ServerUrlUpdater(serverUrl));
            // run the update at the lowest priority
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else {
            log.debug(STRINGS[3]);
        }
    }

    /**
     * Returns the current server URL, or null if none is set.
     * 
     */
    public static synchronized String getServerUrl() {
        return serverUrl;
    }

    /**
     * Registers a host with the default client.
     * 
     */
    public static void registerHost(String host,
            int port,
            String scheme,
            String realm) {
        DefaultHttpClient.addHost(host, port, scheme, realm);
    }

    /**
     * Removes a host from the default client and registers it again if a scheme is given.
     * 
     */
    public static synchronized void updateHost(String host,
            int port,
            String scheme,
            String realm) {
        DefaultHttpClient.removeHost(host, port);
        if (host != null && scheme != null) {
            DefaultHttpClient.addHost(host, port, scheme, realm);
        }
    }

    /**
     * Sets the client version.
     */
    public static void setClientVersion(String version) {
        if (log.isEnabled()) {
            log.debug(STRINGS[10] + version);
        }

        DefaultHttpClient.setClientVersion(version);
        HttpClient.clientVersion = version;
    }

    /**
     * Return true if a server URL has been set and starts with the expected prefix.
     */
    public static synchronized boolean isServerUrlPrefixed() {
        return serverUrl != null && serverUrl.startsWith(STRINGS[9]);
    }

    /**
     * Return true if a non-empty server URL has been set.
     */
    public static synchronized boolean hasServerUrl() {
        return serverUrl != null && serverUrl.length() != 0;
    }

    private static char[] decodeChars(String decode) {
        char[] chars = decode.toCharArray();
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            if (length >= 2) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        current[0] ^= 0x1c;
        return result;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int finished;
        if (length <= 1) {
            finished = 0;
        } else {
            finished = 1;
        }
        while (true) {
            if (finished != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                finished = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char c = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 98;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 28;
                        break;
                }
                target[position] = (char) (c ^ key);
                index++;
                if (limit != 0) {
                    finished = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }
}
