package com.fenbetia.wps;

/**
 * What a callback tells the running job to do next.
 */
public enum WPSContinuation {
    WPS_CONTINUE,
    WPS_STOP
}
