package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism-independent token framing of RFC 2743 section 3.1: the tag
 * 0x60, a DER length, the mechanism's OID, then the inner token.
 */
public class TokenHeader
{
	private Oid mechanism;
	private byte[] mechToken;

	/**
	 * Frames an inner token of the given mechanism.
	 */
	public TokenHeader(Oid mechanism, byte[] mechToken)
	{
		this.mechanism = mechanism;
		this.mechToken = mechToken;
	}

	/**
	 * Reads a framed token from an array.
	 *
	 * @param token the framed token
	 * @param readMechToken true to read the inner token too, false for the header alone
	 */
	public TokenHeader(byte[] token, boolean readMechToken) throws GSSException, IOException
	{
		this(new ByteArrayInputStream(token), readMechToken);
	}

	/**
	 * Reads a framed token from a stream.
	 *
	 * @param is the stream holding the framed token
	 * @param readMechToken true to read the inner token too, false for the header alone
	 */
	public TokenHeader(InputStream is, boolean readMechToken) throws GSSException, IOException
	{
		if (readByte(is) != 0x60)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		int length = readLength(is);
		if (readByte(is) != 0x06)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		int oidLength = readLength(is);
		byte[] oid = new byte[2 + oidLength];
		oid[0] = 0x06;
		oid[1] = (byte) oidLength;
		readFully(is, oid, 2, oidLength);
		mechanism = new Oid(oid);
		if (readMechToken)
		{
			int innerLength = length - oid.length;
			if (innerLength < 0)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			mechToken = new byte[innerLength];
			readFully(is, mechToken, 0, innerLength);
		}
	}

	public Oid getMechanism()
	{
		return mechanism;
	}

	public byte[] getMechToken()
	{
		return mechToken;
	}

	/**
	 * Returns the framed token.
	 */
	public byte[] asn1Encode() throws GSSException
	{
		byte[] oid = mechanism.getDER();
		int length = oid.length + mechToken.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x60);
		if (length < 0x80)
			out.write(length);
		else
		{
			int n = 0;
			for (int l = length; l > 0; l >>>= 8)
				n++;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.write(oid, 0, oid.length);
		out.write(mechToken, 0, mechToken.length);
		return out.toByteArray();
	}

	private static int readByte(InputStream is) throws IOException
	{
		int b = is.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private static int readLength(InputStream is) throws IOException, GSSException
	{
		int b = readByte(is);
		if (b < 0x80)
			return b;
		int n = b & 0x7f;
		if (n == 0 || n > 3)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		int length = 0;
		for (int i = 0; i < n; i++)
			length = (length << 8) | readByte(is);
		return length;
	}

	private static void readFully(InputStream is, byte[] b, int off, int len) throws IOException
	{
		while (len > 0)
		{
			int n = is.read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}
}
