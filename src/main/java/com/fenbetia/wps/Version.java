package com.fenbetia.wps;

/**
 * WPS version information.
 */
abstract class Version
{
    private Version() {}

    /**
     * SVN revision.
     */
    static String getRev()
    {
        // Subversion keyword. It is returned as this literal text unless keyword expansion fills
        // it in.
        return "$Rev$";
    }
    
    /**
     * WPS version.
     */
    static String getVersion()
    {
        return "4.9.2.04";
    }
    
    /**
     * A summary string describing some basic build parameters.
     */
    static String summaryString()
    {
        return "[version=" + getVersion() + ", svnRev=" + getRev() + "]";
    }
}
