package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 Wrap tokens (TOK_ID 05 04). A token is 16 header
 * bytes (token id, flags, filler, EC, RRC and the 8 sequence bytes),
 * followed either by the encrypted data and header or by the data and its
 * 12 byte checksum.
 */
abstract class GssWrapToken extends Krb5Token
{
    // the token id of a Wrap token
    static final byte[] wrapTokenId = { (byte) 0x05, (byte) 0x04 };

    // flag of a token sent by the acceptor
    static final byte[] acceptorMask = { (byte) 0x01 };

    // flag of a sealed (encrypted) token
    static byte[] privacyMask = { (byte) 0x02 };

    // the token state: 1 to wrap, 2 to unwrap, 3 unwrapped
    protected int tokenType;

    // the flags byte of a received token, or null
    protected byte[] flags;

    protected MessageProp messageProp;

    protected int sequenceNumber;

    protected boolean initiator;

    /**
     * @param tokenType 1 to wrap, 2 to unwrap, 3 for an unwrapped token
     * @param flags the flags byte of a received token, or null
     * @param prop the message properties; its privacy asks for a sealed token
     * @param sequenceNumber the sequence number
     * @param initiator true if the token is made by the context initiator
     * @param key the encryption key
     * @exception GSSException a bad token type, no key or no message properties
     */
    GssWrapToken(int tokenType, byte[] flags, MessageProp prop,
            int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException
    {
        if (tokenType != 1 && tokenType != 2 && tokenType != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                "bad token type {0}", new Integer[] { new Integer(tokenType) });

        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "no encryption key");

        if (prop == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "no message properties");

        this.tokenType = tokenType;
        this.flags = flags;
        this.messageProp = prop;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5Token unwrap() throws GSSException;

    @Override
    byte[] getToken() throws GSSException
    {
        return wrap();
    }

    @Override
    Krb5Token copy() throws GSSException
    {
        return unwrap();
    }

    /**
     * Returns the first 8 header bytes: 05 04, the flags, FF, EC 00 00 and
     * RRC 00 00.
     */
    protected byte[] buildHeader()
    {
        byte tokenFlags = 0;
        if (!initiator)
            tokenFlags |= acceptorMask[0];
        if (messageProp.getPrivacy())
            tokenFlags |= privacyMask[0];

        return new byte[] { wrapTokenId[0], wrapTokenId[1], tokenFlags, allOnesByte,
            zeroByte, zeroByte, zeroByte, zeroByte };
    }

    /**
     * Returns the 12 byte checksum of the data followed by the 16 header bytes.
     *
     * @param header the 16 header bytes, EC and RRC zero
     * @param data the array holding the data
     * @param offset the offset of the data in the array
     * @param length the length of the data
     * @param keyUsage the key usage
     * @param key the encryption key (aes128 or aes256)
     */
    protected byte[] calculateChecksum(byte[] header, byte[] data, int offset,
            int length, int keyUsage, EncryptionKey key) throws GSSException
    {
        byte[] message = new byte[length];
        System.arraycopy(data, offset, message, 0, length);
        return new Checksummer(header, message, key, false, keyUsage).compute();
    }

    /**
     * Splits a received Wrap token.
     *
     * @exception GSSException DEFECTIVE_TOKEN when the bytes are no Wrap token
     */
    protected ParsedToken2 parseToken(byte[] token) throws GSSException
    {
        if (token.length < 16 || token[0] != wrapTokenId[0]
                || token[1] != wrapTokenId[1] || token[3] != allOnesByte)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                "no RFC 4121 Wrap token");

        return new ParsedToken2(token);
    }
}
