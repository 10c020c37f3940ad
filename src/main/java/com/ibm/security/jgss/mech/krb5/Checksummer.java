package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;

import org.ietf.jgss.GSSException;

/**
 * The checksum of the RFC 4121 tokens: HMAC-SHA1-96 of the key's encryption
 * type (17 aes128, 18 aes256) with a key usage, over the data followed by
 * the 16 byte token header.
 */
class Checksummer {
   private byte[] header;
   private byte[] data;
   private EncryptionKey key;
   private int keyUsage;

   /**
    * @param sealed whether the token is sealed; RFC 4121 checksums sealed and
    *               unsealed tokens alike, so it is not used
    */
   Checksummer(byte[] header, byte[] data, EncryptionKey key, boolean sealed, int keyUsage) {
      this.header = header;
      this.data = data;
      this.key = key;
      this.keyUsage = keyUsage;
   }

   /**
    * Returns the 12 byte checksum.
    *
    * @exception GSSException BAD_QOP for a key that is no AES key, FAILURE
    *            when the checksum cannot be made
    */
   byte[] compute() throws GSSException {
      CheckSumType type = null;
      switch (this.key.getEType()) {
         case 17:
            type = CheckSumType.HMAC_SHA1_96_AES128;
            break;
         case 18:
            type = CheckSumType.HMAC_SHA1_96_AES256;
            break;
         default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, "no RFC 4121 checksum for encryption type {0}",
                  new Integer[]{new Integer(this.key.getEType())});
      }

      byte[] input = new byte[this.data.length + this.header.length];
      System.arraycopy(this.data, 0, input, 0, this.data.length);
      System.arraycopy(this.header, 0, input, this.data.length, this.header.length);
      try {
         return CheckSumHandler.checksumWithKey(type, input, this.key.getBytes(), KeyUsage.fromValue(this.keyUsage)).getChecksum();
      } catch (KrbException e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, "checksum failed: {0}", new String[]{e.toString()});
         return null;
      }
   }
}
