/*
 * Maps a server reply to an availability code with no payload: WPS_OK when the root element
 * carries no error, otherwise WPS_ERROR_SERVER_UNAVAILABLE.
 */
package com.fenbetia.wps;

import org.w3c.dom.Element;

import com.fenbetia.ServerRequest;
import com.fenbetia.ServiceResult;

/**
 * Handles parsing server responses to checking the server availability
 */
class ServerAvailabilityHandler implements ElementTask<Void> {

    /**
     * Private, so instances can be made only from inside this class.
     */
    private ServerAvailabilityHandler() {
    }

    public ServiceResult<WPSReturnCode, Void> run(Element root, ServerRequest req,
                                                  long reqTime) {
        return ServiceResult.of(!WpsProtocol.hasError(root) ?
                WPSReturnCode.WPS_OK : WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE, null);
    }
}
