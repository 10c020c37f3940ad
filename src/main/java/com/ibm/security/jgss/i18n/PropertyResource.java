package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * Formats the library's message keys. The keys are hidden (blank) in this
 * build and no message texts ship, so a key formats as itself with its
 * arguments filled in.
 */
public class PropertyResource
{
	private static final PropertyResource general = new PropertyResource();

	public static PropertyResource getGeneralInstance()
	{
		return general;
	}

	public String getFormattedString(String key, Object[] args)
	{
		if (key == null)
			return null;
		return args == null ? key : MessageFormat.format(key, args);
	}
}
