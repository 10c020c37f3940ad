package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;

/**
 * Computes SGN_CKSUM of an RFC 1964/4757 MIC token over the 8 header bytes
 * and the message, for the SGN_ALG given (KrbContext.getAlgorithmId()).
 */
class MicHelper {

    private byte[] header;
    private byte[] data;
    private EncryptionKey key;
    private int algorithmId;
    private byte[] checksum;

    /**
     * @param mic true for the checksum of a MIC token (what every caller asks)
     */
    MicHelper(byte[] header, byte[] data, EncryptionKey key, int algorithmId,
            boolean mic) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.algorithmId = algorithmId;
    }

    /** Returns the checksum. */
    byte[] getChecksum() throws GSSException {
        return compute().checksum;
    }

    /** Computes the checksum (once) and returns this helper. */
    MicHelper compute() throws GSSException {
        if (checksum != null) {
            return this;
        }
        byte[] input = new byte[header.length + data.length];
        System.arraycopy(header, 0, input, 0, header.length);
        System.arraycopy(data, 0, input, header.length, data.length);
        try {
            switch (algorithmId) {
            case 0x00: // DES MAC MD5: last block of DES-CBC (zero IV) over MD5
                byte[] hash = MessageDigest.getInstance("MD5").digest(input);
                Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(),
                        "DES"), new IvParameterSpec(new byte[8]));
                byte[] mac = des.doFinal(hash);
                checksum = new byte[8];
                System.arraycopy(mac, mac.length - 8, checksum, 0, 8);
                break;
            case 0x04: // HMAC SHA1 DES3-KD, key usage 23
                checksum = CheckSumHandler.checksumWithKey(
                        CheckSumType.HMAC_SHA1_DES3_KD, input, key.getBytes(),
                        KeyUsage.fromValue(new Integer(23))).getChecksum();
                break;
            case 0x11: // RFC 4757: HMAC-MD5(Ksign, MD5(salt(15) | input)), 8 bytes
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(ArcFourCrypto.getSalt(Krb5Token.rc4MicUsage));
                Mac hmac = Mac.getInstance("HmacMD5");
                byte[] signKey = ArcFourCrypto.hmac(hmac, key.getBytes(),
                        ArcFourCrypto.SIGN_KEY_LABEL);
                byte[] full = ArcFourCrypto.hmac(hmac, signKey, md5.digest(input));
                checksum = new byte[8];
                System.arraycopy(full, 0, checksum, 0, 8);
                break;
            default:
                throw new GSSException(GSSException.BAD_QOP, 0,
                        "unknown SGN_ALG " + algorithmId);
            }
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        return this;
    }

    /** Says whether <code>received</code> is the computed checksum. */
    boolean matches(byte[] received) {
        return MessageDigest.isEqual(checksum, received);
    }
}
