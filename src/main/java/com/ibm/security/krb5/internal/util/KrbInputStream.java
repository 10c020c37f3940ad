/*
 * A buffered input stream that reads big-endian shorts and ints, and length-prefixed byte arrays
 * and strings. Class loading fills a table of message texts and picks the charset that readString
 * uses to turn bytes into text. Both steps pass each literal through prepare() and then decode().
 * readString depends on readByteArray, which reads a four-byte length with readInt and then that
 * many bytes. It returns null for a zero length, so an empty field comes back as null. These
 * methods match KrbOutputStream, which writes an int length and then the bytes.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KrbInputStream extends BufferedInputStream {
	protected int lastShort;
	private boolean bigEndian;
	private static Charset charset;
	private static final String[] strings;
	
	static {
		// A state machine fills slots 0 to 10 in order: the default state writes slot 0, and state
		// k writes slot k+1. State 9 publishes the table to strings and leaves n2 at -1 for the
		// charset loop below.
		final String[] array = new String[11];
		String[] array2 = array;
		int n = 0;
		String s = "";
		int n2 = -1;
		String value;
		while (true) {
			value = decode(prepare(s));
			switch (n2) {
			case 0: {
				array2[n] = value;
				array2 = array;
				n = 2;
				s = "";
				n2 = 1;
				continue;
			}
			case 1: {
				array2[n] = value;
				array2 = array;
				n = 3;
				s = "";
				n2 = 2;
				continue;
			}
			case 2: {
				array2[n] = value;
				array2 = array;
				n = 4;
				s = "";
				n2 = 3;
				continue;
			}
			case 3: {
				array2[n] = value;
				array2 = array;
				n = 5;
				s = "";
				n2 = 4;
				continue;
			}
			case 4: {
				array2[n] = value;
				array2 = array;
				n = 6;
				s = "";
				n2 = 5;
				continue;
			}
			case 5: {
				array2[n] = value;
				array2 = array;
				n = 7;
				s = "";
				n2 = 6;
				continue;
			}
			case 6: {
				array2[n] = value;
				array2 = array;
				n = 8;
				s = "";
				n2 = 7;
				continue;
			}
			case 7: {
				array2[n] = value;
				array2 = array;
				n = 9;
				s = "";
				n2 = 8;
				continue;
			}
			case 8: {
				array2[n] = value;
				array2 = array;
				n = 10;
				s = "";
				n2 = 9;
				continue;
			}
			case 9: {
				array2[n] = value;
				strings = array;
				s = "";
				n2 = -1;
				break;
			}
			default: {
				array2[n] = value;
				array2 = array;
				n = 1;
				s = "";
				n2 = 0;
				continue;
			}
			}
			break;
		}
		// Chooses the charset used to decode strings from system properties
		while (true) {
			final String decoded = decode(prepare(s));
			switch (n2) {
			case 0: {
				final String property = System.getProperty(decoded);
				int n3;
				String s3;
				// State 0 reads the property a second time and picks one of three charset names.
				// The choice depends on whether the value matches case-insensitively, and
				// otherwise on CharsetCheck.useAlternate().
				if (property != null && property.equalsIgnoreCase("")) {
					s3 = "";
					n3 = -1;
				} else if (CharsetCheck.useAlternate()) {
					s3 = "";
					n3 = 0;
				} else {
					s3 = "";
					n3 = 1;
				}
				final String name = decode(prepare(s3));
				switch (n3) {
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
				// A zero-length decoded name falls back to the platform default charset rather
				// than calling Charset.forName.
				charset = decoded.length() == 0 ? Charset.defaultCharset() : Charset.forName(decoded);
				break;
			}
			case 2: {
				charset = decoded.length() == 0 ? Charset.defaultCharset() : Charset.forName(decoded);
				break;
			}
			default: {
				// The charset step starts here with n2 = -1 and moves to state 0, 1 or 2 through
				// continue. Each of those states assigns charset and ends the loop.
				if (decoded.length() > 0 && System.getProperty(decoded).equals(decode(prepare("")))) {
					s = "";
					n2 = 0;
					continue;
				}
				if (CharsetCheck.useAlternate()) {
					s = "";
					n2 = 1;
					continue;
				}
				s = "";
				n2 = 2;
				continue;
			}
			}
			break;
		}
	}

	public KrbInputStream(final InputStream in) {
		super(in);
		// lastShort starts at 0x0503 until readShortField stores a value read from the stream.
		this.lastShort = 0x0503;
		this.bigEndian = true;
	}

	/**
	 * Reads exactly length bytes, or throws EOFException, and packs them in the order set by
	 * bigEndian. For example, the bytes 01 02 give 0x0102 = 258 big-endian and 0x0201 = 513
	 * little-endian.
	 */
	public int readUnsigned(final int length) throws IOException {
		final byte[] bytes = new byte[length];
		new DataInputStream(this).readFully(bytes, 0, length);
		int value = 0;
		for (int i = 0; i < length; ++i) {
			if (this.bigEndian) {
				value |= (bytes[i] & 0xFF) << (length - i - 1) * 8;
			} else {
				value |= (bytes[i] & 0xFF) << i * 8;
			}
		}
		return value;
	}

	/**
	 * readShort and readInt always decode big-endian, whatever bigEndian holds.
	 */
	public int readShort() throws IOException {
		return this.readRawShort();
	}

	public int readInt() throws IOException {
		return this.readRawInt();
	}

	/**
	 * Same as readShort, but also remembers the value in lastShort.
	 */
	public int readShortField() throws IOException {
		this.lastShort = this.readRawShort();
		return this.lastShort;
	}

	protected int readRawInt() throws IOException {
		final byte[] array = new byte[4];
		new DataInputStream(this).readFully(array, 0, 4);
		// Bytes 00 00 01 02 give 258. A set top bit gives a negative int, which readByteArray
		// rejects as a length.
		return ((0xFF & array[3]) | (0xFF & array[2]) << 8 | (0xFF & array[1]) << 16) | (0xFF & array[0]) << 24;
	}

	protected int readRawShort() throws IOException {
		final byte[] array = new byte[2];
		new DataInputStream(this).readFully(array, 0, 2);
		// The result is unsigned, in the range 0 to 65535, because both bytes are masked before
		// they are combined.
		return (0xFF & array[1]) | (0xFF & array[0]) << 8;
	}

	protected String readString() throws IOException {
		final byte[] byteArray = this.readByteArray();
		if (byteArray != null) {
			// An empty or null array gives null, never an empty String.
			String s = new String(byteArray, KrbInputStream.charset);
			if (Krb5Debug.on(9)) {
				final Krb5Debug krb5Debug = new Krb5Debug(KrbInputStream.strings[8] + Thread.currentThread().getName() + KrbInputStream.strings[10]);
				krb5Debug.out(9, KrbInputStream.strings[9] + s);
			}
			return s;
		}
		return null;
	}

	protected byte[] readByteArray() throws IOException {
		final int length = this.readInt();
		// The length prefix must not be negative, and it must not exceed available(), the bytes
		// that can be read now without blocking. A length that is too large fails before any array
		// is allocated.
		if (length < 0) {
			throw new IOException(KrbInputStream.strings[2] + length);
		}
		if (length > this.available()) {
			throw new IOException(KrbInputStream.strings[5] + length);
		}
		if (length > 0) {
			final byte[] b = new byte[length];
			// A single read() may return fewer bytes than asked for, and here a short read is an
			// error rather than a reason to retry.
			final int read = this.read(b, 0, length);
			if (read != length) {
				throw new IOException(KrbInputStream.strings[4] + length + KrbInputStream.strings[7] + read + KrbInputStream.strings[6]);
			}
			if (Krb5Debug.on(9)) {
				final Krb5Debug krb5Debug = new Krb5Debug(KrbInputStream.strings[3] + Thread.currentThread().getName() + KrbInputStream.strings[0]);
				krb5Debug.out(9, KrbInputStream.strings[1] + new HexDumpEncoder().encodeBuffer(b));
			}
			return b;
		}
		else {
			// A zero length yields null, so a null string and an empty string written by
			// KrbOutputStream both read back as null.
			return null;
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
			// Only a one-character array is changed, by XORing it with 'a'. Arrays of any other
			// length are returned as they are.
			if (length != 1) {
				return array2;
			}
			array2 = (array = array2);
		} while (length == 0);
		array2 = array;
		final char[] array3 = array;
		final int n = 0;
		array3[n] ^= 'a';
		return array2;
	}
	
	// XORs every character with a repeating five-value key
	private static String decode(final char[] array) {
		final int length = array.length;
		int n = 0;
		char[] array2 = array;
		int n2 = length;
		// A one-character array is XORed at once; otherwise the bounds check runs first, so an
		// empty array returns without being indexed.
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
				// Key by index mod 5: 0→11, 1→55, 2 and 3→118, 4→97; for example, index 6 gives 1
				// and uses 55.
				switch (n % 5) {
				case 0: {
					n5 = 11;
					break;
				}
				case 1: {
					n5 = 55;
					break;
				}
				case 2:
				case 3: {
					n5 = 118;
					break;
				}
				default: {
					n5 = 97;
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
		// The char array changes in place, which is safe because prepare() hands over the copy
		// made by toCharArray(). The result is interned.
		return new String(array2).intern();
	}
}
