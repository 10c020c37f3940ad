package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 Wrap token (TOK_ID 05 04), as
 * GssWrapToken.parseToken splits it.
 */
class ParsedToken2
{
    private byte[] token;

    /**
     * @param token the token, at least its 16 header bytes
     */
    ParsedToken2(byte[] token)
    {
        this.token = token;
    }

    /**
     * Returns the flags byte.
     */
    byte[] getFlags()
    {
        return new byte[] { token[2] };
    }

    /**
     * Returns all that follows the 16 header bytes.
     */
    byte[] getWrapped()
    {
        byte[] wrapped = new byte[token.length - 16];
        System.arraycopy(token, 16, wrapped, 0, wrapped.length);
        return wrapped;
    }

    /**
     * Returns whether the Sealed flag is set.
     */
    boolean isPrivacy()
    {
        return (token[2] & GssWrapToken.privacyMask[0]) == GssWrapToken.privacyMask[0];
    }

    /**
     * Returns the 16 header bytes with EC and RRC zero, as the sender
     * checksummed them or copied them into the encrypted data.
     */
    byte[] getHeader()
    {
        byte[] header = new byte[16];
        System.arraycopy(token, 0, header, 0, 16);
        header[4] = header[5] = header[6] = header[7] = 0;
        return header;
    }

    /**
     * Returns EC, the length of the trailing checksum.
     */
    int getChecksumLength()
    {
        return ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
    }

    /**
     * Returns the 8 sequence bytes.
     */
    byte[] getSeqNumber()
    {
        byte[] seq = new byte[8];
        System.arraycopy(token, 8, seq, 0, 8);
        return seq;
    }
}
