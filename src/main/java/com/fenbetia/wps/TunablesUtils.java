package com.fenbetia.wps;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.preferences.Preferences;
import com.fenbetia.utils.StatisticMath;

import java.util.HashMap;
import java.util.Map;

/**
 * Methods for reading Tunables values.
 */
public class TunablesUtils
{
    /**
     * Numeric converters throw NumberFormatException on unparsable text; getPreference turns that
     * into the caller's default.
     */
    private interface Converter<T>
    {
        public T convert(final String strValue)
            throws NumberFormatException;
    }
    
    private static final Converter<String> _stringConverter = new Converter<String>() {
        @Override
        public String convert(final String strValue)
        {
            return strValue;
        }
    };
    
    private static final Converter<Long> _longConverter = new Converter<Long>() {
        @Override
        public Long convert(final String strValue) throws NumberFormatException
        {
            return Long.valueOf(strValue);
        }
    };
    
    private static final Converter<Integer> _intConverter = new Converter<Integer>() {
        @Override
        public Integer convert(final String strValue) throws NumberFormatException
        {
            return Integer.valueOf(strValue);
        }
    };
    
    private static final Converter<Float> _floatConverter = new Converter<Float>() {
        @Override
        public Float convert(final String strValue) throws NumberFormatException
        {
            return Float.valueOf(strValue);
        }
    };
    
    private static final Converter<Double> _doubleConverter = new Converter<Double>() {
        @Override
        public Double convert(final String strValue) throws NumberFormatException
        {
            return Double.valueOf(strValue);
        }
    };
    
    /**
     * Boolean.valueOf never throws: any text other than "true" in any case gives false, not the
     * default. For example, "yes" reads as false.
     */
    private static final Converter<Boolean> _booleanConverter = new Converter<Boolean>() {
        @Override
        public Boolean convert(final String strValue)
        {
            return Boolean.valueOf(strValue);
        }
    };
    
    /**
     * Log output from this class is reported under Tunables.
     */
    private static final Logger _logger = Logger.getLogger(Tunables.class);
    
    /**
     * Initializes a TunablesUtils object with a given Preferences.
     * 
     * @param preferences is a Preferences object that will read user values
     * @param realm is the realm to open in the preferences
     */
    public TunablesUtils(final Preferences preferences, final String realm)
    {
        _preferences = preferences;
        
        // If the realm cannot be opened, the preferences are dropped, so every getter returns its
        // default and nothing is cached.
        if(_preferences != null)
        {
            if(!_preferences.open(realm))
            {
                _preferences = null;
            }
        }
    }
    
    /**
     * Get a string.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @return the value associated with the key, or def if not found
     */
    public String getString(final String key, final String def)
    {
        return getPreference(key, def, _stringConverter);
    }
    
    /**
     * Get a string, possibly designating it not to be logged.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @param writeToLog is whether to write this to the log
     * @return the value associated with the key, or def if not found
     */
    public String getString(final String key, final String def, final boolean writeToLog)
    {
        return getPreference(key, def, _stringConverter, writeToLog);
    }
    
    /**
     * Get an int.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @param min is the minimum value the int must be
     * @param max is the maximum value the int must be
     * @return an int value, given the above criteria
     */
    public int getInt(final String key, final int def, final int min, final int max)
    {
        // The range is applied on every call after the cached lookup. The cache keeps the value
        // before ranging, so callers with different bounds each get their own bounds applied.
        final int ret = getInt(key, def);
        
        return StatisticMath.fixToRange(ret, min, max);
    }
    
    /**
     * Get an int.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @return the value associated with the key, or def if not found
     */
    public int getInt(final String key, final int def)
    {
        return getPreference(key, Integer.valueOf(def), _intConverter).intValue();
    }
    
    /**
     * Get a long.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @param min is the minimum value the long must be
     * @param max is the maximum value the long must be
     * @return a long value, given the above criteria
     */
    public long getLong(final String key, final long def, final long min, final long max)
    {
        final long ret = getPreference(key, Long.valueOf(def), _longConverter).longValue();
        
        return StatisticMath.fixToRange(ret, min, max);
    }
    
    /**
     * Get a float.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @param min is the minimum value the float must be
     * @param max is the maximum value the float must be
     * @return a float value, given the above criteria
     */
    public float getFloat(final String key, final float def, final float min, final float max)
    {
        final float ret = getPreference(key, Float.valueOf(def), _floatConverter).floatValue();
        
        return StatisticMath.fixToRange(ret, min, max);
    }

    /**
     * Get a double.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @param min is the minimum value the double must be
     * @param max is the maximum value the double must be
     * @return a double value, given the above criteria
     */
    public double getDouble(final String key, final double def, final double min, final double max)
    {
        final double ret = getPreference(key, Double.valueOf(def), _doubleConverter).doubleValue();
        
        return StatisticMath.fixToRange(ret, min, max);
    }

    /**
     * Get a boolean.
     * 
     * @param key is the key to search for
     * @param def is the value to return if the key is not found
     * @return a boolean value associated with key, or def if not found
     */
    public boolean getBoolean(final String key, final boolean def)
    {
        return getPreference(key, Boolean.valueOf(def), _booleanConverter).booleanValue();
    }

    // reads the cache to get the value from the preferences
    
    private <T> T getPreference(final String key, final T defaultValue, final Converter<T> converter)
    {
        return getPreference(key, defaultValue, converter, true);
    }
    
    @SuppressWarnings("unchecked")
    private <T> T getPreference(
        final String key,
        final T defaultValue,
        final Converter<T> converter,
        final boolean writeToLog)
    {
        T ret = null;
        
        // Without preferences the default is returned and not cached, so each call may pass a
        // different default.
        if(_preferences == null)
        {
            return defaultValue;
        }
        
        // see if the value is cached already
        
        ret = (T)_cache.get(key);
        
        // The cache is keyed only by name. The first read of a key fixes its value and type,
        // including a default that was used. Later calls get that value whatever default they
        // pass. A key must always be read through the same getter type, or the unchecked cast
        // fails when the result is unboxed.
        if(ret != null)
        {
            return ret;
        }
        
        // try to read it from the preferences
        
        final String strValue = _preferences.read(key);
        
        // Both debug lines are skipped when writeToLog is false, so the raw and converted value
        // never reach the log.
        if(writeToLog && _logger.isDebugEnabled())
        {
            _logger.debug("read preference[" + key + "]: " + strValue);
        }
        
        try
        {
            // A missing key and an unparsable value both give the default. For example, "12x" read
            // through getInt gives def.
            ret = (strValue == null) ? defaultValue : converter.convert(strValue);
        }
        catch (NumberFormatException e)
        {
            ret = defaultValue;
        }
        
        if(writeToLog && _logger.isDebugEnabled())
        {
            _logger.debug(key + " = " + strValue + " -> " + ret);
        }
        
        // cache it to avoid reading the value next time
        
        _cache.put(key, ret);
        
        // Values stay cached for the life of this object, so later changes in the preferences are
        // not seen.
        return ret;       
    }
    
    // data
    
    private Preferences _preferences;
    private final Map<String, Object> _cache = new HashMap<String, Object>();   // maps key->value,
                                                                               //   same semantics as the
                                                                               //   normal preferences
}
