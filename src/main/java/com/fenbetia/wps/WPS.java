package com.fenbetia.wps;

import android.content.Context;

import com.fenbetia.spi.AndroidEnvironment;

/**
 * The Wireless Positioning System (WPS) object.
 */
public class WPS extends AbstractWPS
{
    /**
     * Creates the WPS object.
     * 
     * @param context is an Android {@link Context}, which is needed to access
     * Android resources
     */
    public WPS(final Context context)
    {
        // The Context is wrapped in AndroidEnvironment so the shared AbstractWPS code reaches
        // Android only through that environment.
        super(new AndroidEnvironment(context));
    }

    /**
     * Sets the server URL for WPS.
     * 
     * @param url is the URL to use
     */
    public static void setServerUrl(final String url)
    {
        // Static, so the setting is not tied to any one WPS instance.
        AbstractWPS.setServerUrl(url);
    }

    /**
     * Turns on the use of a proxy server for connecting to WPS.
     * 
     * @param hostname is the address of the proxy
     * @param port is the port to use on the proxy
     * @param username is a valid username with the proxy if needed, otherwise null
     * @param password is a valid password with the proxy if needed, otherwise null
     */
    public static void setProxy(final String hostname, final int port, final String username, final String password)
    {
        // Also static, like setServerUrl.
        AbstractWPS.setProxy(hostname, port, username, password);
    }
    
    /**
     * Gets the WPS version, of the current WPS release.
     * 
     * @return a String containing the version
     */
    public static String getVersion()
    {
        // Version is package-private. This gives callers outside the package its version string.
        return Version.getVersion();
    }
}
