package com.ibm.security.krb5.internal;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address of RFC 4120: an address type (2 for IPv4, 24 for IPv6) and
 * the address bytes.
 */
public class HostAddress
{
	public int addrType;
	public byte[] address;

	/**
	 * Makes the address of an internet address; null gives no address
	 * (type 0, no bytes).
	 */
	public HostAddress(InetAddress inetAddress)
	{
		if (inetAddress != null)
		{
			addrType = inetAddress instanceof Inet4Address ? 2 : 24;
			address = inetAddress.getAddress();
		}
	}

	public HostAddress(int type, byte[] address)
	{
		this.addrType = type;
		this.address = address;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof HostAddress))
			return false;
		HostAddress other = (HostAddress) o;
		return addrType == other.addrType && Arrays.equals(address, other.address);
	}

	@Override
	public int hashCode()
	{
		return addrType * 31 + Arrays.hashCode(address);
	}
}
