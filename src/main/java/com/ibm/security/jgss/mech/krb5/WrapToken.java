package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Abstracts the token format used in the per-message calls, like wrapping and
 * MICs.
 */
abstract class WrapToken extends Krb5Token {

    /**
     * A routine to create a new subclass of WrapToken from an array of bytes.
     * 
     * @param state
     *            the state of the WrapToken
     * @param message
     *            The data from which to create a token.
     * @param start
     *            The index at which to start reading from <code>message</code>.
     * @param len
     *            The length of the data in <code>message</code>.
     * @param msgProp
     *            Message properties.
     * @param seqNumber
     *            The sequence number for this next token
     * @param mySender
     *            flag handed on to the created token.
     * @param key
     *            The session key used in the initial authentication.
     * @return an appropriate entry of WrapToken.
     * @throws GSSException
     *             if no subclass can be created for the algorithms used
     *             (determined through the QOP in <code>msgProp</code>).
     */
    static WrapToken createFromBytes(int state, byte[] message, int start,
            int len, MessageProp msgProp, int seqNumber, boolean mySender,
            EncryptionKey key) throws GSSException {
        KrbContext algorithm = selectAlgorithmFor(msgProp, key);
        try {
            switch (algorithm.getAlgorithm()) {
            case 2:
            case 5:
                return new WrapToken2(state, message, start, len, msgProp,
                        seqNumber, mySender, key, algorithm);
            case 4:
                return new Rc4WrapToken(state,
                        message, start, len, msgProp, seqNumber, mySender, key,
                        algorithm);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP,
                        0, msg[0], new Integer[] { new Integer(algorithm.getAlgorithm()) });
                return null;
            }
        } catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Similar to <code>createFromBytes</code> except that we read the token
     * from a stream.
     */
    static WrapToken createFromStream(int state, InputStream is,
            MessageProp msgProp, int seqNumber, boolean mySender,
            EncryptionKey key) throws GSSException {
        KrbContext algorithm = selectAlgorithmFor(msgProp, key);
        try {
            switch (algorithm.getAlgorithm()) {
            case 2:
            case 5:
                return new StreamWrapToken(state, is, msgProp, seqNumber, mySender,
                        key, algorithm);
            case 4:
                return new Rc4WrapStreamToken(state,
                        is, msgProp, seqNumber, mySender, key, algorithm);
            default:
                I18NException.throwGSSException(GSSException.BAD_QOP,
                        0, msg[15], new Integer[] { new Integer(algorithm.getAlgorithm()) });
                return null;
            }
        } catch (GSSException e) {
            throw e;
        }
    }

    /**
     * Select an algorithm object, given the quality-of-protection requirements
     * specified by <code>qop</code>.
     */
    static KrbContext selectAlgorithm(int qop, EncryptionKey key)
            throws GSSException {
        try {
            KrbContext algorithm = null;
            if (qop == 0) {
                if (key == null) {
                    I18NException.throwGSSException(GSSException.FAILURE,
                            0,
                            msg[9]);
                }
                // choose by the encryption type of the key
                int kbEType = key.getEType();
                if (kbEType == 16) {
                    algorithm = new KrbContext(5, 8);
                } else if (EncryptedData.isRc4HMacEncType(kbEType)) {
                    algorithm = new KrbContext(4, 7);
                } else {
                    algorithm = new KrbContext(2, 6);
                }
                debug.out(6, msg[11] + algorithm + msg[12] + kbEType);
            } else {
                int kerberosAlgorithm = 0;
                if (qop == 5) {
                    kerberosAlgorithm = 8;
                } else if (qop == 2) {
                    kerberosAlgorithm = 6;
                } else if (qop == 4) {
                    kerberosAlgorithm = 7;
                } else {
                    I18NException.throwGSSException(
                            GSSException.BAD_QOP,
                            0,
                            msg[13], new Integer[] { new Integer(qop) });
                }
                algorithm = new KrbContext(qop, kerberosAlgorithm);
                debug.out(6, msg[10] + algorithm);
            }
            return algorithm;
        } catch (GSSException e) {
            throw e;
        }
    }

    /** Returns the correct algorithm instance based on <code>msgProp</code>. */
    private static KrbContext selectAlgorithmFor(MessageProp msgProp,
            EncryptionKey key) throws GSSException {
        try {
            if (msgProp == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                        0, msg[1]);
            }
            return selectAlgorithm(msgProp.getQOP(), key);
        } catch (GSSException e) {
            throw e;
        }
    }

    protected WrapToken(int state, MessageProp msgProp, int seqNumber,
            boolean mySender, EncryptionKey key, KrbContext algorithm) 
      throws GSSException{
       
        try {
            if (state == 1
                    || state == 2
                    || state == 3) {
                this.state = state;
            } else {
                I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        msg[5],
                        new Integer[] { new Integer(state) });
            }
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE,
                        0,
                        msg[7]);
            }
            if (msgProp == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                        0,
                        msg[6]);
            }
            if (algorithm == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                        0,
                        msg[4]);
            }
        } catch (GSSException e) {
            throw e;
        }
        this.msgProp = msgProp;
        this.algorithm = algorithm;
        this.seqNumber = seqNumber;
        this.initiator = mySender;
        this.key = key;
    }

    /**
     * Constructs a token from the supplied data. The token is ready to be
     * encoded to an output stream.
     */
    protected WrapToken(int state, MessageProp msgProp, int seqNumber,
            boolean mySender, EncryptionKey key, byte[] payload, byte[] checksum,
            KrbContext algorithm) 
     throws GSSException {
	
    	this(state, msgProp, seqNumber, mySender, key, algorithm);
        this.data = payload;
        this.checksum = checksum;
    }

    /** Builds the common header.  This is same for MICs as well. */
    protected byte[] buildHeader() throws GSSException {
        byte[] sgnAlgorithm = algorithm.getSignAlgorithmBytes();
        byte[] header = new byte[tokenId.length + sgnAlgorithm.length
                + filler.length];
        System.arraycopy(tokenId, 0, header, 0, tokenId.length);

        System.arraycopy(sgnAlgorithm, 0, header, tokenId.length,
                sgnAlgorithm.length);
        System.arraycopy(filler, 0, header, tokenId.length + sgnAlgorithm.length,
                filler.length);
        return header;
    }

    /** Writes out the common header to the supplied buffer. */
    protected void writeTo(ByteArrayOutputStream os) throws GSSException {
        if (os == null) {
            I18NException.throwIllegalArgumentException(msg[8]);
        }
		byte[] header = buildHeader();
        os.write(header, 0, header.length);
    }

    /** Parses the common header of a received token. */
    protected TokenHeader2 parseHeader(byte[] message) throws Exception {
        int i = 0;
        byte[] headerBytes = new byte[8];
        System.arraycopy(message, 0, headerBytes, 0, headerBytes.length);
        
        byte[] tid = new byte[tokenId.length];
        try {
            System.arraycopy(message, i, tid, 0, tokenId.length); 
            if (!Arrays.equals(tid, tokenId)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, msg[2]);
            }
        } catch (Exception e) {
            throw e;
        }
        i += tokenId.length;
        byte[] sign = new byte[2];
        System.arraycopy(message, i, sign, 0, 2);
        i += 2;
        int kerberosAlgorithm = KrbContext.parseAlgorithm(sign);
    
        // skip the filler
        i += filler.length;
        
        byte[] sequenceNumber = new byte[8];
        System.arraycopy(message, i, sequenceNumber, 0, sequenceNumber.length);
        i += 8;
        int hashSize = 8;
        if (kerberosAlgorithm == 5) {
            hashSize = 20;
        } 
        if (i + hashSize > message.length) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0,
                    msg[3]);
        }
        byte[] hashBytes = new byte[hashSize];
        System.arraycopy(message, i, hashBytes, 0, hashBytes.length);
        i += hashBytes.length;
        TokenHeader2 header = new TokenHeader2(kerberosAlgorithm,
                    headerBytes, sequenceNumber, hashBytes);
        return header;
    }

    /** Returns the data of this token; only available in state 3. */
    byte[] getData() throws GSSException {
        try {
            if (state == 3) {
                return this.data;
            } else {
                I18NException.throwGSSException(
                        GSSException.UNAVAILABLE,
                        0,
                        msg[14],
                        new Integer[] { new Integer(state)});
            }
        } catch (GSSException e) {
            throw e;
        }
        return null;
    }

    /** Returns the sequence number in the token. */
    int getSeqNumber() {
        return seqNumber;
    }

    /** Returns the <code>MessageProp</code> object for this token. */
    MessageProp getMsgProp() {
        return msgProp;
    }

    /** Returns the checksum of this token; only available in state 3. */
    byte[] getChecksum() throws GSSException {
        try {
            if (state == 3) {
                return this.checksum;
            } else {
                I18NException.throwGSSException(
                        GSSException.UNAVAILABLE,
                        0,
                        msg[16],
                        new Integer[] { new Integer(state)});
            }
        } catch (GSSException e) {
            throw e;
        }
        return null;
    }

    /** Returns the algorithm of this token; only available in state 3. */
    int getAlgorithm() throws GSSException {
        try {
            if (state == 3) {
                return algorithm.getAlgorithm();
            } else {
                I18NException.throwGSSException(
                        GSSException.UNAVAILABLE,
                        0,
                        msg[17],
                        new Integer[] { new Integer(state)});
            }
        } catch (GSSException e) {
            throw e;
        }
        return -1;
    }

    /**
     * Transforms the token in <code>wrappedToken</code> into a format
     * suitable to feed into the decoding routines.
     */
    abstract void transform(byte[] wrappedToken, int index, int len) throws GSSException;

    /** Converts to a form suitable for generating MICs. */
    abstract byte[] encode() throws GSSException;

    /** Decodes an obfuscated message string. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
            case 0:
                k = 96;
                break;
            case 1:
                k = 109;
                break;
            case 2:
                k = 113;
                break;
            case 3:
                k = 108;
                break;
            default:
                k = 24;
                break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        return new String(chars).intern();
    }

    //
    // Constants
    //
    private static final String[] msg = { decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("") };
    protected static final byte[] tokenId = { 0x01, 0x01 }; // 01 01
    protected static final byte[] filler = new byte[] { (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    private static Debug debug = new Debug();

    protected int seqNumber;
    protected KrbContext algorithm;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean initiator = true;
    protected byte[] data = null;
    protected byte[] checksum = null;
    protected int state;
}
