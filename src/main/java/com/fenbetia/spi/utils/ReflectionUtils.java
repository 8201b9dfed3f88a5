/*
 * Helpers for calling methods that may be absent at run time. MethodWrapper resolves a public
 * method once in its constructor; invoke then calls it and reports the outcome in a Pair instead
 * of throwing. handleInvokeException sorts failures into access errors, which make the wrapper
 * drop its method for good, and other exceptions, which leave it in place for later calls.
 */
package com.fenbetia.spi.utils;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Pair;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionUtils
{
    // Looks a method up once by reflection and invokes it on demand;
    // a method that is missing or inaccessible is simply not called.
    public static class MethodWrapper<T>
    {
        public MethodWrapper(Logger logger, Class<?> clazz, String methodName,
                                      Class<?>... parameterTypes) {
            _logger = logger;
            // The parameter list is formatted into the log text only when debug logging is on;
            // otherwise just the name is kept.
            _logStr = _logger.isDebugEnabled() ? methodName + " " + Arrays.asList(parameterTypes) : methodName;

            try {
                // getMethod finds only public methods, including inherited ones.
                _method = clazz.getMethod(methodName, parameterTypes);
                ensureAccessible(_method);
                if (_logger.isDebugEnabled()) { _logger.debug("found " + _logStr); }
            }
            catch (NoSuchMethodException nsme) {
                _method = null;
                if (_logger.isDebugEnabled()) { _logger.debug(_logStr + " not found"); }
            }
            catch (SecurityException se) {
                _method = null;
                if (_logger.isDebugEnabled()) { _logger.debug(_logStr + " inaccessible"); }
            }
        }

        // The Pair<Boolean, T> tracks whether the method was invoked successfully,
        // and if it was, its return value.
        public Pair<Boolean, T> invoke(Object obj, Object... args) {
            if (_method == null) {
                // The method was never found, or was dropped after an access failure, so nothing
                // is called.
                return Pair.create(false, null);
            }

            try {
                @SuppressWarnings("unchecked")
                T ret = (T)_method.invoke(obj, args);
                return Pair.create(true, ret);
            }
            catch (Throwable e) {
                if (!handleInvokeException(_logger, _logStr, e)) {
                    // After an access failure, later calls return (false, null) at once and
                    // foundMethod reports false.
                    _method = null;
                }
            }

            return Pair.create(false, null);
        }

        public boolean foundMethod() {
            return _method != null;
        }

        private final Logger _logger;
        private final String _logStr;
        private Method _method;
    }


    /**
     * Returns true when the method may be tried again and false for access errors. Exceptions
     * thrown inside the called method arrive wrapped in InvocationTargetException and so count as
     * retryable.
     */
    public static boolean handleInvokeException(Logger logger, String logStr, Throwable e) {
        if (e instanceof IllegalAccessException || e instanceof SecurityException) {
            if (logger.isDebugEnabled()) { logger.debug(logStr + " inaccessible", e); }
            return false;
        } else {
            if (logger.isDebugEnabled()) { logger.debug("exception in " + logStr, e); }
            return true;
        }
    }

    public static void ensureAccessible(Method method) {
        // setAccessible can itself throw SecurityException; in the MethodWrapper constructor that
        // is caught like a missing method.
        if (!method.isAccessible()) { method.setAccessible(true); }
    }
}
