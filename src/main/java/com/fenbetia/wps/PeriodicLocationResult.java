package com.fenbetia.wps;

/** The result of a periodic location operation */
class PeriodicLocationResult
{
    /** The result code */
    final WPSReturnCode code;
    /** The result location; may be null */
    final HybridLocation location;
    /** The iteration this result happened on */
    final int iteration;

    /**
     * @param code the result code
     * @param location the result location (guaranteed to be non-null if <code>code</code> is
     * <code>WPS_OK</code>, but will definitely be null otherwise)
     */
    PeriodicLocationResult(WPSReturnCode code,
                           HybridLocation location,
                           int iteration)
    {
        this.code = code;
        this.location = location;
        this.iteration = iteration;
    }

    public @Override String toString()
    {
        return "code = " + code + ", location = " + location + ", iteration = " + iteration;
    }
}
