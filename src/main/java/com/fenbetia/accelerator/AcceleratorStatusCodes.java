package com.fenbetia.accelerator;

/**
 * Status codes used by {@link AcceleratorClient}
 */
public final class AcceleratorStatusCodes {

    /**
     * Returned when a call succeeded.
     */
    public static final int SUCCESS = 0;

    /**
     * Returned when a call failed.
     */
    public static final int ERROR = 1;

    /**
     * Returned when unauthorized.
     */
    public static final int ERROR_UNAUTHORIZED = 1000;

    /**
     * Returned when the server is unavailable.
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 1001;

    /**
     * Returned when the location could not be determined.
     */
    public static final int ERROR_CANNOT_DETERMINE_LOCATION = 1002;

    /**
     * Returned when an operation succeeded but the persona could not be polled.
     */
    public static final int ERROR_PERSONA_UNAVAILABLE = 1003;

    /**
     * Returned when an operation is aborted
     */
    public static final int ERROR_OPERATION_ABORTED = 1004;

    /**
     * Returned when a persona was requested explicitly but is not previously set.
     */
    public static final int ERROR_PERSONA_NOT_SET = 1005;
}
