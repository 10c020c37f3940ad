package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An error of the Kerberos application exchange.
 */
public class KrbApErrException extends KrbException
{
	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code)
	{
		super(code);
	}
}
