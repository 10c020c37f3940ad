package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of host addresses, as a ticket or a request carries them.
 */
public class HostAddresses
{
	private final HostAddress[] addresses;

	public HostAddresses(HostAddress[] addresses)
	{
		this.addresses = addresses.clone();
	}

	public HostAddress[] getAddresses()
	{
		return addresses.clone();
	}

	/**
	 * Returns the addresses of this host's name.
	 */
	public static HostAddresses getLocalAddresses() throws IOException
	{
		InetAddress local = InetAddress.getLocalHost();
		InetAddress[] all = InetAddress.getAllByName(local.getHostName());
		List<HostAddress> list = new ArrayList<HostAddress>();
		for (int i = 0; i < all.length; i++)
			list.add(new HostAddress(all[i]));
		return new HostAddresses(list.toArray(new HostAddress[list.size()]));
	}
}
