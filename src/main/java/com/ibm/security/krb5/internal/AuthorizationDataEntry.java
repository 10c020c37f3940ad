package com.ibm.security.krb5.internal;

/**
 * One element of authorization data (RFC 4120 section 5.2.6): its ad-type and
 * its ad-data.
 */
public class AuthorizationDataEntry
{
	public int adType;
	public byte[] adData;

	public AuthorizationDataEntry(int type, byte[] data)
	{
		this.adType = type;
		this.adData = data;
	}
}
