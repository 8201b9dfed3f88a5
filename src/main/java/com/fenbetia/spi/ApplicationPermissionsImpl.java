/*
 * Answers permission checks by asking the Android context of the given environment whether the
 * calling process or this app holds each permission. clone builds a fresh instance against another
 * environment, which ApplicationPermissions.getInstance uses when a prototype is set.
 */
package com.fenbetia.spi;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationPermissionsImpl extends ApplicationPermissions
{
	public ApplicationPermissionsImpl(Environment enviroment)
	{
		// Only an AndroidEnvironment works here; any other Environment makes this cast throw
		// ClassCastException.
		_context = ((AndroidEnvironment) enviroment).getContext();
	}

	public boolean canAccessLocation()
	{
		// either coarse or fine location permission is enough
		return isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")
				|| isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
	}

	public boolean canAccessFineLocation()
	{
		// check the permission that includes GPS provider
		return isPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
	}

	public boolean canAccessPhoneState()
	{
		return isPermissionGranted("android.permission.READ_PHONE_STATE");
	}

	@Override
	protected ApplicationPermissions clone(Environment env)
	{
		return new ApplicationPermissionsImpl(env);
	}

	private boolean isPermissionGranted(String permission)
	{
		// Any result other than PERMISSION_GRANTED counts as not granted.
		return _context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private final Context _context;
}
