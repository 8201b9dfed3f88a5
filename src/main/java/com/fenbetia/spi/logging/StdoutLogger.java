/*
 * Prints each formatted message as one line on standard output, whatever its level.
 */
package com.fenbetia.spi.logging;

public class StdoutLogger extends Logger
{

    public StdoutLogger(Class<?> category)
    {
        super(category);
    }

    @Override
    protected Logger clone(Class<?> category)
    {
        return new StdoutLogger(category);
    }

    @Override
    protected void log(Level level, String msg)
    {
        System.out.println(msg);
    }
}
