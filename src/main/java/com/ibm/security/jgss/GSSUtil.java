package com.ibm.security.jgss;

/**
 * Switches of the GSS-API mechanism.
 */
public class GSSUtil
{
	/**
	 * Returns true when RFC 2478 behaviour is asked for through the system
	 * property com.ibm.security.jgss.rfc2478; off by default.
	 */
	public static boolean is2478Behavior()
	{
		return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
	}
}
