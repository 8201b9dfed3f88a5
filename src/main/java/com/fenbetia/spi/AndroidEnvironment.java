package com.fenbetia.spi;

import android.content.Context;
import android.os.WorkSource;
import android.provider.Settings;

public class AndroidEnvironment implements Environment
{
	/**
	 * Create an environment
	 * 
	 * @param context the application context, cannot be null
	 */

	public AndroidEnvironment(Context context)
	{
		// Fails at construction rather than on the first later use of the context.
		if (context == null) throw new NullPointerException("a valid Context is required");
		// ensure we do not capture an activity or a service -- we want to be linked to the
		// application only
		if (context.getApplicationContext() != null) _context = context.getApplicationContext();
		else _context = context;
	}

	/**
	 * Get the application context
	 */

	public Context getContext()
	{
		return _context;
	}

	public String getDeviceId()
	{
		// ANDROID_ID comes back as a string, so its length is checked directly.
		final String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// check literal length of ANDROID_ID since it is returned as a string (meh)
		if (deviceId == null || deviceId.length() < 10 || deviceId.equals(EMULATOR_ANDROID_ID))
		{
			// Null means no usable id: missing, under 10 characters, or equal to
			// EMULATOR_ANDROID_ID. Callers must handle it.
			return null;
		}

		return deviceId;
	}

	/**
	 * @param ws worksource for accounting
	 */

	public void setWorkSource(WorkSource ws)
	{
		// Stores a copy, so later changes the caller makes to ws do not reach this object.
		_ws = new WorkSource(ws);
	}

	/**
	 * @return worksource, may be null
	 */

	public WorkSource getWorkSource()
	{
		return _ws;
	}

	private final Context _context;

	/**
	 * Volatile so that a value set on one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile WorkSource _ws;

	private static final String EMULATOR_ANDROID_ID = "9774d56d682e549c";
}
