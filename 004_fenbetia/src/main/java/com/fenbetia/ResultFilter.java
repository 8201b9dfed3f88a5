package com.fenbetia;

import java.util.Collection;

/**
 * An object implementing this interface can instruct the NetworkScanner
 * whether it should further process the results found in a scan of wireless networks.
 */
public interface ResultFilter {
    
    /**
     * Determines whether or not the NetworkScanner should 
     * process the given results.
     * 
     * @param results the latest results from a scan
     * 
     * @return <b>true</b> if the NetworkScanner should process the
     * results, and <b>false</b> if it should not.
     */
    boolean accept(final Collection<ScanResult> results);

}
