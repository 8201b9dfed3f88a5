package com.fenbetia.spi.logging;

import com.fenbetia.spi._SkyhookBuildConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Base class for loggers. Instances are created from the current prototype
 * with {@link #getLogger(Class)}.
 * We recommend creating different logger for every class.
 */

public abstract class Logger
{
    /**
     * Enum used in logging methods to denote log level
     */
    public enum Level
    {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE;
    }

    private static Level _minLevel;

    static
    {
        _minLevel = Level.NONE;

        for (Level level : Level.values())
        {
            if (level.name().equals("DEBUG"))
            {
                _minLevel = level;
                break;
            }
        }
    }

    protected final String _category;

    private static Logger _prototype;

    static
    {
        switch (_SkyhookBuildConfiguration.loggerType)
        {
            case BUILT_IN:
                _prototype = new LoggerImpl(Logger.class);
                break;

            case FILE:
                _prototype = new FileLogger(Logger.class);
                break;

            case STDOUT:
                _prototype = new StdoutLogger(Logger.class);
                break;

            default:
                _prototype = new Logger(){

                    @Override
                    public boolean isEnabled(Level level)
                    {
                        return false;
                    }

                    @Override
                    protected Logger clone(Class<?> category)
                    {
                        return this;
                    }

                    @Override
                    protected void log(Level level, String msg) {}
                };
                break;
        }
    }

    private Logger()
    {
        _category = null;
    }

    protected Logger(Class<?> category)
    {
        _category = category.getName();
    }

    /**
     * Checks whether or not the given logging level is enabled
     * 
     * @param level
     *        one of the usual levels of the Logger interface; cannot be <code>null</code>
     * 
     * @return <code>true</code> if the given logging level is enabled
     * 
     */
    public boolean isEnabled(Level level)
    {
        return _minLevel.compareTo(level) <= 0 && LogLevelConfiguration.isEnabled(level);
    }

    /**
     * Checks whether or not TRACE logging is enabled
     * 
     * @return true if TRACE logging is enabled
     */
    public boolean isTraceEnabled()
    {
        return isEnabled(Level.TRACE);
    }

    /**
     * Checks whether or not DEBUG logging is enabled
     * 
     * @return true if DEBUG logging is enabled
     */
    public boolean isDebugEnabled()
    {
        return isEnabled(Level.DEBUG);
    }

    /**
     * Checks whether or not INFO logging is enabled
     * 
     * @return true if INFO logging is enabled
     */
    public boolean isInfoEnabled()
    {
        return isEnabled(Level.INFO);
    }

    /**
     * Checks whether or not WARN logging is enabled
     * 
     * @return true if WARN logging is enabled
     */
    public boolean isWarnEnabled()
    {
        return isEnabled(Level.WARN);
    }

    /**
     * Checks whether or not ERROR logging is enabled
     * 
     * @return true if ERROR logging is enabled
     */
    public boolean isErrorEnabled()
    {
        return isEnabled(Level.ERROR);
    }

    /**
     * Writes an already formatted message string to the log output.
     * 
     * @param level
     *        one of the values of {@link Level}
     * @param msg
     *        message string
     */
    protected abstract void log(Level level, String msg);

    /**
     * virtual constructor.
     * returns a new instance of the Logger class with the given category.
     * 
     * @param category
     *        category which the Logger will be logging to
     * @return a new instance of the Logger class which is logging to the given category
     */
    protected abstract Logger clone(Class<?> category);

    /**
     * Logs the message string and, optionally, the stack trace of the given throwable
     * 
     * @param level
     *        one of the values of {@link Level}
     * 
     * @param msg
     *        message string
     * @param t
     *        throwable containing exception we wish to log
     */
    public void log(Level level, String msg, Throwable t)
    {
        if (isEnabled(level))
        {
            if (t == null)
            {
                log(level, formatMessage(level, msg));
            }
            else
            {
                PrintStream ps = new PrintStream(getAsOutputStream(level));

                try
                {
                    ps.println(msg);
                    t.printStackTrace(ps);
                }
                finally
                {
                    ps.close();
                }
            }
        }
    }

    private final String formatMessage(Level level, String msg)
    {
        StringBuilder s = new StringBuilder(256 + msg.length());

        return s.append(" thrd=").append(Thread.currentThread().getId()).append(" ").append(
            _category).append(" [").append(level.toString()).append("] ").append(msg).toString();
    }

    /**
     * Logs the given trace string
     * 
     * @param msg
     *        string to log
     */
    public final void trace(String msg)
    {
        log(Level.TRACE, msg, null);
    }

    /**
     * Logs the given debug string
     * 
     * @param msg
     *        string to log
     */
    public final void debug(String msg)
    {
        log(Level.DEBUG, msg, null);
    }

    /**
     * Logs the given info string
     * 
     * @param msg
     *        string to log
     */
    public final void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    /**
     * Logs the given warning string
     * 
     * @param msg
     *        string to log
     */
    public final void warn(String msg)
    {
        log(Level.WARN, msg, null);
    }

    /**
     * Logs the given error string
     * 
     * @param msg
     *        string to log
     */
    public final void error(String msg)
    {
        log(Level.ERROR, msg, null);
    }

    /* Log message and throwable at different levels */

    /**
     * Logs the given trace message and throwable
     * 
     * @param msg
     *        string message to log
     * @param t
     *        throwable to log
     */
    public final void trace(String msg, Throwable t)
    {
        log(Level.TRACE, msg, t);
    }

    /**
     * Logs the given debug message and throwable
     * 
     * @param msg
     *        string message to log
     * @param t
     *        throwable to log
     */
    public final void debug(String msg, Throwable t)
    {
        log(Level.DEBUG, msg, t);
    }

    /**
     * Logs the given info message and throwable
     * 
     * @param msg
     *        string message to log
     * @param t
     *        throwable to log
     */
    public final void info(String msg, Throwable t)
    {
        log(Level.INFO, msg, t);
    }

    /**
     * Logs the given warning message and throwable
     * 
     * @param msg
     *        string message to log
     * @param t
     *        throwable to log
     */
    public final void warn(String msg, Throwable t)
    {
        log(Level.WARN, msg, t);
    }

    /**
     * Logs the given error message and throwable
     * 
     * @param msg
     *        string message to log
     * @param t
     *        throwable to log
     */
    public final void error(String msg, Throwable t)
    {
        log(Level.ERROR, msg, t);
    }

    /**
     * Gets an output stream the contents of which will be logged by this logger when the stream
     * is closed.
     * 
     * @param level
     *        one of the values of {@link Level}
     * 
     * @return output stream to be used for logging
     */
    public final OutputStream getAsOutputStream(Level level)
    {
        return new LoggerOutputStream(level);
    }

    private final class LoggerOutputStream extends OutputStream
    {
        final Level                 _level;
        final ByteArrayOutputStream _buffer;

        public LoggerOutputStream(Level level)
        {
            _level = level;
            _buffer = new ByteArrayOutputStream();
        }

        @Override
        public void write(int b) throws IOException
        {
            _buffer.write(b);
        }

        @Override
        public void close()
        {
            if (_buffer.size() > 0)
            {
                // The bytes are decoded with the default charset that PrintStream encoded them with.
                Logger.this.log(_level, _buffer.toString(), null);
            }
        }
    }

    /**
     * Checks if log message is enabled by checking a configuration every 1024 times it is called so
     * that the configuration does not have to be reloaded as often.
     * 
     * Log level configuration file "skyhookLog.conf" is looked up in
     * the following folders:
     * "/data/system/location/xps/"
     * "./"
     * "/sdcard/"
     * "/mnt/sdcard/"
     * 
     * The configuration is only loaded if modified since the last load.
     * The file holds the name of a {@link Level}; an invalid name keeps the
     * previously loaded level.
     */
    private static final class LogLevelConfiguration
    {
        private final static String[] __paths             = new String[] {
        "/data/system/location/xps/skyhookLog.conf", "./skyhookLog.conf", "/sdcard/skyhookLog.conf",
        "/mnt/sdcard/skyhookLog.conf" };

        private static final char[]   __buffer            = new char[0x20];
        private static int            __count             = 0;
        private static File           __configFile        = null;
        private static long           __configFileModified = 0;
        private static Level          __minLevel          = null;

        private final static synchronized boolean isEnabled(Level level)
        {
            // load configuration every 1024th time this method is called
            if (0 == (__count++ & 1023))
            {
                // while no file is known, look for one; afterwards just
                // reload the file found.
                if (null == __configFile)
                {
                    File path = null;
                    // try each of the allowed values
                    for (final String s : __paths)
                    {
                        path = new File(s);
                        if (path.exists())
                        {
                            __configFile = path;
                            break;
                        }
                    }
                }

                // if we have located the configuration file
                if (null != __configFile)
                {
                    if (!__configFile.exists())
                    {
                        // not existent any more
                        __configFile = null;
                        __configFileModified = 0;
                        __minLevel = null;
                    }
                    else if (__configFile.lastModified() > __configFileModified)
                    {
                        // load the updated file
                        __configFileModified = __configFile.lastModified();
                        FileReader reader = null;

                        try
                        {
                            reader = new FileReader(__configFile);
                            final int count = reader.read(__buffer);
                            if (count > 0)
                            {
                                __minLevel = Level.valueOf(new String(__buffer, 0, count).trim());
                            }
                        }
                        catch (Throwable e)
                        {

                        }
                        finally
                        {
                            if (null != reader)
                            {
                                try
                                {
                                    reader.close();
                                }
                                catch (Throwable e)
                                {

                                }
                            }
                        }
                    }
                }
            }

            // compare level argument to minLevel from configuration
            return null != __minLevel ? __minLevel.compareTo(level) <= 0 : false;
        }
    }

    /**
     * Sets the given logger as the prototype use for all new instances of the Logger class
     * 
     * @param logger
     *        logger to use as a prototype for all new Logger class instances
     */
    public static synchronized void setPrototype(Logger logger)
    {
        _prototype = logger;
    }

    /**
     * Returns a new instance of the Logger class for the given category.
     * The instance provided will match the implementation of the current Logger prototype.
     * 
     * @param category
     *        class with which the Logger instance category should be associated
     * @return a new instance of the Logger class which will be logging to the given category
     */
    public static synchronized Logger getLogger(Class<?> category)
    {
        return _prototype.clone(category);
    }
}
