/*
 * Holds compile-time constants that select build options, such as the logger kind, the minimum log
 * level and the Wi-Fi and cell test settings. summaryString renders a subset of them as one
 * bracketed line for logging. The class is abstract and its constructor is private, so no instance
 * can be made.
 */
package com.fenbetia.spi;

@SuppressWarnings("unused")
public abstract class _SkyhookBuildConfiguration
{
	/**
	 * Build configurations that will be active
	 */

	public static final String configuration = "generic, genericJava, private, android, androidNative, androidSdk, disableProfiling, debug";

	public static final boolean allowSetPrototypes = true;

	/**
	 * The logger kinds that loggerType chooses among.
	 */
	public static enum LoggerType
	{
		STDOUT, FILE, BUILT_IN, NULL
	}

	/**
	 * See {@link com.fenbetia.spi.logging.Logger}.
	 */

	public static final LoggerType loggerType = LoggerType.BUILT_IN;

	public static final String minLogLevel = "DEBUG";
	/**
	 * See {@link com.fenbetia.spi.logging.Logger}.
	 */

	public static final boolean ignoreLogConfFile = false;

	/**
	 * Only used if the file logger is the active implementation.
	 */

	public static final String logFilePath = "/sdcard/wpslog.txt";

	public static final boolean enableInternalLogging = false;

	public static final boolean forceEnableWifi = true;
	public static final boolean disableWifiIfConnected = true;
	public static final String wifiTestFile = "/sdcard/test_wifi.gz";
	public static final String getScanResultsMethod = null;
	public static final String gsmTestFile = "/sdcard/test_cell.gz";
	public static final long noSatIgnorePeriod = 2000;
	public static final boolean noGpsProviderInjection = false;
	public static final boolean useGoogleFallback = false;
	public static final boolean useInflightFallback = true;
	public static final String username = null;
	public static final String realm = null;
	public static final boolean profiling = false;

	/**
	 * Builds the summary in a StringBuilder whose 256-character starting capacity grows as needed.
	 * ignoreLogConfFile, enableInternalLogging, the test file paths, username, realm and profiling
	 * are not included. logFilePath is appended only when loggerType is FILE, so with BUILT_IN it
	 * is left out. A null getScanResultsMethod is appended as the text null.
	 */
	public static String summaryString()
	{
		return new StringBuilder(256)
				.append("[build.configuration=")
				.append(configuration)
				.append(", allowSetPrototypes=")
				.append(allowSetPrototypes)
				.append(", loggerType=")
				.append(loggerType)
				.append(", minLogLevel=")
				.append(minLogLevel)
				.append(loggerType == LoggerType.FILE ? ", logFilePath=" + logFilePath : "")
				.append(", forceEnableWifi=")
				.append(forceEnableWifi)
				.append(", disableWifiIfConnected=")
				.append(disableWifiIfConnected)
				.append(", getScanResultsMethod=")
				.append(getScanResultsMethod)
				.append(", noSatIgnorePeriod=")
				.append(noSatIgnorePeriod)
				.append(", noGpsProviderInjection=")
				.append(noGpsProviderInjection)
				.append(", useGoogleFallback=")
				.append(useGoogleFallback)
				.append(", useInflightFallback=")
				.append(useInflightFallback)
				.append("]")
				.toString();
	}

	private _SkyhookBuildConfiguration()
	{
	}
}
