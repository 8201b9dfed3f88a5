/*
 * Keeps one shared TunablesUtils, created by init from the given preferences under "accelerator"
 * and dropped by shutdown; the getters read server URLs through it with defaults, so init must run
 * before any getter is called.
 */
package com.fenbetia.accelerator;

import com.fenbetia.spi.preferences.Preferences;
import com.fenbetia.wps.TunablesUtils;

public class Tunables
{
    public static void init(Preferences preferences)
    {
        // A repeated init keeps the first preferences; shutdown must run before switching to
        // others.
        if (_utils != null) {
            return;
        }

        _utils = new TunablesUtils(preferences, "accelerator");
    }

    public static void shutdown()
    {
        if (_utils == null) {
            return;
        }

        _utils = null;
    }

    public static String getAcceleratorServerUrl()
    {
        return _utils.getString("AcceleratorServerUrl", "context.server.example/accelerator/");
    }

    public static String getLocationServerUrl()
    {
        return _utils.getString("LocationServerUrl", "https://api.server.example/wps2");
    }

    private static TunablesUtils _utils;
}
