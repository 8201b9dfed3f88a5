/*
 * Appends each enabled log message to one text file on external storage, through a static writer
 * that all instances share and that is opened in append mode when the class loads. If opening or
 * writing fails, the writer is set to null and later messages are dropped.
 */
package com.fenbetia.spi.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

final class FileLogger extends Logger
{
    private static FileWriter _writer;

    static
    {
        try
        {
            _writer = new FileWriter("/sdcard/wpslog.txt", true);
        }
        catch (Exception e)
        {
            _writer = null;
        }
    }

    public FileLogger(Class<?> category)
    {
        super(category);
    }

    @Override
    protected void log(Level level, String msg)
    {
        try
        {
            // Locks on the class because the writer is static and shared by every category, so
            // lines from different threads do not interleave.
            synchronized (FileLogger.class)
            {
                if (_writer != null)
                {
                    // Prefixes a stamp such as 03-14 09:26:53.589 (month-day, 24-hour time,
                    // milliseconds) to the message.
                    _writer.write(String.format("%1$tm-%1$td %1$tT.%1$tL ",
                        new Date(System.currentTimeMillis())));
                    _writer.write(msg);
                    _writer.write("\n");
                    _writer.flush();
                }
            }
        }
        catch (IOException e)
        {
            _writer = null;
        }
    }

    @Override
    protected Logger clone(Class<?> category)
    {
        return new FileLogger(category);
    }
}
