/*
 * Holds the bytes of a wrap token, and tokenType picks how it is used. A type 1 token builds
 * output from a header and a MIC over its data. A type 2 token holds received bytes that copy()
 * turns, through decodeData, into a new type 3 token. A type 3 token checks a MIC in update() and
 * returns its stored payload from finish(). Sequence bytes are checked with ChecksumCodec using
 * the key and the initiator flag. The MIC key usage is the sender's own usage when building and
 * the peer's usage when checking.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken4
extends WrapToken3 {
    /**
     * The token slice set by parse; after parse, offset is always 0 and data holds exactly length
     * bytes.
     */
    private byte[] data;
    private int offset;
    private int length;
    /**
     * A separate copy of the data, filled in only for type 3, and handed out by finish().
     */
    private byte[] payload;
    private static final String[] messages;

    /**
     * Parses the given slice at once, so a null array or a short array fails here.
     */
    protected WrapToken4(int type, byte[] token, int tokenOffset, int tokenLength, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, byte[] tokenFlags) throws GSSException {
        super(type, messageProp, seqNumber, initiator, encryptionKey, tokenFlags);
        this.parse(token, tokenOffset, tokenLength, tokenFlags);
    }

    /**
     * Leaves data unset; the stream subclass uses this form and gets its bytes only later, in
     * copy().
     */
    protected WrapToken4(int type, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, byte[] tokenFlags) throws GSSException {
        super(type, messageProp, seqNumber, initiator, encryptionKey, tokenFlags);
    }

    /**
     * Used by decodeData to pass the checksum and extra bytes taken from a received token to the
     * superclass.
     */
    private WrapToken4(int type, byte[] token, int tokenOffset, int tokenLength, MessageProp messageProp, int seqNumber, boolean initiator, EncryptionKey encryptionKey, byte[] tokenFlags, byte[] tokenChecksum, byte[] tokenExtra) throws GSSException {
        super(type, messageProp, seqNumber, initiator, encryptionKey, tokenChecksum, tokenExtra, tokenFlags);
        this.parse(token, tokenOffset, tokenLength, tokenFlags);
    }

    private void parse(byte[] token, int tokenOffset, int tokenLength, byte[] tokenFlags) throws GSSException {
        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
        }
        this.data = token;
        this.offset = tokenOffset;
        this.length = tokenLength;
        // A slice that is not the whole array is copied into its own array: with an array of 40
        // bytes, offset 4 and length 28, 36 is not 28, so bytes 4 to 31 are copied; with offset 4
        // and length 40, only 36 bytes remain, and that is reported as a FAILURE.
        if (tokenOffset != 0 || token.length - tokenOffset != tokenLength) {
            if (token.length - tokenOffset < tokenLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(token.length), new Integer(tokenOffset), new Integer(tokenLength)});
            }
            byte[] copy = new byte[tokenLength];
            System.arraycopy(token, tokenOffset, copy, 0, tokenLength);
            this.data = copy;
            this.offset = 0;
        }
        // A null flags argument keeps whatever flags the superclass set.
        if (tokenFlags != null) {
            this.flags = tokenFlags;
        }
        // payload is a second copy, so it stays unchanged even if data is changed later.
        if (this.tokenType == 3) {
            this.payload = new byte[this.length];
            System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
        }
    }

    @Override
    byte[] getToken() throws GSSException {
        // Only a type 1 token can produce output bytes; any other type is reported as UNAVAILABLE.
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3], new Integer[]{new Integer(this.tokenType)});
        }
        try {
            if (debug.on(6)) {
                debug.out(6, messages[7] + this.length + messages[4] + this.offset + messages[5]);
                debug.out(6, this.data);
            }
            int usage;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] header = this.buildHeader();
            byteArrayOutputStream.write(header);
            // The side that builds the token signs with its own usage; update() on the receiving
            // side expects the same value.
            if (this.initiator) {
                usage = initiatorSignUsage;
            } else {
                usage = acceptorSignUsage;
            }
            // The output is the header followed by a MIC computed over that same header and the
            // data.
            byteArrayOutputStream.write(this.calculateMic(header, this.data, this.key, usage, true));
            return byteArrayOutputStream.toByteArray();
        }
        catch (GSSException gssException) {
            throw gssException;
        }
        catch (Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new String[]{exception.toString()});
            return null;
        }
    }

    @Override
    Krb5Token copy() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new Integer[]{new Integer(this.tokenType)});
        }
        if (debug.on(10)) {
            debug.out(10, messages[17]);
            debug.out(10, this.data);
        }
        return this.decodeData(this.data);
    }

    /**
     * parseToken splits the raw bytes, and verifySequenceBytes checks the sequence bytes and
     * returns the number. The new type 3 token keeps the whole array as its data and also as its
     * payload.
     */
    protected Krb5Token decodeData(byte[] token) throws GSSException {
        try {
            DecodedToken decodedToken = this.parseToken(token);
            int seqNumber = new ChecksumCodec().verifySequenceBytes(decodedToken.getSeqNumber(), this.initiator, this.key);
            MessageProp messageProp = new MessageProp(false);
            return new WrapToken4(3, token, 0, token.length, messageProp, seqNumber, this.initiator, this.key, decodedToken.getFlags(), decodedToken.getChecksum(), decodedToken.getExtra());
        }
        catch (GSSException gssException) {
            throw gssException;
        }
        catch (Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new String[]{exception.toString()});
            return null;
        }
    }

    @Override
    void update(byte[] input, int inputOffset, int inputLength) throws GSSException {
        if (this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[15], new Integer[]{new Integer(this.tokenType)});
        }
        byte[] chunk = new byte[inputLength];
        System.arraycopy(input, inputOffset, chunk, 0, inputLength);
        int usage;
        // The key usage is the opposite of this side's own: an initiator checks what the acceptor
        // signed, and an acceptor checks what the initiator signed.
        if (this.initiator) {
            usage = acceptorSignUsage;
        } else {
            usage = initiatorSignUsage;
        }
        // The MIC is computed over the superclass's extra bytes and the copied chunk, and it must
        // match the checksum decoded from the token.
        byte[] mic = this.calculateMic(this.extra, chunk, this.key, usage, true);
        if (debug.on(10)) {
            debug.out(10, messages[11] + Thread.currentThread().getName() + messages[10]);
            debug.out(10, messages[14]);
            debug.out(10, mic);
            debug.out(10, messages[13]);
            debug.out(10, chunk);
            debug.out(10, messages[12]);
            debug.out(10, messages[16] + usage);
        }
        // isEqual compares the full lengths and contents, and any difference is reported as
        // BAD_MIC.
        if (!MessageDigest.isEqual(mic, this.checksum)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[9]);
        }
    }

    @Override
    byte[] finish() throws GSSException {
        // The payload array itself is returned, not a copy, so a caller that changes it also
        // changes this token's state.
        if (this.tokenType == 3) {
            return this.payload;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    static {
        // The methods above use indexes 0 to 18 of this table, so it must keep at least 19 entries
        // in this order.
        messages = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    // String constants are stored XOR-masked and unmasked when the class loads.
    private static String decode(String masked) {
        // The same five-key XOR pass as in the stream subclass but with different keys, so the
        // strings in the two classes cannot be swapped.
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 37;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
