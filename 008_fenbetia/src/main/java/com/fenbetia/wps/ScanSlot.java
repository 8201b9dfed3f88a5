/*
 * Pairs a ScanContext with a start and end index; all three fields are fixed at construction.
 */
package com.fenbetia.wps;

final class ScanSlot
{

    final ScanContext source;
    final int startIndex, endIndex; 
    
    ScanSlot(ScanContext source, int startIndex, int endIndex)
    {
        this.source = source;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }    
    
}
