/*
 * Base of the RC4-HMAC Wrap token. The constructor checks and stores the state, message
 * properties, sequence number, direction, key and algorithms that subclasses read. buildHeader
 * writes the 8 header bytes from the sign algorithm and privacy. parseHeader checks a received
 * unframed token and splits it into a ParsedToken. getToken and copy both route to the abstract
 * wrap and unwrap.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 Wrap token of RC4-HMAC keys: 02 01, SGN_ALG 11 00, SEAL_ALG
 * (10 00 with privacy, FF FF without), FF FF, then SND_SEQ, SGN_CKSUM and
 * the confounded data.
 */
abstract class KrbToken extends Krb5Token {

    protected int tokenType;
    protected MessageProp messageProp;
    protected int sequenceNumber;
    protected boolean initiator;
    protected EncryptionKey key;
    protected KrbContext context;

    protected KrbToken(int tokenType, MessageProp messageProp,
            int sequenceNumber, boolean initiator, EncryptionKey key,
            KrbContext context) throws GSSException {
        // Only states 1, 2 and 3 are accepted; any other value fails before a field is set.
        if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
            throw new GSSException(GSSException.FAILURE, 0,
                    "unknown token state " + tokenType);
        }
        if (key == null) {
            throw new GSSException(GSSException.FAILURE, 0, "no key");
        }
        // A missing MessageProp or algorithm choice reports BAD_QOP, unlike the FAILURE of a bad
        // state or a missing key.
        if (messageProp == null) {
            throw new GSSException(GSSException.BAD_QOP, 0, "no MessageProp");
        }
        if (context == null) {
            throw new GSSException(GSSException.BAD_QOP, 0, "no algorithm");
        }
        this.tokenType = tokenType;
        this.messageProp = messageProp;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.key = key;
        this.context = context;
    }

    /** Builds the 8 header bytes. */
    protected byte[] buildHeader() throws GSSException {
        // Throws BAD_QOP for any sign algorithm other than 2, 4 or 5.
        byte[] sgnAlg = context.getSignAlgorithmBytes();
        // Privacy gives SEAL_ALG 10 00 and no privacy gives FF FF; bytes 6 and 7 are always the FF
        // FF filler.
        byte seal = messageProp.getPrivacy() ? (byte) 0x10 : (byte) 0xFF;
        byte seal2 = messageProp.getPrivacy() ? (byte) 0x00 : (byte) 0xFF;
        return new byte[] { 0x02, 0x01, sgnAlg[0], sgnAlg[1], seal, seal2,
                (byte) 0xFF, (byte) 0xFF };
    }

    /**
     * Splits an unframed received token. Its seal algorithm is 7 for SEAL_ALG
     * 10 00, 9 for FF FF, else the SEAL_ALG value itself.
     */
    protected ParsedToken parseHeader(byte[] token) throws GSSException {
        // 24 bytes is the shortest token: 8 header, 8 SND_SEQ and 8 SGN_CKSUM. A shorter array
        // would make the payload length below negative.
        if (token.length < 24 || token[0] != 0x02 || token[1] != 0x01
                || token[6] != (byte) 0xFF || token[7] != (byte) 0xFF) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    "not an RFC 4757 Wrap token");
        }
        // Only SGN_ALG 11 00 (sign 4) passes. Unknown bytes already throw DEFECTIVE_TOKEN in
        // parseAlgorithm, while 00 00 or 04 00 fail here with BAD_QOP.
        if (KrbContext.parseAlgorithm(new byte[] { token[2], token[3] }) != 4) {
            throw new GSSException(GSSException.BAD_QOP, 0,
                    "not an RC4-HMAC Wrap token");
        }
        // SEAL_ALG is read little-endian. Bytes 10 00 give 0x0010, which becomes 7, and FF FF
        // gives 0xFFFF, which becomes 9. Any other value, such as 00 00, stays as read (0).
        int seal = (token[4] & 0xff) | (token[5] & 0xff) << 8;
        if (seal == 0x0010) {
            seal = 7;
        } else if (seal == 0xFFFF) {
            seal = 9;
        }
        byte[] header = new byte[8];
        byte[] sequence = new byte[8];
        byte[] mac = new byte[8];
        // Holds all bytes after offset 24; it is empty for a token of exactly 24 bytes.
        byte[] payload = new byte[token.length - 24];
        System.arraycopy(token, 0, header, 0, 8);
        System.arraycopy(token, 8, sequence, 0, 8);
        System.arraycopy(token, 16, mac, 0, 8);
        System.arraycopy(token, 24, payload, 0, payload.length);
        return new ParsedToken(header, sequence, mac, seal, payload);
    }

    /** Returns the algorithms of a received token with the given seal. */
    protected KrbContext selectAlgorithm(int seal, EncryptionKey key) {
        // The key is not consulted; the sign algorithm is always 4, whatever the seal.
        return new KrbContext(4, seal);
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    byte[] getToken() throws GSSException {
        return wrap();
    }

    Krb5Token copy() throws GSSException {
        return unwrap();
    }
}
