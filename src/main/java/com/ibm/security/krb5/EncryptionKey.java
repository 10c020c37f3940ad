package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type, the key bytes and, when known, the
 * key version number.
 */
public class EncryptionKey
{
	private final int keyType;
	private final byte[] keyValue;
	private final Integer kvno;

	public EncryptionKey(int keyType, byte[] key)
	{
		this(key, keyType, null);
	}

	public EncryptionKey(byte[] key, int keyType, Integer kvno)
	{
		this.keyType = keyType;
		this.keyValue = key == null ? new byte[0] : key.clone(); // a cache's configuration entries have no key
		this.kvno = kvno;
	}

	/**
	 * Returns the encryption type of the key.
	 */
	public int getEType()
	{
		return keyType;
	}

	public int getKeyType()
	{
		return keyType;
	}

	public Integer getKeyVersionNumber()
	{
		return kvno;
	}

	public byte[] getBytes()
	{
		return keyValue.clone();
	}
}
