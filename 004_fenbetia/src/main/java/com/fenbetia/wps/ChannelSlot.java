package com.fenbetia.wps;

/**
 * Holds a {@link BeaconScan} together with the index range assigned to it by a
 * {@link ScanRegistry}.
 */

final class ChannelSlot {

    ChannelSlot(ScanRegistry scanRegistry, BeaconScan scan,
                int first,
                int last)
    {
        this.scanRegistry = scanRegistry;
        this.source = scan;
        this.firstIndex = first;
        this.lastIndex = last;
    }

    final ScanRegistry scanRegistry;
    final BeaconScan source;
    final int firstIndex;
    final int lastIndex;
}
