/*
 * Holds a realm name. A null or empty name is rejected with RealmException code 601, and toString
 * returns the name unchanged.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm
{
	private final String name;

	public Realm(String name) throws RealmException
	{
		if (name == null || name.length() == 0)
			throw new RealmException(601, "Empty realm name");
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
