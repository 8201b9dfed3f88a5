/*
 * Builds a table that maps each NetworkInfo.DetailedState ordinal to a fixed switch index from 1
 * to 10, so callers can switch on stateIndex[state.ordinal()] whatever order the running enum
 * uses. For example, CONNECTED always reads 7. The array is sized from values() at runtime, and
 * any state not listed keeps the default 0.
 */
package com.fenbetia;

import android.net.NetworkInfo;

/*
 * Switch index for NetworkInfo.DetailedState values.
 */

class NetworkStateIndex
{
    // switch index for each detailed network state
    static final int stateIndex[] = new int[NetworkInfo.DetailedState.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for a constant skips only that
        // assignment and the rest still fill.
        try {
            stateIndex[NetworkInfo.DetailedState.IDLE.ordinal()] = 1;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.SUSPENDED.ordinal()] = 2;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.AUTHENTICATING.ordinal()] = 3;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.SCANNING.ordinal()] = 4;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.OBTAINING_IPADDR.ordinal()] = 5;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.CONNECTING.ordinal()] = 6;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.CONNECTED.ordinal()] = 7;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.DISCONNECTING.ordinal()] = 8;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            stateIndex[NetworkInfo.DetailedState.DISCONNECTED.ordinal()] = 9;
        } catch (final java.lang.NoSuchFieldError e) {
        };

        try {
            // FAILED is the last listed state, so 10 is the highest index.
            stateIndex[NetworkInfo.DetailedState.FAILED.ordinal()] = 10;
        } catch (final java.lang.NoSuchFieldError e) {
        };
    }
}
