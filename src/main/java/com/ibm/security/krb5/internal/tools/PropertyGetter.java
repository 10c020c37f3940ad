/*
 * A privileged action that reads one system property and returns its value. The property name is
 * built once in the static initializer by XORing each character with a key chosen by its position
 * modulo 5. run() returns null instead of calling System.getProperty when that name has zero
 * length. Being a PrivilegedAction, it can be passed to AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class PropertyGetter implements PrivilegedAction {
	private static final String propertyKey;
	// Decodes the name of the system property read by run()
	static {
		char[] charArray = "".toCharArray();
		int n = charArray.length;
		int index = 0;
		int n2 = n;
		char[] charArray2 = charArray;
		int n3;
		// A one-character array goes straight into the XOR branch; any other length starts at the
		// bounds check, so a zero-length array is never indexed.
		if (n == 1) {
			n3 = 0;
		} else {
			n3 = 1;
		}
		while (true) {
			if (n3 == 0) {
				char[] array = charArray2;
				final int n4 = index;
				while (true) {
					final char c = array[n4];
					int n5 = 0;
					// Each position is masked exactly once with the key for index mod 5; for
					// example, index 8 gives 8 % 5 = 3 and is XORed with 41.
					switch (index % 5) {
					case 0: {
						n5 = 86;
						break;
					}
					case 1: {
						n5 = 111;
						break;
					}
					case 2: {
						n5 = 101;
						break;
					}
					case 3: {
						n5 = 41;
						break;
					}
					default: {
						n5 = 107;
						break;
					}
					}
					array[n4] = (char)(c ^ n5);
					++index;
					n2 = n2;
					if (n2 != 0) {
						break;
					}
					array = charArray2;
				}
				n3 = 1;
			} else {
				if ((n2 = n2) <= index) {
					break;
				}
				n3 = 0;
			}
		}
		propertyKey = new String(charArray2).intern();
	}
	final ToolOptions opt;

	PropertyGetter(final ToolOptions opt) {
		this.opt = opt;
	}

	@Override
	public Object run() {
		// The length check matters because System.getProperty throws IllegalArgumentException for
		// an empty key.
		return propertyKey.length() == 0 ? null : System.getProperty(propertyKey);
	}
}
