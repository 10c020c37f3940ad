package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Builds and verifies the encrypted sequence blob of per-message tokens.
 * <p>
 * The blob is 8 octets: the 4 octet sequence number followed by 4 filler
 * octets, which are 0x00 for the initiator and 0xff for the acceptor.
 * The blob is encrypted with the key and initial vector given to the
 * constructor.
 */
class SequenceChecksum {
    private boolean initiator;
    private byte[] iv;
    private EncryptionKey key;
    private Debug debug = new Debug();

    private static final int zero = 0;
    private static final String[] strings;

    /**
     * Create a sequence checksum encryption object with an encryption key,
     * and an initial vector (IV). This object can be used for building
     * checksum blobs or verifying checksum blobs.
     *
     * @param   initiator true if acting as initiator
     * @param   iv initial vector used during encryption
     * @param   key key used for encryption/decryption
     */
    SequenceChecksum(boolean initiator, byte iv[], EncryptionKey key) {
        if (key == null)
            I18NException.throwIllegalArgumentException(strings[6]);
        if (iv == null)
            I18NException.throwIllegalArgumentException(strings[5]);

        this.initiator = initiator;
        this.iv = iv;
        this.key = key;
    }

    /**
     * Compute a per-message checksum using a 4 octet sequence number.
     *
     * @param   seq the sequence number used for the checksum
     * @return  encrypted sequence checksum blob
     * @throws  GSSException if anything goes wrong
     */
    byte[] computeSequenceChecksum(int seq) throws GSSException {
        try {
            // sequence blob is 4 octets for the seq and 4 filler octets
            byte[] blob = new byte[8];

            // write the 4 octet sequence number
            Krb5Token.writeIntBE(seq, blob);

            // filler octets are 0xff if acceptor or 0x00 if initiator
            byte filler = initiator ? (byte)0x00 : (byte)0xff;
            Arrays.fill(blob, 4, blob.length, filler);
            debug.out(6, strings[9] + seq + strings[7] + initiator);
            debug.out(6, blob);

            KeyCipher kc = new KeyCipher(key, iv, 0);
            byte[] checksum = CryptoUtil.crypt(kc.getCipher(), blob, true);

            // truncate the checksum if necessary
            final byte seq_len = 8;
            if (checksum.length > seq_len) {
                byte[] tmp = new byte[seq_len];
                System.arraycopy(checksum, 0, tmp, zero, seq_len);
                checksum = tmp;
            }
            // throw an exception if not enough, shouldn't happen
            try {
                if (checksum.length < seq_len) {
                    I18NException.throwGSSException(GSSException.FAILURE, zero, strings[11], new Integer[] { new Integer(checksum.length), new Integer(seq_len) });
                }
            } catch (GSSException ge) {
                throw ge;
            }
            debug.out(6, strings[8]);
            debug.out(6, checksum);
            return checksum;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, zero, strings[10], new String[] { e.toString() });
            return null;	// not reachable
        }
    }

    /**
     * Verify a per-message checksum using a 4 octet sequence number.
     *
     * @param   checksum encrypted checksum calculated and sent
     * @return  the decrypted sequence number. Throws an exception
     *          if the packet is bogus.
     * @throws  GSSException is anything goes wrong
     */
    int verifySequenceChecksum(byte[] checksum) throws GSSException {
        try {

            KeyCipher kc = new KeyCipher(key, iv, 0);
            byte[] data = CryptoUtil.crypt(kc.getCipher(), checksum, false);

            // truncate the checksum if necessary
            final int seq_len = 8;
            if (data.length > seq_len) {
                byte[] tmp = new byte[seq_len];
                System.arraycopy(data, 0, tmp, zero, seq_len);
                data = tmp;
            }
            // throw an exception if not enough, shouldn't happen
            try {
                if (data.length < seq_len) {
                    I18NException.throwGSSException(GSSException.FAILURE, zero, strings[3], new Integer[] { new Integer(data.length), new Integer(seq_len) });
                }
            } catch (GSSException ge) {
                throw ge;
            }

            try {
                debug.out(6, strings[4]);
                debug.out(6, data);

                // check the filler octets of the peer
                byte filler = initiator ? (byte)0xff : (byte)0x00;
                for (int i = 4; i < 8; ++i) {
                    if (data[i] != filler) {
                        I18NException.throwGSSException(GSSException.BAD_MIC, zero, strings[1]);
                    }
                }
            } catch (GSSException ge) {
                throw ge;
            }

            int seq = Krb5Token.readIntBE(data);
            debug.out(10, strings[2] + seq);
            return seq;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, zero, strings[0], new String[] { e.toString() });
            return -1;	// not reachable
        }
    }

    static {
        // decode the obfuscated string table
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] result = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 19;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            result[index] = new String(chars).intern();
        }
        strings = result;
    }
}
