package com.fenbetia;

import com.fenbetia.wps.WPS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for the HTTP clients.  The {@link #fetch fetch} methods build
 * the request URL from the API key, open the connection and log requests
 * and responses.
 */
public abstract class HttpClient {

    protected static final Log log;

    private static HttpClient instance;

    private static String apiKey;


    public static int debugMode;

    private static final String[] encodedStrings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    static {
        log = Log.getLog(HttpClient.class);
        instance = null;
        apiKey = null;
        setApiKey(decodeString(decodeChars("")));
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // Reverses the XOR encoding of the string table.
    private static String decodeString(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public final HttpResponse fetch(String apikey, String urlPart, String postBody) throws IOException {
        String url = apikey + urlPart;
        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[14] + getUserAgent());
            log.debug(encodedStrings[15] + url + encodedStrings[13] + postBody.length() + "" + postBody + "");
        }
        HttpResponse response = openConnection(url, postBody);
        logResponse(response);
        return response;
    }

    /**
     * Logs the HTTP response.  A body of a matching content type is buffered
     * so that its beginning can be logged without consuming it.
     */
    private void logResponse(HttpResponse response) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[7] + response.getStatus());

            InputStream in = response.getInputStream();
            if (in != null) {
                String contentType = response.getContentType();

                log.debug(encodedStrings[8] + contentType);

                if (contentType.startsWith(encodedStrings[9])) {
                    byte[] buffer = new byte[1024];

                    if(!in.markSupported()) {
                        int numBytesRead = 0, count = 0;

                        while((count = in.read(buffer, numBytesRead, buffer.length - numBytesRead)) > 0) {
                            numBytesRead += count;

                            if (numBytesRead == buffer.length) {
                                byte[] newBuffer = new byte[buffer.length * 2];

                                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

                                buffer = newBuffer;
                            }
                        }

                        in = response.inputStream = new ByteArrayInputStream(buffer, 0,
                                numBytesRead);
                    }

                    in.mark(1024);
                    try {
                        int numBytesRead = in.read(buffer, 0, 1024);

                        log.debug(encodedStrings[6] + new String(buffer, 0,
                                        Math.max(numBytesRead, 0)));
                    }
                    finally {
                        in.reset();
                    }
                }
            }
        }
    }

    /**
     * Logs the progress of a file input/output transfer job.
     */
    protected void logTransfer(long numBytesRead, long numBytesWritten, long totalLength) {
        int flag = debugMode;
        long bytesDone = 0;

        if (numBytesRead > 0)
            bytesDone += numBytesRead;
        if (numBytesWritten > 0)
            bytesDone += numBytesWritten;

        int percentDone = Math.round(((bytesDone * 1000.0f) / totalLength));

        log.debug(encodedStrings[4] + totalLength + encodedStrings[3] + numBytesRead + "" + numBytesWritten + "" + bytesDone + encodedStrings[5] + percentDone + encodedStrings[2]);

        if (flag != 0)
            EventSource.counter++;
    }

    public final HttpResponse fetch(String urlPart, String postBody) throws IOException {
        return fetch(getApiKey(), urlPart, postBody);
    }

    /**
     * Method "postWithHeader" sends a HTTP POST request with a custom header.
     * It calls the {@link #openConnectionWithBody openConnectionWithBody} method
     * in order to obtain a {@link HttpResponse HttpResponse}.
     *
     * @param url
     * target URL
     *
     * @param header
     * custom HTTP header field
     *
     * @param postBody
     * the HTTP request body
     *
     * @return a {@link HttpResponse HttpResponse} object
     *
     * @throws IOException
     * if an I/O problem occurs
     */
    public final HttpResponse postWithHeader(String url, String header, String postBody) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[14] + getUserAgent());
            log.debug(encodedStrings[18] + header);
            log.debug(encodedStrings[15] + url + encodedStrings[13] + postBody.length() + "" + postBody + "");
        }
        HttpResponse response = openConnectionWithBody(url, header, postBody);
        logResponse(response);
        return response;
    }

    public abstract void log(String message, int n, String url, String details);

    public final HttpResponse fetchDefault(String postBody) throws IOException {
        return fetchUrl(getApiKey(), postBody);
    }

    public final HttpResponse fetchUrl(String apikey, String urlPart) throws IOException {
        String url = apikey + urlPart;
        if (log.isDebugEnabled()) {
            log.debug(encodedStrings[16] + getUserAgent());
            log.debug(encodedStrings[17] + url + "");
        }
        HttpResponse response = openUrl(url);
        logResponse(response);
        return response;
    }

    /**
     * Not supported.
     */
    public void clearCache() {
        throw new UnsupportedOperationException(encodedStrings[10]);
    }

    protected String getUserAgent() {
        return encodedStrings[12] + WPS.getVersion() + "";
    }


    /**
     * Opens a connection to the given URL and posts the given body.
     *
     * @param url
     * the url to start the connection.
     * @param postBody
     * the HTTP request body.
     * @return http response data
     * @throws IOException
     * if an I/O problem occurs
     */
    protected abstract HttpResponse openConnection(String url, String postBody) throws IOException;

    /**
     * Creates a POST in an HTTP connection for the specified url.
     *
     * @param url
     * the url to start the connection.
     * @param header
     * the custom header field.
     * @param postBody
     * the HTTP request body.
     * @return http response data
     * @throws IOException
     * if an I/O problem occurs
     */
    protected abstract HttpResponse openConnectionWithBody(final String url, final String header, final String postBody) throws IOException;

    /**
     * Establish a Get in an HTTP connection for the specified url.
     *
     * @param url
     * the url to start the connection.
     * @return http response data
     */
    protected abstract HttpResponse openUrl(String url) throws IOException;

    @Override
    protected abstract HttpClient clone();

    public static void setInstance(HttpClient client) {
        throw new UnsupportedOperationException(encodedStrings[0]);
    }

    public synchronized static HttpClient getInstance() {
        if(instance == null) {
            return new DefaultClient();
        }
        else {
            return instance.clone();
        }
    }

    public synchronized static void setApiKey(String mapApiKey) {
        if (mapApiKey == null)
            apiKey = null;
        else if (!mapApiKey.equals(apiKey)) {
            apiKey = mapApiKey;

            Thread auth = new Thread(new KeyCheckTask(mapApiKey));
            auth.setPriority(Thread.MIN_PRIORITY);
            auth.start();
        }
        else
        {
            log.debug(encodedStrings[1]);
        }
    }

    public synchronized static String getApiKey() {
        return apiKey;
    }

    public synchronized static boolean isTestKey() {
        return (apiKey != null && apiKey.startsWith(encodedStrings[11]));
    }

    public synchronized static boolean hasApiKey() {
        return (apiKey != null && apiKey.length() != 0);
    }
}
