/*
 * Gives each LogLevel constant's ordinal a fixed number from 1 to 5, so switches can use this
 * table whatever the enum's declared order. Each entry has its own try, so a constant missing at
 * run time leaves only its own slot at 0.
 */
package com.fenbetia;

class LogLevelOrdinals
{
    static final int[] ordinalMap = new int[LogLevel.values().length];
    static {
        try {
            LogLevelOrdinals.ordinalMap[LogLevel.DEBUG.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try {
            LogLevelOrdinals.ordinalMap[LogLevel.ERROR.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex2) {}
        try {
            LogLevelOrdinals.ordinalMap[LogLevel.INFO.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex3) {}
        try {
            LogLevelOrdinals.ordinalMap[LogLevel.TRACE.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex4) {}
        try {
            LogLevelOrdinals.ordinalMap[LogLevel.WARN.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex5) {}
    }
}
