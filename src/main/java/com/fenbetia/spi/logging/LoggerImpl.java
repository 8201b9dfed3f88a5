/*
 * Sends formatted log messages to the Android system log under one fixed tag for every category,
 * so the category shows only inside the message text. TRACE maps to verbose, and DEBUG, INFO, WARN
 * and ERROR map to the matching priorities.
 */
package com.fenbetia.spi.logging;

import android.util.Log;

final class LoggerImpl extends Logger
{
    // use special category for android logging
    private static final String androidLogCategory = "com.fenbetia.xps";

    public LoggerImpl(Class<?> category)
    {
        super(category);
    }

    @Override
    protected void log(Level level, String msg)
    {
        switch (level)
        {
        case TRACE:
            Log.v(androidLogCategory, msg);
            break;

        case DEBUG:
            Log.d(androidLogCategory, msg);
            break;

        case INFO:
            Log.i(androidLogCategory, msg);
            break;

        case WARN:
            Log.w(androidLogCategory, msg);
            break;

        case ERROR:
            Log.e(androidLogCategory, msg);
            break;
            
        // NONE has no system log priority, so it is dropped.
        default:
            break;
        }
    }

    @Override
    protected Logger clone(Class<?> category)
    {
        return new LoggerImpl(category);
    }
}
