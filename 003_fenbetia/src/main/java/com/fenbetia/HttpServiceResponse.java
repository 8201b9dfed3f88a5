package com.fenbetia;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * ServiceResponse built from an HTTP response.
 */

final class HttpServiceResponse extends ServiceResponse
{
    // HTTP response entity
    HttpEntity entity = null;

    // constructor

    HttpServiceResponse(HttpResponse response)
        throws IOException
    {
        super();

        statusCode = response.getStatusLine().getStatusCode();
        reasonPhrase = response.getStatusLine().getReasonPhrase();

        entity = response.getEntity();

        if (entity != null) {
            stream = entity.getContent();

            contentLength = entity.getContentLength();

            if (entity.getContentType() != null) {
                contentType = entity.getContentType().getValue();
            }
        }
    }

    // methods

    // ServiceResponse

    @Override
    public void close()
        throws IOException
    {
        super.close();

        /* release the entity's remaining content; a reply with no body, such as a 204, has none */
        if (entity != null) entity.consumeContent();
    }
}
