/*
 * Receives telephony callbacks for signal strength, cell location and service state. It passes
 * each argument unchanged to the TelephonyCellScanner given at construction, and adds no filtering
 * or state of its own.
 */
package com.fenbetia;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

class PhoneStateForwarder extends PhoneStateListener
{
    final TelephonyCellScanner scanner;
    
    PhoneStateForwarder(final TelephonyCellScanner scanner) {
        this.scanner = scanner;
    }
    
    public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
        this.scanner.onSignalStrengthsChanged(signalStrength);
    }
    
    public void onCellLocationChanged(final CellLocation cellLocation) {
        this.scanner.onCellLocationChanged(cellLocation);
    }
    
    public void onServiceStateChanged(final ServiceState serviceState) {
        this.scanner.onServiceStateChanged(serviceState);
    }
}
