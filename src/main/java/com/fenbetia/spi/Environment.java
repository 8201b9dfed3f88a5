package com.fenbetia.spi;

/**
 * An environment defines the context in which the engine runs.
 */

public interface Environment
{
	/**
	 * A unique device identifier.
	 */

	String getDeviceId();
}
