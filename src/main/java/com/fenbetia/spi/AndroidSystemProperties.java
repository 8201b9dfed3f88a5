/*
 * Reads Android system properties by reflection on the android.os.SystemProperties class, whose
 * methods are looked up once in the static initializer. Both get and getInt go through the shared
 * invoke helper. When a method could not be resolved, get returns null and getInt returns the
 * caller's default.
 */
package com.fenbetia.spi;

import com.fenbetia.spi.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AndroidSystemProperties
{
	public static String get(String name)
	{
		return invoke(_get, name);
	}

	public static int getInt(String name, int def)
	{
		// invoke yields null when the method is unresolved or access is denied, and unboxing that
		// null would throw, so null falls back to def.
		Integer i = invoke(_getInt, name, def);
		return i == null ? def : i;
	}

	@SuppressWarnings("unchecked")
	private static <T> T invoke(final Method method, final Object... args)
	{
		if (method == null) return null;
		try
		{
			// Both target methods are static, so the receiver is null; the unchecked cast to T
			// fails only at the caller's assignment if the type does not match.
			return (T) method.invoke(null, args);
		}
		catch (IllegalArgumentException e)
		{
			_logger.error(method.toString(), e);
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			_logger.debug(method.toString(), e);
			return null;
		}
		catch (InvocationTargetException e)
		{
			// Unwraps what the property method itself threw: Errors and RuntimeExceptions are
			// rethrown unchanged, checked exceptions are wrapped.
			final Throwable t = e.getTargetException();
			_logger.warn(method.toString(), t);
			if (t instanceof Error) throw (Error) t;
			else if (t instanceof RuntimeException) throw (RuntimeException) t;
			else throw new RuntimeException(t);
		}
	}

	private static final Logger _logger = Logger.getLogger(AndroidSystemProperties.class);

	private static final Method _get;
	private static final Method _getInt;

	static
	{
		// Locals let the final fields be assigned exactly once even if the lookup throws partway;
		// if get resolves but getInt does not, only getInt falls back.
		Method get = null;
		Method getInt = null;
		try
		{
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			get = clazz.getMethod("get", String.class);
			getInt = clazz.getMethod("getInt", String.class, int.class);
		}
		catch (Throwable t)
		{
			_logger.debug("android.os.SystemProperties", t);
		}
		_get = get;
		_getInt = getInt;
		_logger.debug("android.os.SystemProperties#get = " + _get);
		_logger.debug("android.os.SystemProperties#getInt = " + _getInt);
	}
}
