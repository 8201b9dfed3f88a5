/*
 * Base callback: reports errors, chooses continuation, and signals completion.
 */
package com.fenbetia.wps;

interface WPSErrorHandlerCallback {

    WPSContinuation handleError(WPSReturnCode error);

    void done();
}
