package com.ibm.security.krb5.internal;

import java.util.Date;

/**
 * A Kerberos time, held in milliseconds since the epoch.
 */
public class KerberosTime
{
	private final long millis;

	public KerberosTime(long millis)
	{
		this.millis = millis;
	}

	public long getTime()
	{
		return millis;
	}

	public Date toDate()
	{
		return new Date(millis);
	}
}
