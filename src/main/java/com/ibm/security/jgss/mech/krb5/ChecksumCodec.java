package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Encrypts and decrypts the sequence field of per-message tokens.
 * <p>
 * The sequence field holds the 4 octet sequence number followed by 4
 * filler octets. It is encrypted with DES3 for encryption type 16, left
 * as is for encryption types 17 and 18, and encrypted with a DES cipher
 * for any other encryption type.
 */
class ChecksumCodec {
    private Debug debug = new Debug();
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static final String[] strings;

    /**
     * Write the sequence number into 8 octets. Nothing is encrypted; the
     * octets are traced for encryption types 17 and 18.
     *
     * @param   seq the sequence number
     * @param   initiator true if an initiator
     * @param   eKey encryption key
     * @return  the 8 octets of sequence bytes
     * @throws  GSSException if anything goes wrong
     */
    byte[] makeSequenceBytes(int seq, boolean initiator, EncryptionKey eKey) throws GSSException {
        byte[] bytes = new byte[8];
        // write the 4 octet sequence number
        Krb5Token.writeIntLE(seq, bytes, 0);

        // trace the octets for encryption types 17 and 18
        int eType = eKey.getEType();
        if (eType == 17 || eType == 18) {
            debug.out(6, strings[0] + hexEncoder.encode(bytes));
        }
        return bytes;
    }

    /**
     * Encrypt a sequence checksum and return the bytes. The form of the
     * output will vary, depending on the encryption type.
     *
     * @param   seq the sequence number of packet/token
     * @param   initiator true if acting as initiator
     * @param   iv initial vector used for encryption
     * @param   eKey encryption key
     * @return  an 8 octet block containing the checksum
     * @throws  GSSException is something goes wrong
     */
    byte[] makeSequenceChecksum(int seq, boolean initiator, byte[] iv, EncryptionKey eKey) throws GSSException {
        try {
            byte[]  checksum;
            byte[]  bytes = new byte[8];

            // write the 4 octet sequence number
            try {
                Krb5Token.writeIntLE(seq, bytes, 0);
                // filler octets are 0xff if acceptor or 0x00 if initiator
                byte filler = initiator ? (byte)0x00 : (byte)0xff;
                for (int i = 4; i < 8; ++i)
                    bytes[i] = filler;
                debug.out(6, strings[5] + seq);
                debug.out(6, bytes);
            } catch (Exception e) {
                throw e;
            }

            // encrypt the 8 octet sequence block
            try {
                if (eKey.getEType() == 16) {
                    checksum = des3Encrypt(bytes, eKey.getBytes(), iv, Cipher.ENCRYPT_MODE);
                } else {

                    if ((eKey.getEType() == 17) || (eKey.getEType() == 18)) {
                        checksum = bytes;
                    } else {
                        Cipher c = Cipher.getInstance(strings[8]);
                        IvParameterSpec ivParam = new IvParameterSpec(iv, 0, 8);
                        c.init(Cipher.ENCRYPT_MODE, Krb5Token.makeDesKey(eKey.getBytes()), ivParam, new SecureRandom());
                        checksum = c.doFinal(bytes);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            try {
                if (checksum.length != 8) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7], new Integer[] { new Integer(checksum.length), new Integer(8) });
                }
            } catch (Exception e) {
                throw e;
            }
            debug.out(6, strings[9] + hexEncoder.encode(checksum));
            return checksum;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6], new String[] { e.toString() });
            return null;	// not reachable
        }
    }

    /**
     * Read the sequence number from unencrypted sequence bytes, which are
     * only accepted for encryption types 17 and 18.
     *
     * @param   data the raw sequence bytes
     * @param   initiator true if acting as initiator
     * @param   eKey encryption key
     * @return  the sequence number. Throws an exception if bogus.
     * @throws  GSSException if anything goes wrong
     */
    int verifySequenceBytes(byte[] data, boolean initiator, EncryptionKey eKey) throws GSSException {
        try {
            // copy the data array
            byte[] bytes = new byte[data.length];
            System.arraycopy(data, 0, bytes, 0, data.length);

            try {
                byte checksum[] = null;
                if ((eKey.getEType() == 17) || (eKey.getEType() == 18)) {
                    checksum = bytes;
                }
                if (checksum.length != 8)
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[] { new Integer(checksum.length), new Integer(8) });
                debug.out(10, strings[2] + hexEncoder.encode(checksum));
                int seq = Krb5Token.readIntLE(checksum);
                debug.out(10, strings[3] + seq);
                return seq;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4], new String[] { e.toString() });
            return -1;	// not reachable
        }
    }

    /**
     * Decrypt a checksum using the Krb5 conventions. Return the sequence
     * number that was encoded in the packet/token.
     *
     * @param   checksum the encrypted sequence of packet/token
     * @param   initiator true if acting as initiator
     * @param   iv initial vector used for encryption
     * @param   eKey encryption key
     * @return  the decrypted sequence number. Throws an exception if bogus.
     * @throws  GSSException is something goes wrong
     */
    int verifySequenceChecksum(byte[] checksum, boolean initiator, byte[] iv, EncryptionKey eKey) throws GSSException {
        try {
            // copy the checksum array
            byte[] checkSum = new byte[checksum.length];
            System.arraycopy(checksum, 0, checkSum, 0, checksum.length);

            // decrypt the 8 octet sequence block
            try {
                byte[] data;
                if (eKey.getEType() == 16) {
                    data = des3Encrypt(checkSum, eKey.getBytes(), iv, Cipher.DECRYPT_MODE);
                } else {

                    if ((eKey.getEType() == 17) || (eKey.getEType() == 18)) {
                        data = checkSum;
                    } else {
                        Cipher c = Cipher.getInstance(strings[14]);
                        IvParameterSpec ivParam = new IvParameterSpec(iv, 0, 8);
                        c.init(Cipher.DECRYPT_MODE, Krb5Token.makeDesKey(eKey.getBytes()), ivParam, new SecureRandom());
                        data = c.doFinal(checkSum);
                    }
                }
                if (data.length != 8)
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12], new Integer[] { new Integer(data.length), new Integer(8) });
                debug.out(10, strings[10] + hexEncoder.encode(data));

                // check the filler octets of the peer
                byte filler = initiator ? (byte)0xff : (byte)0x00;
                for (int i = 4; i < 8; ++i) {
                    if (data[i] != filler)
                        I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11]);
                }

                int seq = Krb5Token.readIntLE(data);
                debug.out(10, strings[15] + seq);
                return seq;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13], new String[] { e.toString() });
            return -1;	// not reachable
        }
    }

    private byte[] des3Encrypt(byte[] data, byte[] key, byte[] iv, int cipherMode) throws Exception {

        try {
            if(iv.length < 8)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new Integer[]{ new Integer(iv.length), new Integer(8) });
        }
        catch(Exception exception) {
            throw exception;
        }
        byte b[] = new byte[8];
        System.arraycopy(iv, 0, b, 0, 8);
        return Des3EType.des3encrypt(data, b, key, cipherMode);
    }

    static {
        // decode the obfuscated string table
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] objects = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] a = encoded[index].toCharArray();
            for (int counter = 0; counter < a.length; counter++) {
                int mask;
                switch (counter % 5) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    default:
                        mask = 3;
                        break;
                }
                a[counter] = (char) (a[counter] ^ mask);
            }
            objects[index] = new String(a).intern();
        }
        strings = objects;
    }
}
