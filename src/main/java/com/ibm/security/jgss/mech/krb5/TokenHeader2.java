package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 1964/4757 MIC token.
 */
class TokenHeader2 {

    private int algorithm;
    private byte[] header;
    private byte[] sequence;
    private byte[] checksum;

    TokenHeader2(int algorithm, byte[] header, byte[] sequence, byte[] checksum) {
        this.algorithm = algorithm;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
    }

    /** Returns the sign algorithm (2, 4 or 5). */
    int getAlgorithm() {
        return algorithm;
    }

    /** Returns the 8 encrypted SND_SEQ bytes. */
    byte[] getSequenceBytes() {
        return sequence;
    }

    /** Returns SGN_CKSUM. */
    byte[] getChecksum() {
        return checksum;
    }

    /** Returns the 8 header bytes. */
    byte[] getHeader() {
        return header;
    }
}
