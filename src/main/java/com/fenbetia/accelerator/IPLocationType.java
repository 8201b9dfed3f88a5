package com.fenbetia.accelerator;

/**
 * Represents the type of network to which the IP address is assigned.
 */
public enum IPLocationType {
    /**
     * The IP address is assigned to a fixed network.
     */
    FIXED,

    /**
     * The IP address is assigned to a mobile network.
     */
    MOBILE,

    /**
     * The type of the IP address is unknown.
     */
    UNKNOWN,
}
