package com.fenbetia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the status, content type, content length and content stream of a
 * service response.
 */

public abstract class ServiceResponse
{
    // status code
    protected int statusCode = 0;

    // status reason phrase
    protected String reasonPhrase = "";

    // content type
    protected String contentType = null;

    // content length
    protected long contentLength = -1L;

    // response stream
    protected InputStream stream = null;

    // constructors

    // this class is not meant to be instantiated outside this
    // package
    protected ServiceResponse()
    {
    }

    /**
     * gets the status code contained in this ServiceResponse.
     *
     * @return the status code
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * gets the reason phrase contained in this ServiceResponse.
     *
     * @return the reason phrase
     */
    public String getReasonPhrase()
    {
        return reasonPhrase;
    }

    /**
     * gets the content length contained in this ServiceResponse.
     *
     * @return the content length, or -1 if it could not be
     * determined
     */
    public long getContentLength()
    {
        return contentLength;
    }

    /**
     * gets the content type contained in this ServiceResponse.
     *
     * @return the content type, or null if it could not be
     * determined
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * gets the stream contained in this ServiceResponse.  After
     * reading the stream, close() must be called to close the stream
     * and free up system resources.
     *
     * @return an InputStream whose data can be read, or null if none
     * was found.
     */
    public InputStream getStream()
    {
        return stream;
    }

    /**
     * closes this ServiceResponse.  Call this method once it has been
     * fully read.  This will close the associated InputStream and
     * free up system resources.
     *
     * @exception IOException if an error occured while closing the
     * InputStream.
     */
    public void close() throws IOException
    {
        if (stream != null) stream.close();
    }
}
