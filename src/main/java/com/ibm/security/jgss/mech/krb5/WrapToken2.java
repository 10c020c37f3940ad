package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token that carries a checksum over the token header and the message
 * bytes.
 */

class WrapToken2 extends WrapToken {

	private byte[] tokenBytes;
	private int offset, length;
	private byte[] payload;

	private Debug debug = new Debug();

	private static final String[] messages;

	static {
		// message texts are stored masked and unmasked once at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "" };
		char[] mask = { 96, 22, 23, 78, 100 };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
				chars[j] ^= mask[j % 5];
			messages[i] = new String(chars).intern();
		}
	}

	protected WrapToken2(int state, byte[] tokenBytes, int offset, int length,
			MessageProp prop, int sequence, boolean initiator, EncryptionKey key,
			KrbContext algorithm) throws GSSException {

		super(state, prop, sequence, initiator, key, algorithm);
		setBuffer(tokenBytes, offset, length);
	}

	/**
	 * Constructs a token without token bytes
	 */
	protected WrapToken2(int state, MessageProp prop, int sequence, boolean initiator,
			EncryptionKey key, KrbContext algorithm) throws GSSException {

		super(state, prop, sequence, initiator, key, algorithm);
	}

	private WrapToken2(int state, byte[] tokenBytes, int offset, int length,
			MessageProp prop, int sequence, boolean initiator, EncryptionKey key,
			byte[] checksum, byte[] data, KrbContext algorithm)
			throws GSSException {

		super(state, prop, sequence, initiator, key, data, checksum, algorithm);
		setBuffer(tokenBytes, offset, length);
	}

	private void setBuffer(byte[] tokenBytes, int offset, int length)
			throws GSSException {
		if (tokenBytes == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
		if (offset == 0 && tokenBytes.length - offset == length) {
			// the whole array is the token, keep it as is
			this.tokenBytes =tokenBytes;
			this.offset = offset;
			this.length = length;

		} else {
			if (tokenBytes.length - offset < length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8],
						new Integer[] { new Integer(tokenBytes.length),
								new Integer(offset), new Integer(length) });
			} else {
				// tokenBytes gets a new copy of the requested range
				this.tokenBytes = new byte[length];
				System.arraycopy(tokenBytes, offset, this.tokenBytes, 0, length);
				this.offset = 0;
				this.length = length;
			}
		}

		if (state == 3) {
			// keep a copy of the token contents
			payload = new byte[this.length];
			System.arraycopy(this.tokenBytes, this.offset, payload, 0,
					this.length);
		}
	}

	/**
	 * Supports Initiator sealing tokens
	 * 
	 * @return seal token
	 * @exception GSSException
	 *                Unable to create the token
	 */
	@Override
	byte[] getToken() throws GSSException {
		byte[] output;
		if (state != 1)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3],
					new Integer[] { new Integer(state) });
		if (debug.on(6)) {

			debug.out(6, messages[6]
					+ length + messages[2] + offset
					+ messages[4]);
			debug.out(6, tokenBytes);

		}

		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] header = buildHeader();
			bos.write(header);

			// construct the checksum
			int algid = algorithm.getAlgorithmId();

			byte[] cData = new MicHelper(header, tokenBytes, key, algid, true)
					.getChecksum();
			ChecksumCodec checksumCodec = new ChecksumCodec();
			byte[] sequenceBytes = checksumCodec.makeSequenceChecksum(seqNumber,
					initiator, cData, key);
			bos.write(sequenceBytes);
			// Write out the actual checksum
			bos.write(cData);

			output = wrapToken(bos.toByteArray());

		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
					new String[] { e.toString() });
			output = null;
		}
		return output;

	}

	/**
	 * Unwraps a sealed token
	 * 
	 * @return a new completed context token with the contents
	 * @exception GSSException
	 *                if the token sent was badly formed
	 */
	@Override
	Krb5Token copy() throws GSSException {

		if (state != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13],
					new Integer[] { new Integer(state) });

		if (debug.on(10)) {

			debug.out(10, messages[15]
					+ length + messages[12] + offset
					+ messages[14]);
			debug.out(10, tokenBytes);
		}
		return processToken(unwrapToken(tokenBytes, offset, length));
	}

	protected Krb5Token processToken(byte[] data) throws GSSException {

		try {
			// Parse the token to extract each element
			TokenHeader2 th =  parseHeader(data);

			// Get the checksum type
			int algid = th.getAlgorithm();
			if (algid != 2
					&& algid != 5) {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11],
						new Integer[] { new Integer(algid) });
			} 
			// Verify the sequence number
			int sequence = new ChecksumCodec().verifySequenceChecksum(
					th.getSequenceBytes(), initiator, th.getChecksum(), key);

			MessageProp newProp = new MessageProp(false);

			// return an exported token carrying the received checksum and data
			return new WrapToken2(3, data, 0,
					data.length, newProp, sequence, initiator, key, th.getChecksum(),
					th.getHeader(), selectAlgorithm(algid, key));
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {

			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10],
					new String[] { e.toString() });
			return null;
		}

	}

	@Override
	void transform(byte[] buf, int offset, int length) throws GSSException {

		if (state != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[1],
					new Integer[] { new Integer(state) });

		byte[] contents = new byte[length];
		System.arraycopy(buf, offset, contents, 0, length);
		MicHelper gen = new MicHelper(data, contents, key,
				algorithm.getAlgorithmId(), true);
		if (!gen.compute().matches(this.checksum))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[0]);
	}

	@Override
	byte[] encode() throws GSSException {
		if (state == 3) {
			return payload;
		} else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[7],
					new Integer[] { new Integer(state) });
		}
		return null;

	}
}
