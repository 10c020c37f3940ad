package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5Token 
{	
	/**
	 * A value of type byte that encapsulates a 0 bit.
	 */
	static final byte zeroByte = 0;
	
	/**
	 * A value of type byte that encapsulates all 1 bits.
	 */
	static final byte allOnesByte = (byte)0xFF;
	
	/**
	 * The value zero of type int.
	 */
	static final int zeroOffset = 0;
	
	/**
	 * The value two of type int.
	 */
	static final int offsetTwo = 2;
	
	/**
	 * The value four of type int.
	 */
	static final int offsetFour = 4;
	
	/**
	 * The value six of type int.
	 */
	static final int offsetSix = 6;
	
	/**
	 * The number 1 of type int.
	 */
	static final int one  = 0x01;
	
	/**
	 * The number 2 of type int.
	 */
	static final int two   = 0x02;
	
	/**
	 * The number 3 of type int.
	 */
	static final int three = 0x03;
	
	/**
	 * A value of type int representing the DES key length.
	 */
	static final int desKeyLength = 8;
	
	/**
	 * A value of type int representing the DES block length.
	 */
	static final int desBlockLength = 8;
	
	/**
	 * A value of type int representing the DES IV length.
	 */
	static final int desIvLength = 8;
	
	/**
	 * A value of type int representing the AES key length.
	 */
	static final int aesKeyLength = 16;
	
	
	/**
	 * A one byte array holding the value 0x01.
	 */
	protected static byte[] tagOne;
	
	/**
	 * A one byte array holding the value 0x02.
	 */
	protected static byte[] tagTwo;
	
	/**
	 * A one byte array holding the value 0x04.
	 */
	protected static byte[] tagFour;
	
	/**
	 * A value of type byte[] representing two 0xFF bytes.
	 */
	static final byte[] ffBytes;
		
	/**
	 * Kerberos v5 encryption key class instance.
	 */
	protected EncryptionKey encryptionKey = null;

	protected static final int rc4MicUsage  = 0x0F;
	protected static final int zeroCode     = 0x00;
	protected static final int rc4WrapUsage = 0x0D;
	protected static final int zeroVersion  = 0x00;
	protected static final int zeroFlags    = 0x00;
	protected static final int acceptorSealUsage  = 0x16;
	protected static final int acceptorSignUsage  = 0x17;
	protected static final int initiatorSealUsage = 0x18;
	protected static final int initiatorSignUsage = 0x19;
		

	/** 
	 * Internationalized message keys.
	 */
	private static final String[] messages;
	static
	{
		// the message keys are stored encoded and decoded here with a repeating XOR key
		String[] encoded = new String[]{
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				""
		};
		int[] xorKey = new int[]{65, 62, 115, 35, 95};
		messages = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++)
		{
			char[] chars = encoded[idx].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
				chars[pos] = (char)(chars[pos] ^ xorKey[pos % xorKey.length]);
			messages[idx] = new String(chars).intern();
		}
		
		/* Initialize the static variables. */
		ffBytes = new byte[]{(byte)0xFF, (byte)0xFF};
		

		/* Initialize the tags. */
		tagOne   = new byte[]{one};
		tagTwo   = new byte[]{two};
		tagFour  = new byte[]{4};
	}

	/**
	 * A value of type Debug.
	 */
	protected static Debug debug = new Debug();

	/**
	 * Returns the encapsulated token.
	 * This method has to be implemented by the subclasses.
	 *
	 * @return the encapsulated token as a byte[]
	 * @exception GSSException  Failed to create the encapsulated byte array
	 */
	abstract byte[] getToken() throws GSSException;


	/**
	 * Returns a copy of this Krb5Token.
	 * @return a Krb5Token 
	 * @exception GSSException  Failed to create the new Krb5Token
	 */
	abstract Krb5Token copy() throws GSSException;

	/**
	 * Wraps a token using the <tt>TokenHeader</tt> class.
	 * @param  innerToken the <tt>byte[]</tt> to be wrapped
	 * @return byte[] the DER encoded wrapped token
	 * @exception GSSException  Failed to create or encode the token header
	 */
	byte[] wrapToken(byte[] innerToken) throws GSSException 
	{
		// create the correct token header from the passed in mechanism oid
		TokenHeader th = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, innerToken);

		// ask for the DER encoded token to be returned to the caller
		return th.asn1Encode();
	}
	
	/**
	 * Strips off the GSS token (identifed by the MechType)
	 * around the Krbv5 token stored in <tt>token</tt>.
	 * @param  token  the array holding the wrapped token
	 * @param  offset the offset of the wrapped token in the array
	 * @param  len    the length of the wrapped token
	 * @return byte[] the Krbv5 token
	 * @exception GSSException  Failed to create the token header
	 */
	static byte[] unwrapToken(byte[] token, int offset, int len)
	throws GSSException 
	{
		try 
		{
			// copy the token into a new array
			byte[] tmp = new byte[len];
			System.arraycopy(token, offset, tmp, 0, len);

			// try to create a TokenHeader from the array passed in
			TokenHeader th = new TokenHeader(tmp, true);

			// get the mech oid that identifies this token
			Oid mechOid = th.getMechanism();

			try 
			{			
				// check that the token's mech OID equals the Kerberos v5 mech OID
				if (!(mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)))
				{
					I18NException.throwGSSException(
							GSSException.DEFECTIVE_TOKEN,
							0,
							messages[10],
							new String[]{
									mechOid.toString(),
									GSSManagerImpl.MECH_TYPE_KRB5.toString()});
				}
			} 
			catch(GSSException ge) 
			{
				throw ge;
			}

			// strip-off the GSS wrapper and return the raw Krbv5 token
			return th.getMechToken();
		}					
		catch (GSSException ge) 
		{
			throw ge;
		}
		catch (Exception e) 
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new String[]{e.toString()});
			return null; /* Won't get here! */
		}
	}
	
	/**
	 * Strips off the GSS token (identifed by the MechType)
	 * around the Krbv5 token.
	 * @param is  the input stream to read the Krbv5 token from
	 * @return byte[] the Krbv5 token
	 * @exception GSSException  Failed to create the token header
	 */
	static byte[] unwrapToken(InputStream is) throws GSSException 
	{
		try 
		{
			// try to create a TokenHeader from the stream passed in
			TokenHeader th = new TokenHeader(is, true);
		
			// get the mech oid that identifies this token
			Oid mechOid = th.getMechanism();

			try 
			{			
				// check that the token's mech OID equals the Kerberos v5 mech OID
				if (!(mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)))
				{
					I18NException.throwGSSException(
							GSSException.DEFECTIVE_TOKEN,
							0,
							messages[9],
							new String[]{
									mechOid.toString(),
									GSSManagerImpl.MECH_TYPE_KRB5.toString()});
				}
			} 
			catch(GSSException ge) 
			{
				throw ge;
			}

			// strip-off the GSS wrapper and return the raw Krbv5 token
			return th.getMechToken();
		}					
		catch (GSSException ge) 
		{
			throw ge;
		}
		catch (Exception e) 
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new String[]{e.toString()});
			return null; /* Won't get here! */
		}
	}

	/**
	 * Transfer len bytes of int i to a new array, least significant byte first.
	 * A len outside 0..4 is treated as 4.
	 * @param  i   the int to convert
	 * @param  len the number of bytes to produce
	 * @return byte[] the bytes, or null if len is 0
	 */
	static byte[] intToBytes(int i, int len)
	{	
		if(len > 4 || len < 0) len = 4;
		if(len == 0)  return null;

		byte result[] = new byte[len];
		for(int ii = 0; ii < len; i>>>=8, ii++) result[ii] = (byte)(i & 0xFF);
		
		return result;
	}

	/**
	 * Transfer all four bytes of int i to a new array, least significant byte first.
	 * @param  i the int to convert
	 * @return byte[] the four bytes
	 */
	static byte[] intToBytes(int i)
	{
		return intToBytes(i,4);
	}

	/**
	 * Transfer four bytes of int i to b at offset, least significant byte first.
	 * @param  i      the int to write to the byte array
	 * @param  b      an existing byte array to write the int to
	 * @param  offset the position in b to start writing at
	 * @exception NullPointerException the byte[] is null
	 */
	static void writeIntLE(int i, byte[] b, int offset)
	{	
		for(int ii = 0; ii < 4; i>>>=8, ii++) b[ii+offset] = (byte)(i & 0xFF);
	}

	/**
	 * Convert len bytes of byte array to an integer little endian.
	 * @param  ab  the byte[] to read the int from
	 * @param  len the length of byte[] to read from
	 * @return int the converted integer
	 * @exception NullPointerException the byte[] is null
	 */
	static int readIntLE(byte[]ab, int len)
	{
		int result = 0;
		if(len > 4) len = 4;
		else if(len < 0) return 0;
		while(--len >= 0) 
		{
			result <<= 8;
			result |= ab[len] & 0xFF;
		}
		return result;
	}

	/**
	 * Convert four bytes of byte array to an integer little endian.
	 * @param  ab the byte[] to read the int from
	 * @return int the converted integer
	 * @exception NullPointerException the byte[] is null
	 */
	static int readIntLE(byte[]ab)
	{
		int result = 0;
	
		int i = 4;
		while(--i >= 0) 
		{
			result <<= 8;
			result |= ab[i] & 0xFF;
		}
		return result;
	}
	
	/**
	 * Make a DES key from raw byte data.
	 *
	 * @param keyBytes byte array representing key to create
	 * @return secret key instance
	 * @exception GSSException  Failed to make a des key from the initial key bytes
	 */

	static SecretKey makeDesKey(byte[] keyBytes) throws GSSException { 
		SecretKey secretKey;
		try {
			SecretKeyFactory desFactory = SecretKeyFactory.getInstance(messages[5]);
			  
		    DESKeySpec keySpec = new DESKeySpec(keyBytes);
			
			secretKey = desFactory.generateSecret(keySpec);
		} catch (Exception ex) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4],new String[] {ex.toString()});
			return null; /* Won't get here! */
		}

		return secretKey;
	}
	
	/**
	 * Make a AES key from raw byte data.
	 *
	 * @param keyBytes byte array representing key to create
	 * @return SecretKey secret key instance
	 * @exception GSSException  Failed to make a aes key from the initial key bytes
	 */
	static SecretKey makeAesKey(byte[] keyBytes) throws GSSException { 
		SecretKey secretKey;
		try {
			SecretKeyFactory secretKeyFactory  = SecretKeyFactory.getInstance(messages[2]);
			secretKey = secretKeyFactory.generateSecret(new AESKeySpec(keyBytes));
		} catch (Exception ex) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3],new String[] {ex.toString()});
			return null; /* Won't get here! */
		}

		return secretKey;
	}


	/**
	 * Transfer int i to the first four bytes of b, most significant byte first.
	 * @param  i the int to write to the byte array
	 * @param  b an existing byte array to write the int to
	 * @exception IllegalArgumentException the byte[] is null or less than 4 bytes
	 */
	static void writeIntBE(int i, byte[] b) {

		if (b == null) 
			I18NException.throwIllegalArgumentException(messages[0]);

		if (b.length < 4)
			I18NException.throwIllegalArgumentException(messages[1],new Integer[]{new Integer(4)});

		b[0] = (byte)((i >>> 24) & 0xff);
		b[1] = (byte)((i >>> 16) & 0xff);
		b[2] = (byte)((i >>> 8) & 0xff);
		b[3] = (byte)((i >>> 0) & 0xff);
	}

	/**
	 * Convert the first four bytes of byte[] to an integer, most significant byte first.
	 * @param  b the byte[] to read the int from
	 * @return int the converted integer
	 * @exception IllegalArgumentException the byte[] is null or less than 4 bytes
	 */
	static int readIntBE(byte[] b) {

		if (b == null) 
			I18NException.throwIllegalArgumentException(messages[7]);
	
		if (b.length < 4) 
			I18NException.throwIllegalArgumentException(messages[6],new Integer[]{new Integer(4)});
	
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff) << 0;
	}

}
