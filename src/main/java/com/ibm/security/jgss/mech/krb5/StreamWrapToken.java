package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends WrapToken2{
	
	private InputStream stream;

	private static final String[] messages;

	static {
		// message texts are stored masked and unmasked once at class load
		String[] encoded = { "", "" };
		char[] mask = { 72, 26, 81, 56, 102 };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] ^= mask[j % 5];
			messages[i] = new String(chars).intern();
		}
	}
	
	
	protected StreamWrapToken(int state, InputStream inputStream,
			MessageProp prop, int sequence, boolean initiator, EncryptionKey key,
			KrbContext algorithm) throws GSSException {
		super(state, prop, sequence, initiator,key,algorithm);
		if( inputStream != null)
			this.stream = inputStream;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
		
	}
	


	/**
	 * Unwraps a sealed token read from the stream
	 * 
	 * @return a new completed context token with the contents
	 * @exception GSSException
	 *                if the token sent was badly formed
	 */
	@Override
	Krb5Token copy() throws GSSException {

		if (state != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
					new Integer[] { new Integer(state) });
		return processToken(unwrapToken(stream));
	}
	 

}
