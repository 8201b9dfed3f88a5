package com.fenbetia.wps;

/**
 * Told of each tile downloaded; WPS_STOP ends tiling.
 */
public interface TilingListener {

    WPSContinuation tilingCallback(int tileNumber, int tileTotal);
}
