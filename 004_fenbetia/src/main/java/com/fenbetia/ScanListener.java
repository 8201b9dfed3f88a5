package com.fenbetia;

/**
 * A ScanListener is notified when a scan of a NetworkScanner starts or stops
 * or its results change.
 */
public interface ScanListener {

    /**
     * Method "onStart" is called when a scan starts.
     */
    void onStart(int scanId, int scanCount);

    /**
     * Method "onStop" is called when a scan stops.
     */
    void onStop(int scanId, int stopId);

    /**
     * Method "onChange" is called when the result set of the
     * {@link NetworkScanner NetworkScanner} changes.
     */
    void onChange(int scanId, int resultCount);
}
