/*
 * Stand-in for the platform's com.ibm.misc.HexDumpEncoder, which is not on
 * Maven Central: the two members this library calls, written from their
 * callers (trace output of byte arrays).
 */
package com.ibm.misc;

public class HexDumpEncoder
{
	/**
	 * Returns the bytes as hex pairs separated by spaces, on one line.
	 */
	public String encode(byte[] bytes)
	{
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Returns a hex dump of the bytes, sixteen a line, each line ending in a
	 * line separator.
	 */
	public String encodeBuffer(byte[] bytes)
	{
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 16)
		{
			byte[] line = new byte[Math.min(16, bytes.length - i)];
			System.arraycopy(bytes, i, line, 0, line.length);
			sb.append(String.format("%04x: ", i)).append(encode(line)).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
