/*
 * The token moves through states. In state 1, getToken checksums the message and emits the header,
 * sequence field and SGN_CKSUM through wrapToken. In state 2, copy unframes and verifies a
 * received token and returns a new token in state 3. In state 3, transform checks the MIC over
 * given message bytes and encode returns the unframed token. MicHelper computes the checksum, and
 * SequenceChecksum derives or checks the sequence field with it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 MIC token of RC4-HMAC keys: 01 01, SGN_ALG 11 00, FF FF FF FF,
 * the encrypted SND_SEQ (SequenceChecksum) and an 8-byte HMAC-MD5 SGN_CKSUM.
 */
class Rc4WrapToken extends WrapToken {

    /** State 1: the message; 2: the framed token; 3: the unframed token. */
    protected byte[] tokenBytes;

    protected Rc4WrapToken(int state, byte[] tokenBytes, int offset,
            int length, MessageProp prop, int sequence, boolean initiator,
            EncryptionKey key, KrbContext algorithm) throws GSSException {
        super(state, prop, sequence, initiator, key, algorithm);
        // Rejects a null array and any range past its end. Using the subtraction avoids the int
        // overflow of offset + length, as with offset 10 and length Integer.MAX_VALUE.
        if (tokenBytes == null || offset < 0 || length < 0
                || tokenBytes.length - offset < length) {
            throw new GSSException(GSSException.FAILURE, 0,
                    "no token bytes in the range given");
        }
        // The range is copied, so later changes to the caller's array do not reach the token.
        this.tokenBytes = new byte[length];
        System.arraycopy(tokenBytes, offset, this.tokenBytes, 0, length);
    }

    /** Constructs a token without token bytes. */
    protected Rc4WrapToken(int state, MessageProp prop, int sequence,
            boolean initiator, EncryptionKey key, KrbContext algorithm)
            throws GSSException {
        super(state, prop, sequence, initiator, key, algorithm);
    }

    private Rc4WrapToken(byte[] token, MessageProp prop, int sequence,
            boolean initiator, EncryptionKey key, byte[] header, byte[] checksum,
            KrbContext algorithm) throws GSSException {
        // Always state 3; within this class it is built only by processToken for a verified
        // received token.
        super(3, prop, sequence, initiator, key, header, checksum, algorithm);
        this.tokenBytes = token;
    }

    @Override
    byte[] getToken() throws GSSException {
        if (state != 1) {
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    "getToken needs state 1, not " + state);
        }
        byte[] header = buildHeader();
        // The checksum covers the 8 header bytes and then the message. The sequence field is
        // derived from it, so it must come first.
        byte[] cksum = new MicHelper(header, tokenBytes, key,
                algorithm.getAlgorithmId(), true).getChecksum();
        byte[] sequence = new SequenceChecksum(initiator, cksum, key)
                .computeSequenceChecksum(seqNumber);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Byte order is header, sequence field, then SGN_CKSUM.
        bos.write(header, 0, header.length);
        bos.write(sequence, 0, sequence.length);
        bos.write(cksum, 0, cksum.length);
        return wrapToken(bos.toByteArray());
    }

    @Override
    Krb5Token copy() throws GSSException {
        if (state != 2) {
            throw new GSSException(GSSException.FAILURE, 0,
                    "copy needs state 2, not " + state);
        }
        // In state 2, tokenBytes holds the framed token as received.
        return processToken(unwrapToken(tokenBytes, 0, tokenBytes.length));
    }

    /** Reads an unframed received token; returns it in state 3. */
    protected Krb5Token processToken(byte[] data) throws GSSException {
        TokenHeader2 th;
        try {
            // A GSSException from parsing passes through unchanged; any other exception becomes
            // DEFECTIVE_TOKEN.
            th = parseHeader(data);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        if (th.getAlgorithm() != 4) {
            throw new GSSException(GSSException.BAD_QOP, 0,
                    "not an RC4-HMAC MIC token: sign " + th.getAlgorithm());
        }
        // The sequence number comes from the sequence bytes checked against the received checksum.
        // The new token carries it without privacy.
        int sequence = new SequenceChecksum(initiator, th.getChecksum(), key)
                .verifySequenceChecksum(th.getSequenceBytes());
        return new Rc4WrapToken(data, new MessageProp(false), sequence,
                initiator, key, th.getHeader(), th.getChecksum(), algorithm);
    }

    @Override
    void transform(byte[] buf, int offset, int length) throws GSSException {
        if (state != 3) {
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    "transform needs state 3, not " + state);
        }
        byte[] contents = new byte[length];
        System.arraycopy(buf, offset, contents, 0, length);
        // The MIC is recomputed with data ahead of a copy of the given range and compared through
        // MessageDigest.isEqual; any mismatch is BAD_MIC.
        if (!new MicHelper(data, contents, key, algorithm.getAlgorithmId(), true)
                .compute().matches(checksum)) {
            throw new GSSException(GSSException.BAD_MIC);
        }
    }

    @Override
    byte[] encode() throws GSSException {
        if (state != 3) {
            throw new GSSException(GSSException.UNAVAILABLE, 0,
                    "encode needs state 3, not " + state);
        }
        // Returns the stored array itself, not a copy.
        return tokenBytes;
    }
}
