package com.ibm.security.krb5;

/**
 * A Kerberos error, carrying an error code (RFC 4120 section 7.5.9 or one of
 * the library's own).
 */
public class KrbException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public KrbException(int code)
	{
		super("Kerberos error " + code);
		this.returnCode = code;
	}

	public KrbException(String message, int code)
	{
		super(message);
		this.returnCode = code;
	}

	public int returnCode()
	{
		return returnCode;
	}
}
