/*
 * A buffered output stream that writes ints and shorts big-endian, single bytes, and strings as a
 * four-byte length followed by their encoded bytes. The static initializer picks the charset for
 * writeString using the same property-driven, three-way choice as KrbInputStream. Data stays in
 * the buffer until flush or close.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KrbOutputStream extends BufferedOutputStream {
	protected int version;
	private static Charset charset;

	// Chooses the charset used to encode strings from system properties
	static {
		String s = "";
		int n = -1;
		while (true) {
			// n starts at -1, so the default branch runs first and moves to state 0, 1 or 2
			// through continue. Each of those states assigns charset and ends the loop.
			final String decoded = decode(prepare(s));
			switch (n) {
			case 0: {
				final String property = System.getProperty(decoded);
				int n2;
				String s2;
				if (property != null && property.equalsIgnoreCase("")) {
					s2 = "";
					n2 = -1;
				} else if (CharsetCheck.useAlternate()) {
					s2 = "";
					n2 = 0;
				} else {
					s2 = "";
					n2 = 1;
				}
				final String name = decode(prepare(s2));
				switch (n2) {
				case 0: {
					charset = Charset.forName(name);
					break;
				}
				case 1: {
					charset = Charset.forName(name);
					break;
				}
				default: {
					charset = Charset.forName(name);
					break;
				}
				}
				break;
			}
			case 1: {
				charset = decoded.length() == 0 ? Charset.defaultCharset() : Charset.forName(decoded);
				break;
			}
			case 2: {
				charset = decoded.length() == 0 ? Charset.defaultCharset() : Charset.forName(decoded);
				break;
			}
			default: {
				// A match on the system property leads to state 0, which reads the property again
				// and picks one of three names. Otherwise CharsetCheck.useAlternate() chooses
				// between states 1 and 2.
				if (decoded.length() > 0 && System.getProperty(decoded).equals(decode(prepare("")))) {
					s = "";
					n = 0;
					continue;
				}
				if (CharsetCheck.useAlternate()) {
					s = "";
					n = 1;
					continue;
				}
				s = "";
				n = 2;
				continue;
			}
			}
			break;
		}
	}
	
	public KrbOutputStream(final OutputStream out) {
		super(out);
		// version defaults to 0x0503, the same starting value KrbInputStream gives lastShort.
		this.version = 0x0503;
	}

	public KrbOutputStream(final OutputStream outputStream, final int version) {
		super(outputStream);
		this.version = version;
	}

	public void writeInt(final int n) throws IOException {
		this.writeRawInt(n);
	}

	public void writeShort(final int n) throws IOException {
		this.writeRawShort(n);
	}

	public void writeByte(final int n) throws IOException {
		// Only the low 8 bits are written; for example, 0x1FF writes the byte 0xFF.
		this.write(n & 0xFF);
	}

	protected void writeRawInt(final int n) throws IOException {
		final byte[] b = new byte[4];
		// Most significant byte first; for example, 258 is written as 00 00 01 02, which
		// KrbInputStream.readRawInt reads back as 258.
		b[0] = (byte)(n >>> 24);
		b[1] = (byte)(n >>> 16);
		b[2] = (byte)(n >>> 8);
		b[3] = (byte)n;
		this.write(b, 0, 4);
	}

	protected void writeRawShort(final int n) throws IOException {
		final byte[] b = new byte[2];
		// Only the low 16 bits are kept; for example, 0x12345 is written as 23 45.
		b[0] = (byte)(n >>> 8);
		b[1] = (byte)n;
		this.write(b, 0, 2);
	}

	protected void writeString(final String s) throws IOException {
		// A null string is written as a zero length with no body, the same bytes an empty string
		// produces.
		if (s == null) {
			this.writeInt(0);
			return;
		}
		// The length prefix counts encoded bytes, not characters, so multi-byte characters make it
		// larger than s.length().
		final byte[] bytes = s.getBytes(KrbOutputStream.charset);
		this.writeInt(bytes.length);
		if (bytes.length > 0) {
			this.write(bytes);
		}
	}
	
	// Masks the first character of one-character strings
	private static char[] prepare(final String s) {
		final char[] charArray = s.toCharArray();
		char[] array = charArray;
		int length;
		char[] array2;
		do {
			length = array.length;
			array2 = charArray;
			if (length != 1) {
				return array2;
			}
			array2 = (array = array2);
		} while (length == 0);
		array2 = array;
		final char[] array3 = array;
		final int n = 0;
		// Only a one-character array is changed, by XORing it with 'Z'. Arrays of any other length
		// are returned as they are.
		array3[n] ^= 'Z';
		return array2;
	}
	
	// XORs every character with a repeating five-value key
	private static String decode(final char[] array) {
		final int length = array.length;
		int n = 0;
		char[] array2 = array;
		int n2 = length;
		int n3 = (n2 != 1) ? 1 : 0;
		while (true) {
			if (n3 != 0) {
				if ((n2 = n2) <= n) {
					break;
				}
				n3 = 0;
				continue;
			}
			char[] array3 = array2;
			int n4 = n;
			while (true) {
				final char c = array3[n4];
				int n5 = 0;
				// Key by index mod 5: 0→112, 1→16, 2→73, 3→40, 4→90; for example, index 9 gives 4
				// and uses 90.
				switch (n % 5) {
				case 0: {
					n5 = 112;
					break;
				}
				case 1: {
					n5 = 16;
					break;
				}
				case 2: {
					n5 = 73;
					break;
				}
				case 3: {
					n5 = 40;
					break;
				}
				default: {
					n5 = 90;
					break;
				}
				}
				array3[n4] = (char)(c ^ n5);
				++n;
				n2 = n2;
				if (n2 != 0) {
					n3 = 1;
					break;
				}
				array3 = array2;
				n4 = n2;
			}
		}
		// The array is changed in place and then interned; the array passed in is the copy that
		// prepare() got from toCharArray().
		return new String(array2).intern();
	}
}
