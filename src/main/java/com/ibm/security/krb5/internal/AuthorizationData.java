package com.ibm.security.krb5.internal;

/**
 * Authorization data (RFC 4120 section 5.2.6): a list of entries.
 */
public class AuthorizationData
{
	public AuthorizationDataEntry[] entries;

	public AuthorizationData(AuthorizationDataEntry[] entries)
	{
		this.entries = entries;
	}
}
