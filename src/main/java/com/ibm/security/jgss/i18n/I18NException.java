/*
 * Each throw method formats its message key through the general PropertyResource instance and
 * throws the matching exception. The overloads without arguments pass null, so the key comes back
 * unformatted.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws the library's exceptions with the text of a message key, formatted
 * through PropertyResource.
 */
public class I18NException
{
	/**
	 * Shared by every throw method. A null args array returns the key as is, so "no encryption
	 * key" stays "no encryption key".
	 */
	private static String text(String key, Object[] args)
	{
		return PropertyResource.getGeneralInstance().getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException
	{
		throw new GSSException(major, minor, text(key, args));
	}

	public static void throwIllegalArgumentException(String key)
	{
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args)
	{
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwIOException(String key) throws IOException
	{
		throwIOException(key, null);
	}

	public static void throwIOException(String key, Object[] args) throws IOException
	{
		throw new IOException(text(key, args));
	}

	public static void throwRuntimeException(String key)
	{
		// Only a bare key is taken here, so the message is the unformatted key.
		throw new RuntimeException(text(key, null));
	}
}
