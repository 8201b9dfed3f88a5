package com.fenbetia.wps;

import android.content.Context;

import com.fenbetia.spi.AndroidEnvironment;

/**
 * XPS on Android, backed by an <code>AndroidEnvironment</code>.
 */

public class XPS extends AbstractXPS
{
    /**
     * Constructs an <code>XPS</code> object for use with the given Android
     * <code>Context</code>.
     *
     * @param context the context within which the object is to
     * be used. This is usually an activity or a service.
     */

    public XPS(Context context)
    {
        // All behaviour comes from AbstractXPS. This class only supplies the Android environment
        // built from the context.
        super(new AndroidEnvironment(context));
    }

    /**
     * Overrides the default server URL for use with XPS.
     *
     * @param url the server URL for use with XPS.
     */

    public static void setServerUrl(String url)
    {
        // The setting is static and handled by AbstractWPS, so it applies process-wide rather than
        // to one instance.
        AbstractWPS.setServerUrl(url);
    }
}
