/*
 * Stand-in for the platform provider's com.ibm.crypto.provider.AESKeySpec,
 * which is not on Maven Central: a KeySpec holding the raw AES key bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec
{
	private final byte[] key;

	public AESKeySpec(byte[] key)
	{
		this.key = key.clone();
	}
}
