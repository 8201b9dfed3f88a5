/*
 * Abstract Wi-Fi adapter with a factory. getWifiAdapter builds a WifiAdapterImpl for the
 * environment unless a prototype is set, in which case the prototype clones itself for that
 * environment. NULL_WIFI_ADAPTER reports disabled, closed and idle, finds no access points and
 * ignores commands; its clone returns itself. setPrototype affects only adapters requested after
 * it, and passing null restores the WifiAdapterImpl path.
 */
package com.fenbetia.spi.wifi;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

import java.util.List;

public abstract class WifiAdapter extends AbstractEventSource
{
	/**
	 * Package-private, so subclasses must live in this package.
	 */
	WifiAdapter() throws WifiNotAvailableException
	{
	}

	public abstract String getHardwareAddress();

	/**
	 * Results go into the caller's list; the null adapter leaves it untouched.
	 */
	public abstract void getScannedAccessPoints(List<ScannedAccessPoint> scanResults);

	public abstract boolean startScan();

	public abstract boolean isScanInProgress();

	public abstract void open();

	public abstract boolean isOpen();

	public abstract void enable();

	public abstract void disable();

	public abstract boolean isEnabled();
	
	public abstract boolean isEnabling();
	
	public abstract boolean isConnected();

	public abstract void close();

	public abstract String description();

	protected abstract WifiAdapter clone(Environment environment) throws WifiNotAvailableException;

	public static WifiAdapter getWifiAdapter(Environment environment) throws WifiNotAvailableException
	{
		if (_prototype == null)
		{
			return new WifiAdapterImpl(environment);
		}
		else
		{
			// A prototype may return itself, as the null adapter does, so callers can end up
			// sharing one instance.
			return _prototype.clone(environment);
		}
	}

	private static final class NullWifiAdapterImpl extends WifiAdapter
	{
		NullWifiAdapterImpl() throws WifiNotAvailableException
		{
		}

		@Override
		protected WifiAdapter clone(Environment environment) throws WifiNotAvailableException
		{
			// Every request through this prototype yields the same shared instance.
			return this;
		}

		public void close()
		{
		}

		public String description()
		{
			return "NULL_WIFI_ADAPTER";
		}

		public void disable()
		{
		}

		public void enable()
		{
		}

		public void getScannedAccessPoints(List<ScannedAccessPoint> scanResults)
		{
			// In case of NULL_WIFI_ADAPTER, nothing to do, as there are no access points.
		}

		public String getHardwareAddress()
		{
			// Callers must handle a null hardware address.
			return null;
		}

		public boolean isEnabled()
		{
			return false;
		}

		public boolean isEnabling() {
			return false;
		}
		
		public boolean isOpen()
		{
			return false;
		}

		public void open()
		{
		}

		public boolean startScan()
		{
			return false;
		}

		public boolean isScanInProgress()
		{
			return false;
		}

		public boolean isConnected()
		{
			return false;
		}
	}

	public static final WifiAdapter	NULL_WIFI_ADAPTER;

	public static void setPrototype(WifiAdapter prototype)
	{
		_prototype = prototype;
	}

	private static WifiAdapter	_prototype	= null;

	static
	{
		// A temporary is used because a static final field may be assigned only once, which
		// assigning it inside the try and again in the catch would break.
		WifiAdapter newNullWifiAdapter = null;
		try
		{
			newNullWifiAdapter = new NullWifiAdapterImpl();
		}
		catch (WifiNotAvailableException e)
		{
			// With assertions off, a failure here would leave NULL_WIFI_ADAPTER null.
			assert (false); // should never happen
		}
		NULL_WIFI_ADAPTER = newNullWifiAdapter;
	}
}
