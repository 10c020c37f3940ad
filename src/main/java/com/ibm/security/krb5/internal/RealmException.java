package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that is missing or malformed.
 */
public class RealmException extends KrbException
{
	private static final long serialVersionUID = 1L;

	public RealmException(int code)
	{
		super(code);
	}

	public RealmException(int code, String message)
	{
		super(message, code);
	}
}
