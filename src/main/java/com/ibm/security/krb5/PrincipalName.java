package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name: its name type, its components and, when known,
 * its realm. The string form is "component/component@REALM".
 */
public class PrincipalName
{
	private final int nameType;
	private final String[] nameStrings;
	private Realm realm;

	/**
	 * Parses "a/b@REALM"; without an '@' the realm stays unset.
	 */
	public PrincipalName(String name) throws RealmException
	{
		this(name, 0);
	}

	public PrincipalName(String name, int type) throws RealmException
	{
		if (name == null || name.length() == 0)
			throw new RealmException(601, "Empty principal name");
		int at = name.lastIndexOf('@');
		if (at >= 0)
		{
			realm = new Realm(name.substring(at + 1));
			name = name.substring(0, at);
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int slash; (slash = name.indexOf('/', start)) >= 0; start = slash + 1)
			parts.add(name.substring(start, slash));
		parts.add(name.substring(start));
		this.nameStrings = parts.toArray(new String[parts.size()]);
		this.nameType = type;
	}

	public PrincipalName(String[] nameStrings, int type)
	{
		this.nameStrings = nameStrings.clone();
		this.nameType = type;
	}

	public String[] getNameStrings()
	{
		return nameStrings.clone();
	}

	public int getNameType()
	{
		return nameType;
	}

	public Realm getRealm()
	{
		return realm;
	}

	public String getRealmString()
	{
		return realm == null ? null : realm.toString();
	}

	public String getRealmAsString()
	{
		return getRealmString();
	}

	public void setRealm(String realm) throws RealmException
	{
		this.realm = new Realm(realm);
	}

	/**
	 * Returns true when the other name has the same components and, where
	 * both names carry a realm, the same realm.
	 */
	public boolean match(PrincipalName other)
	{
		if (other == null || !Arrays.equals(nameStrings, other.nameStrings))
			return false;
		return realm == null || other.realm == null || realm.toString().equals(other.realm.toString());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameStrings.length; i++)
		{
			if (i > 0)
				sb.append('/');
			sb.append(nameStrings[i]);
		}
		if (realm != null)
			sb.append('@').append(realm);
		return sb.toString();
	}
}
