package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4757 Wrap token.
 */
class ParsedToken {

    private byte[] header;
    private byte[] checksum;
    private byte[] mac;
    private int sealAlgorithm;
    private byte[] payload;

    ParsedToken(byte[] header, byte[] checksum, byte[] mac, int sealAlgorithm,
            byte[] payload) {
        this.header = header;
        this.checksum = checksum;
        this.mac = mac;
        this.sealAlgorithm = sealAlgorithm;
        this.payload = payload;
    }

    /** Returns the 8 header bytes. */
    byte[] getHeader() {
        return header;
    }

    /** Returns the encrypted SND_SEQ. */
    byte[] getChecksum() {
        return checksum;
    }

    /** Returns SGN_CKSUM. */
    byte[] getMac() {
        return mac;
    }

    /** Returns 7 (RC4 sealed), 9 (not sealed) or the SEAL_ALG value. */
    int getSealAlgorithm() {
        return sealAlgorithm;
    }

    /** Returns the bytes after SGN_CKSUM. */
    byte[] getPayload() {
        return payload;
    }
}
