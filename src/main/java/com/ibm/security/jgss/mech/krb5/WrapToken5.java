/*
 * Builds and reads Kerberos GSS wrap tokens, with the token type choosing the role: type 1 wraps,
 * type 2 unwraps, and type 3 holds recovered plaintext. Wrapping puts the header and the sequence
 * bytes into a 16-byte block. With privacy, the message and that block are encrypted together;
 * without it, a checksum is computed and appended to the plain message. Unwrapping parses the
 * token and checks either the trailing checksum or the decrypted copy of the header. It then
 * verifies the sequence bytes and returns a new type-3 token whose plaintext getPayload hands out.
 * Both constructors let the privacy bit in the token flags override the privacy setting of the
 * MessageProp passed in.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken5 extends GssWrapToken {
    private static final int BLOCK_SIZE = 16;

    /**
     * Size of the block of header and sequence bytes that starts every wrapped token; unwrapping
     * also strips this many bytes from the end of decrypted data.
     */
    static final int CONFOUNDER_LENGTH = 16;

    /**
     * Kept equal to the MessageProp privacy after construction, and reset from the parsed token
     * during unwrapping.
     */
    private boolean confidential = false;

    /**
     * Message or token bytes; after construction the relevant bytes start at offset, which is then
     * always 0, and span length bytes.
     */
    private byte[] tokenBytes;
    private int offset;
    private int length;
    /**
     * Filled only for type-3 tokens, as a separate copy of the plaintext.
     */
    private byte[] payload;

    private Debug debug = new Debug();
    private static final String[] messages;

    // the messages are stored XOR-masked and unmasked once at class load
    static {
	String[] encoded = {
	    "", "", "", "", "", // 00 - 04
	    "", "", "", "", "", // 05 - 09
	    "", "", "", "", "", // 10 - 14
	    "", "", "", "", "", // 15 - 19
	    "", "", "", "", "", // 20 - 24
	    "", "", "", "", "", // 25 - 29
	    "", "", "", "", ""  // 30 - 34
	};
	// Each character is XORed with a mask chosen by its position modulo 5, so positions 2 and 7
	// share a mask; intern makes equal results share one String.
	messages = new String[encoded.length];
	for (int n = 0; n < encoded.length; n++) {
	    char[] chars = encoded[n].toCharArray();
	    for (int k = 0; k < chars.length; k++) {
		int mask;
		switch (k % 5) {
		case 0:
		    mask = 1;
		    break;
		case 1:
		    mask = 101;
		    break;
		case 2:
		    mask = 102;
		    break;
		case 3:
		    mask = 83;
		    break;
		default:
		    mask = 90;
		    break;
		}
		chars[k] = (char) (chars[k] ^ mask);
	    }
	    messages[n] = new String(chars).intern();
	}
    }

    WrapToken5(int tokenType,
	       byte[] data, 
	       int offset, 
	       int length, 
	       MessageProp msgProp, 
	       int reqSequence, 
	       boolean initiator, 
	       EncryptionKey key, 
	       byte[] flags)
	throws GSSException {

	super(tokenType, flags, msgProp, reqSequence, initiator, key);

	if (data == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[16]);
	}

	tokenBytes = data;
	this.offset = offset;
	this.length = length;
	confidential = msgProp.getPrivacy();

	// Let tokenBytes start from 0 and have an exact size.
        if ((offset == 0) && (data.length - offset == length)) {
	    // fine, do nothing
        } else { 
	    // just get the relevant parts
	    if (data.length - offset < length) {
		// Rejects a range that runs past the end of the array, for example data.length 10, offset
		// 4 and length 8.
		I18NException.throwGSSException(GSSException.FAILURE, 
			0, 
			messages[15], 
			new Integer[]{new Integer(data.length), 
				      new Integer(offset), 
				      new Integer(length)});
	    }
	    tokenBytes = new byte[length];
	    System.arraycopy(data, offset, tokenBytes, 0, length);
	    this.offset = 0;
	}

	// Type 3 is the result of unwrapping, so its bytes are copied once more as the payload.
	if (tokenType == 3) {
	    payload = new byte[this.length];
	    System.arraycopy(tokenBytes, this.offset, payload, 0, this.length);
	}
        
        // determine the confidentiality from the flags as specified in the token
        if (flags != null) {
            this.flags = flags;
            // The privacy bit of flags[0] is written back into the caller's MessageProp, so that
            // object changes as a side effect.
            if ((this.flags[0] & privacyMask[0]) == privacyMask[0]) {
	        msgProp.setPrivacy(true);
	    } else {
	        msgProp.setPrivacy(false);
	    } 
        }
        confidential = msgProp.getPrivacy();
    }

    protected WrapToken5(int tokenType, byte[] flags, 
                         MessageProp msgProp, 
                         int seqNumber, boolean initiator, EncryptionKey key)
	throws GSSException {
	super(tokenType, flags, msgProp, seqNumber, initiator, key);

	// determine the confidentiality from the flags as specified in the token
        if (flags != null) {
            this.flags = flags;
            if ((this.flags[0] & privacyMask[0]) == privacyMask[0]) {
	        msgProp.setPrivacy(true);
	    } else {
	        msgProp.setPrivacy(false);
	    } 
        }
        confidential = msgProp.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
	if (tokenType == 3) {
	    return payload;
	}

	I18NException.throwGSSException(GSSException.FAILURE, 
		0, 
		messages[14], 
		new Integer[]{new Integer(tokenType)});

	return null;
    }

    /**
     * Given a message, this method creates a GSSToken object by
     * wrapping the message.
     */
    @Override
    byte[] wrap() throws GSSException {
	// Only type-1 tokens carry a message to wrap.
	if (tokenType != 1) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
		    0, 
		    messages[7], 
		    new Integer[]{new Integer(tokenType)});
	}

	try {
	    if (debug.on(6)) {
		debug.out(6, messages[6] 
			+ length + messages[2] + offset + messages[10]);
		debug.out(6, tokenBytes);
	    }

	    // compute checksum, may be not encrypted ...
	    
            byte[] checksum = null;
            byte[] encryptedData = null;

	    ByteArrayOutputStream tokenOut = new ByteArrayOutputStream();

            // compute checksum      

	    byte[] header = buildHeader();
	    byte[] seqBuf = (new ChecksumCodec()).makeSequenceBytes(sequenceNumber,
								initiator,
								encryptionKey);
	    debug.out(10, messages[4]);
	    debug.out(10, seqBuf);

	    // The header and the sequence bytes must together fit in 16 bytes; if they do not,
	    // arraycopy throws and the generic handler below reports a failure.
	    byte[] dataToChecksum = new byte[CONFOUNDER_LENGTH];
	    System.arraycopy(header, 0, dataToChecksum, 0, header.length);
	    System.arraycopy(seqBuf, 0, dataToChecksum, header.length, seqBuf.length);

	    
	        // determine the key usage
		int usage = 0;
		// The sender's role picks the key usage; unwrapData uses the opposite value so that the
		// two peers agree.
		if (initiator) {
		    usage = initiatorSealUsage;
		} else {
		    usage = acceptorSealUsage;
		}
	        
	    if (confidential) {
		if (debug.on(6)) {
		    debug.out(6, messages[1]);
		}
		// confidentiality in place, calculate checksum while
		// encrypting the data ...

                byte[] data = new byte[length + dataToChecksum.length];
                System.arraycopy(tokenBytes, offset, data, 0, length);
                System.arraycopy(dataToChecksum, 0, data, length, dataToChecksum.length);

		EncryptedData eData = new EncryptedData(encryptionKey, data, null, usage);
		encryptedData = eData.getBytes();
	    } else {
		if (debug.on(6)) {
		    debug.out(6, messages[12]);
		}
                // The checksum covers the block as it stands here, before the length is written
                // into bytes 4 and 5.
                checksum = calculateChecksum(dataToChecksum, tokenBytes,
				  offset, length, usage, encryptionKey);

		// set checksum size
		dataToChecksum[4] = (byte) (checksum.length >>> 8);
		dataToChecksum[5] = (byte) checksum.length;
	    }
	    
            // build token

	    tokenOut.write(dataToChecksum);      

	    // A plain token is the block, the message and the checksum; an encrypted one is the block
	    // followed by the ciphertext.
	    if (encryptedData == null) {
		tokenOut.write(tokenBytes);      
		tokenOut.write(checksum);
	    } else { // data was encrypted
		tokenOut.write(encryptedData);
	    }

	    if (debug.on(6)) {
		debug.out(6, messages[3]);
		debug.out(6, dataToChecksum);
		debug.out(6, messages[9]);
		debug.out(6, checksum);
		debug.out(6, messages[5]);
		debug.out(6, encryptedData != null ? encryptedData : tokenBytes);
		debug.out(6, messages[13] + usage);
	    }

	    return tokenOut.toByteArray();

	} catch (GSSException e) {
	    throw e;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
		    e.returnCode(), 
		    messages[0], 
		    new String[]{e.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
		    0, 
		    messages[8], 
		    new String[]{e.toString()});
	}

	return null;
    }

    @Override
    Krb5Token unwrap() 
	throws GSSException {
	// Only type-2 tokens hold received bytes that can be unwrapped.
	if (tokenType != 2) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
		    0, 
		    messages[34], 
		    new Integer[]{new Integer(tokenType)});
	}

	if (debug.on(10)) {
	    debug.out(10, messages[33]);
	    debug.out(10, tokenBytes);
	}

	return unwrapData(tokenBytes);
    }

    /**
     * Parses the token, recovers the message by checksum check or by decryption, verifies the
     * sequence bytes and returns the plaintext as a type-3 token.
     */
    protected Krb5Token unwrapData(byte[] data)
	throws GSSException {

	try {
	    ParsedToken2 pToken = parseToken(data);

	    debug.out(10, messages[30]);

	    int usage = 0;

	    byte[] flags = pToken.getFlags(); 
	    byte[] appData = pToken.getWrapped();
            byte[] decryptedData = null;
	    byte[] providedTokenChecksum = null;
	    byte[] computedTokenChecksum = null;

	    // determine the key usage
	    if (initiator) {
		usage = acceptorSealUsage;
	    } else {
		usage = initiatorSealUsage;
	    }

	    confidential = pToken.isPrivacy();
	    if (confidential) {
		// data was encrypted ...
	    } else {
		if (debug.on(10)) {
		    debug.out(10,  messages[29]);
		}
		// not confidential: strip the 12-byte checksum from the end of the data
		int tokenBytesLength = appData.length - 12;

		decryptedData = new byte[tokenBytesLength];
		System.arraycopy(appData, 0, decryptedData, 0, tokenBytesLength);
		providedTokenChecksum = new byte[12];
		System.arraycopy(appData, tokenBytesLength, 
		    providedTokenChecksum, 0, 12);

		// The checksum is recomputed over the parsed header and the message, with the key usage of
		// the peer that sent it.
		computedTokenChecksum = calculateChecksum(pToken.getHeader(),
				  decryptedData, 0, decryptedData.length, usage,
				  encryptionKey);

	        if (debug.on(10)) {
	  	    debug.out(10,  messages[28] + 
			Thread.currentThread().getName() + 
			messages[23]);
		    debug.out(10,  messages[17]);
		    debug.out(10,  pToken.getHeader());
		    debug.out(10,  messages[24]);
		    debug.out(10,  decryptedData);
		    debug.out(10,  messages[31]);
		    debug.out(10,  computedTokenChecksum);
		    debug.out(10,  messages[22] + 
			offset + messages[27] + length);
		    debug.out(10,  messages[19] + usage);
                }

		// A checksum-length field that differs from the computed length is rejected as BAD_MIC
		// before any bytes are compared.
		if (pToken.getChecksumLength() == computedTokenChecksum.length) {
		    // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
		    // difference.
		    if (!MessageDigest.isEqual(computedTokenChecksum, 
                        providedTokenChecksum)) {
			if (debug.on(10)) {
    			    debug.out(10, messages[21]);
			    debug.out(10, providedTokenChecksum);
			    debug.out(10, computedTokenChecksum);
			}
			I18NException.throwGSSException( 
			    GSSException.BAD_MIC, 
			    0,  
			    messages[32]);
		    }
		} else {
		    I18NException.throwGSSException( 
			GSSException.BAD_MIC, 
			0, 
			messages[26]);
		}
	    }

	    if (confidential) {
	        Decryptor decryptor = new Decryptor();

	        // The peer's key usage is applied, as in the checksum path.
	        decryptor.decrypt(
		    appData, encryptionKey.getBytes(), null, usage);

	        decryptedData = decryptor.decryptedData(null);
                
	        // strip the 16-byte header appended to the end of the message
	        byte[] messageData = new byte[decryptedData.length-CONFOUNDER_LENGTH];
	        System.arraycopy(decryptedData, 0, messageData, 0, messageData.length);
	        // the header copy must be the token's own header
	        if (!MessageDigest.isEqual(pToken.getHeader(), Arrays.copyOfRange(decryptedData,
			messageData.length, decryptedData.length))) {
		    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[32]);
	        }
                decryptedData = messageData;
	    } /* else { already set above } */ 

	    if (debug.on()) {
	    	debug.out(10, messages[20]);
	    }

            // The privacy state found in the token becomes the MessageProp of the result, and the
            // flags are passed on so the new token repeats the same check.
            MessageProp msgProp = new MessageProp(confidential);
            // The value returned for the received sequence bytes becomes the sequence number of
            // the result token.
            int reqSequence = (new ChecksumCodec()).verifySequenceBytes(pToken.getSeqNumber(),
							  		 initiator,
                                                         		 encryptionKey);

            // return the token as type 3 for unwrap() in class GssToken
            return new WrapToken5(3, decryptedData, 0, decryptedData.length, 
                                 msgProp, reqSequence, initiator, encryptionKey, flags);

	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
		    0, 
		    messages[18], 
		    new String[]{e.toString()});
	}

	return null;
    }
}
