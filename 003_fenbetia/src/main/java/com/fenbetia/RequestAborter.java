package com.fenbetia;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Aborts all requests running in an HttpLocationService
 */

class RequestAborter extends Thread
{
    // location service that initiated the aborting
    final HttpLocationService location;

    // constructor

    RequestAborter(HttpLocationService location)
    {
        this.location = location;
    }

    // Thread

    @Override
    public void run()
    {
        final int guard = LocationService.breakFlag;

        for (final HttpUriRequest request : location.requests) {
            request.abort();

            if (guard != 0) {
                break;
            }
        }
    }
}
