package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

/**
 * Trace output of the GSS-API mechanism. Tracing is off unless the system
 * property com.ibm.security.jgss.debug gives a level: messages of that level
 * and below are written to standard error.
 */
public class Debug
{
	private static final int level = Integer.getInteger("com.ibm.security.jgss.debug", 0).intValue();

	public Debug()
	{
	}

	public boolean on(int level)
	{
		return level <= Debug.level;
	}

	public boolean on()
	{
		return Debug.level > 0;
	}

	public void out(int level, String message)
	{
		if (on(level))
			System.err.println(message);
	}

	public void out(int level, byte[] bytes)
	{
		if (on(level))
			System.err.print(new HexDumpEncoder().encodeBuffer(bytes));
	}
}
