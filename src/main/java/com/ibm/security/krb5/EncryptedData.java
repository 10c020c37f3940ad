/*
 * Encrypts the plaintext once, at construction, with Kerby's encryption handler for the key's
 * etype, and keeps the etype and key version number beside the cipher text. asn1Encode puts those
 * three values into Kerby's RFC 4120 EncryptedData and returns its DER. getBytes hands out a copy,
 * so callers cannot change the stored cipher.
 */
package com.ibm.security.krb5;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * Data encrypted with a key of RFC 3961, as the key's encryption type and a
 * key usage give it.
 */
public class EncryptedData
{
	private final int eType;
	private final Integer kvno;
	private final byte[] cipher;

	public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException
	{
		this(key, plain, null, usage);
	}

	public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException
	{
		eType = key.getEType();
		kvno = key.getKeyVersionNumber();
		try
		{
			// A null ivec selects the handler's encrypt without an initial vector. Any Kerby
			// KrbException becomes this package's KrbException with code 0.
			if (ivec == null)
				cipher = EncryptionHandler.getEncHandler(eType).encrypt(plain, key.getBytes(), usage);
			else
				cipher = EncryptionHandler.getEncHandler(eType).encrypt(plain, key.getBytes(), ivec, usage);
		}
		catch (org.apache.kerby.kerberos.kerb.KrbException e)
		{
			throw new KrbException(e.getMessage(), 0);
		}
	}

	public static boolean isRc4HMacEncType(int eType)
	{
		return eType == 23 || eType == 24;
	}

	public int getEType()
	{
		return eType;
	}

	/**
	 * Returns the cipher text.
	 */
	public byte[] getBytes()
	{
		return cipher.clone();
	}

	/**
	 * Returns the DER encoding of the RFC 4120 EncryptedData.
	 */
	public byte[] asn1Encode() throws IOException
	{
		org.apache.kerby.kerberos.kerb.type.base.EncryptedData data =
				new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
		data.setEType(EncryptionType.fromValue(eType));
		// The kvno is optional, so a key without a version number leaves the field absent instead
		// of encoding 0.
		if (kvno != null)
			data.setKvno(kvno.intValue());
		data.setCipher(cipher);
		return data.encode();
	}
}
