package com.fenbetia.wps;

/**
 * An interface to smoothing algorithms for estimates.
 */
interface Smoother
{
    /**
     * Smooth current estimate using previous estimate.
     */
    double smooth(double current, double previous);
}
