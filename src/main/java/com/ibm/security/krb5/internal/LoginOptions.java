package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The options a cached ticket must carry to be used for a login: the
 * KDCOptions bits whose ticket flags have the same numbers (1 forwardable,
 * 3 proxiable, 8 renewable, ...).
 */
public class LoginOptions extends KDCOptions
{
	public LoginOptions()
	{
	}

	public LoginOptions(boolean[] bits)
	{
		super(bits);
	}
}
