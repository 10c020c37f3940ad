package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;

/**
 * The sign and seal algorithms of an RFC 1964/4757 per-message token.
 * Sign: 2 = DES MAC MD5, 4 = HMAC MD5 (RC4), 5 = HMAC SHA1 DES3-KD.
 * Seal: 6 = DES, 7 = RC4, 8 = DES3, 9 = none.
 */
class KrbContext {

    private int sign;
    private int seal;

    KrbContext(int sign, int seal) {
        this.sign = sign;
        this.seal = seal;
    }

    /** Returns the sign algorithm. */
    int getAlgorithm() {
        return sign;
    }

    /** Returns the SGN_ALG value of the sign algorithm (0x00, 0x11, 0x04). */
    int getAlgorithmId() throws GSSException {
        return getSignAlgorithmBytes()[0];
    }

    /** Returns the two SGN_ALG bytes of the sign algorithm. */
    byte[] getSignAlgorithmBytes() throws GSSException {
        switch (sign) {
        case 2:
            return new byte[] { 0x00, 0x00 };
        case 4:
            return new byte[] { 0x11, 0x00 };
        case 5:
            return new byte[] { 0x04, 0x00 };
        default:
            throw new GSSException(GSSException.BAD_QOP, 0,
                    "unknown sign algorithm " + sign);
        }
    }

    /** Returns the sign algorithm of the SGN_ALG bytes of a received token. */
    static int parseAlgorithm(byte[] sgnAlg) throws GSSException {
        if (sgnAlg[1] == 0x00) {
            switch (sgnAlg[0]) {
            case 0x00:
                return 2;
            case 0x11:
                return 4;
            case 0x04:
                return 5;
            }
        }
        throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                "unknown SGN_ALG " + (sgnAlg[0] & 0xff) + " " + (sgnAlg[1] & 0xff));
    }

    public String toString() {
        return "sign " + sign + ", seal " + seal;
    }
}
