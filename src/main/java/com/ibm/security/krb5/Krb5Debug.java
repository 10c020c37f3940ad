package com.ibm.security.krb5;

/**
 * Trace output of the Kerberos classes. Tracing is off unless the system
 * property com.ibm.security.krb5.debug gives a level: messages of that level
 * and below are written to standard error behind the prefix.
 */
public class Krb5Debug
{
	private static final int level = Integer.getInteger("com.ibm.security.krb5.debug", 0).intValue();

	private final String prefix;

	public Krb5Debug(String prefix)
	{
		this.prefix = prefix;
	}

	public static boolean on(int level)
	{
		return level <= Krb5Debug.level;
	}

	public void out(int level, String message)
	{
		if (on(level))
			System.err.println(prefix + message);
	}
}
