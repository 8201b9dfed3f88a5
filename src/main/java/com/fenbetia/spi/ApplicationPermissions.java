package com.fenbetia.spi;

/**
 * Permission checks behind a replaceable prototype. Each getInstance call builds a new instance
 * bound to the given environment.
 */
public abstract class ApplicationPermissions
{
	/**
	 * Check if the current application can access location information.
	 */

	public abstract boolean canAccessLocation();

	/**
	 * Check if the current application can access fine location information.
	 */

	public abstract boolean canAccessFineLocation();

	/**
	 * Check if the current application can access phone state.
	 */

	public abstract boolean canAccessPhoneState();

	/**
	 * Clones are used to avoid dependencies to the application context.
	 *
	 * @param env Environment for cloning
	 */

	protected abstract ApplicationPermissions clone(Environment env);

	/**
	 * Find the class implementing the {@link ApplicationPermissions} interface.
	 * 
	 * @param env Environment to use
	 * @return the application permissions implementation
	 */
	public static ApplicationPermissions getInstance(Environment env)
	{
		// Without a prototype, env must be an AndroidEnvironment, because the implementation's
		// constructor casts it.
		if (_prototype == null) return new ApplicationPermissionsImpl(env);

		return _prototype.clone(env);
	}

	/**
	 * Set the prototype to be used when cloning.
	 * 
	 * @param prototype prototype, must not be null, must not use an environment
	 */

	public static void setPrototype(ApplicationPermissions prototype)
	{
		_prototype = prototype;
	}

	private static ApplicationPermissions _prototype;
}
