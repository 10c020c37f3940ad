/*
 * Builds and parses ArcFour-based Kerberos GSS wrap tokens. An outgoing token (type 1) lays out
 * salt, header, a random confounder, the message and one pad byte, computes an 8-byte MAC over
 * that, derives a sequence checksum from the MAC, and encrypts the confounder-message-pad part
 * with a per-message seal key when privacy is requested. An incoming token (type 2) has its
 * framing removed, its sequence number recovered, its body decrypted or taken as is, and its MAC
 * checked. The message is then returned inside a new type 3 token that getPayload reads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;
import com.ibm.security.krb5.internal.crypto.Confounder;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends KrbToken {
   private static final byte PAD_VALUE = 1;
   private static final int PAD_LENGTH = 1;
   private static final int CONFOUNDER_LENGTH = 8;
   private static final byte KEY_XOR_MASK = -16;
   /**
    * Salt derived from the wrap usage number; it leads the MAC input in both wrap and parseToken,
    * so both sides must use the same value.
    */
   private static final byte[] USAGE_SALT;
   /**
    * After the byte-array constructor, dataOffset is 0 and dataLength equals data.length, because
    * any other slice is copied into a new array first.
    */
   private byte[] data;
   private int dataOffset;
   private int dataLength;
   /**
    * Set only for type 3 tokens, which carry the unwrapped message.
    */
   private byte[] payload;
   private Debug debug = new Debug();
   private static final String[] messages;

   // Message strings are stored XOR-encoded and decoded when the class loads.
   static {
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      messages = new String[encoded.length];
      for (int i = 0; i < encoded.length; ++i) {
         messages[i] = decode(encoded[i]);
      }
      USAGE_SALT = ArcFourCrypto.getSalt(rc4WrapUsage);
   }

   /**
    * Reverses the stored form by XORing each char with one of five fixed values picked by its
    * position modulo 5, so the sixth char uses the same value as the first; the result is
    * interned.
    */
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 58;
               break;
            case 1:
               mask = 110;
               break;
            case 2:
               mask = 60;
               break;
            case 3:
               mask = 45;
               break;
            default:
               mask = 79;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   protected KrbWrapToken(int type, byte[] bytes, int offset, int length, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, KrbContext context) throws GSSException {
      super(type, prop, sequenceNumber, initiator, key, context);
      // A null array fails before any length check or copy.
      if (bytes == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18]);
      }

      // Copy the data unless it already spans the whole array.
      if (offset != 0 || bytes.length - offset != length) {
         if (bytes.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new Integer[]{new Integer(bytes.length), new Integer(offset), new Integer(length)});
         }

         byte[] copy = new byte[length];
         System.arraycopy(bytes, offset, copy, 0, length);
         bytes = copy;
         offset = 0;
      }

      this.data = bytes;
      this.dataOffset = offset;
      this.dataLength = length;
      // Type 3 keeps a separate copy as payload, so later writes to data do not change what
      // getPayload returns.
      if (type == 3) {
         this.payload = new byte[this.dataLength];
         System.arraycopy(this.data, this.dataOffset, this.payload, 0, this.dataLength);
      }

   }

   protected KrbWrapToken(int type, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, KrbContext context) throws GSSException {
      super(type, prop, sequenceNumber, initiator, key, context);
   }

   @Override
   byte[] getPayload() throws GSSException {
      // Only type 3 tokens have a payload; any other type fails and reports its type.
      if (this.tokenType == 3) {
         return this.payload;
      }

      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.tokenType)});
      return null;
   }

   @Override
   byte[] wrap() throws GSSException {
      // Only type 1 tokens can be wrapped.
      if (this.tokenType != 1) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[]{new Integer(this.tokenType)});
         return null;
      }

      try {
         if (this.debug.on(6)) {
            this.debug.out(6, messages[3] + this.dataLength + messages[2] + this.dataOffset + messages[5]);
            this.debug.out(6, this.data);
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = this.buildHeader();
         // salt | header | confounder | data | pad
         byte[] plain = new byte[USAGE_SALT.length + header.length + CONFOUNDER_LENGTH + this.data.length + PAD_LENGTH];
         System.arraycopy(USAGE_SALT, 0, plain, 0, USAGE_SALT.length);
         int pos = USAGE_SALT.length;
         System.arraycopy(header, 0, plain, pos, header.length);
         pos += header.length;
         // A fresh confounder on each call makes the same message wrap to different bytes.
         System.arraycopy(Confounder.bytes(CONFOUNDER_LENGTH), 0, plain, pos, CONFOUNDER_LENGTH);
         pos += CONFOUNDER_LENGTH;
         System.arraycopy(this.data, this.dataOffset, plain, pos, this.dataLength);
         plain[pos + this.dataLength] = PAD_VALUE;
         byte[] mac = this.computeMac(this.key, plain);
         // The sequence checksum is derived from the MAC just computed, so any change to salt,
         // header or data also changes the sent checksum.
         SequenceChecksum checksum = new SequenceChecksum(this.initiator, mac, this.key);
         byte[] sequence = checksum.computeSequenceChecksum(this.sequenceNumber);
         // The seal key comes from the 4-byte big-endian sequence number, or from the sequence
         // checksum when is2478Behavior is set; parseToken makes the same choice, so both peers
         // must agree on the setting.
         boolean useSequenceNumber = !GSSUtil.is2478Behavior();
         byte[] encrypted;
         if (useSequenceNumber) {
            byte[] sequenceBytes = new byte[4];
            Krb5Token.writeIntBE(this.sequenceNumber, sequenceBytes);
            encrypted = this.encryptPayload(this.key, sequenceBytes, plain, this.messageProp.getPrivacy());
         } else {
            encrypted = this.encryptPayload(this.key, sequence, plain, this.messageProp.getPrivacy());
         }

         // encryptPayload drops the first 12 bytes of plain, so this check passes only when salt
         // and header together are 12 bytes. A 5-byte message then gives 8 + 5 + 1 = 14 bytes.
         int expected = CONFOUNDER_LENGTH + this.data.length + PAD_LENGTH;
         if (encrypted.length != expected) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7], new Integer[]{new Integer(encrypted.length), new Integer(expected)});
         }

         // The body is written as header, sequence checksum, MAC, then the possibly encrypted
         // data, and wrapToken adds the outer framing.
         out.write(header);
         out.write(sequence);
         out.write(mac);
         out.write(encrypted);
         return this.wrapToken(out.toByteArray());
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   Krb5Token unwrap() throws GSSException {
      // Only type 2 tokens can be unwrapped; unwrapToken removes the framing before parseToken
      // checks the body.
      if (this.tokenType != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[]{new Integer(this.tokenType)});
      }

      if (this.debug.on(10)) {
         this.debug.out(10, messages[11] + this.dataLength + messages[9] + this.dataOffset + messages[8]);
         this.debug.out(10, this.data);
      }

      byte[] token = this.unwrapToken(this.data, this.dataOffset, this.dataLength);
      return this.parseToken(token);
   }

   /**
    * Reverses wrap. It splits the header, recovers the sequence number, obtains the plain bytes,
    * checks the MAC over them and returns a type 3 token with the message.
    */
   protected Krb5Token parseToken(byte[] token) throws GSSException {
      try {
         ParsedToken parsed = this.parseHeader(token);
         // Recovering the sequence number uses the received MAC as input, and that number then
         // feeds the seal key below.
         int sequenceNumber = new SequenceChecksum(this.initiator, parsed.getMac(), this.key).verifySequenceChecksum(parsed.getChecksum());
         boolean privacy = true;
         byte[] plain = null;
         int sealAlgorithm = parsed.getSealAlgorithm();
         // Seal algorithm 7 means the body was encrypted, 9 means it was sent in the clear, and
         // any other value fails with BAD_QOP.
         if (sealAlgorithm == 7) {
            privacy = true;
            boolean useSequenceNumber = !GSSUtil.is2478Behavior();
            if (useSequenceNumber) {
               byte[] sequenceBytes = new byte[4];
               Krb5Token.writeIntBE(sequenceNumber, sequenceBytes);
               plain = this.decryptPayload(this.key, sequenceBytes, parsed.getPayload());
            } else {
               plain = this.decryptPayload(this.key, parsed.getChecksum(), parsed.getPayload());
            }
         } else if (sealAlgorithm == 9) {
            plain = parsed.getPayload();
            privacy = false;
         } else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17], new Integer[]{new Integer(sealAlgorithm)});
         }

         // Strip the confounder and the pad byte.
         byte[] message = new byte[plain.length - CONFOUNDER_LENGTH - PAD_LENGTH];
         System.arraycopy(plain, CONFOUNDER_LENGTH, message, 0, message.length);
         byte[] header = parsed.getHeader();
         // Rebuilds the wrap-side MAC input, salt | header | confounder | data | pad, from the
         // received header and the plain bytes.
         byte[] macInput = new byte[USAGE_SALT.length + header.length + plain.length];
         System.arraycopy(USAGE_SALT, 0, macInput, 0, USAGE_SALT.length);
         int pos = USAGE_SALT.length;
         System.arraycopy(header, 0, macInput, pos, header.length);
         System.arraycopy(plain, 0, macInput, pos + header.length, plain.length);
         byte[] mac = this.computeMac(this.key, macInput);
         if (!MessageDigest.isEqual(mac, parsed.getMac())) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[16]);
         }

         // The returned privacy flag reflects the seal algorithm received, not the caller's
         // request.
         MessageProp prop = new MessageProp(false);
         prop.setPrivacy(privacy);
         return new KrbWrapToken(3, message, 0, message.length, prop, sequenceNumber, this.initiator, this.key, this.selectAlgorithm(sealAlgorithm, this.key));
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new String[]{e.toString()});
         return null;
      }
   }

   private byte[] encryptPayload(EncryptionKey key, byte[] sequence, byte[] plain, boolean privacy) throws Exception {
      // The first 12 bytes of plain are the salt and header, which are left out of the sent body.
      // Without privacy, the body goes out unencrypted.
      int skip = 12;
      byte[] body = new byte[plain.length - skip];
      System.arraycopy(plain, skip, body, 0, body.length);
      if (!privacy) {
         return body;
      } else {
         byte[] sealKey = this.encryptSeal(key, sequence);
         return ArcFourCrypto.crypt(sealKey, body, 0, body.length, true);
      }
   }

   private byte[] decryptPayload(EncryptionKey key, byte[] sequence, byte[] encrypted) throws Exception {
      // Derives the same seal key as encryptPayload. Output shorter than confounder plus pad,
      // which is 9 bytes, fails.
      byte[] sealKey = this.encryptSeal(key, sequence);
      byte[] plain = ArcFourCrypto.crypt(sealKey, encrypted, 0, encrypted.length, false);
      int minimum = CONFOUNDER_LENGTH + PAD_LENGTH;
      if (plain.length < minimum) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(plain.length), new Integer(minimum)});
      }

      return plain;
   }

   private byte[] encryptSeal(EncryptionKey key, byte[] sequence) throws Exception {
      // Each key byte is XORed with 0xF0 and the masked key keeps the original type and version.
      // KeyCipher then mixes in the sequence bytes to produce the per-message seal key.
      byte[] keyBytes = key.getBytes();
      byte[] masked = new byte[keyBytes.length];

      for (int i = 0; i < keyBytes.length; ++i) {
         masked[i] = (byte) (keyBytes[i] ^ KEY_XOR_MASK);
      }

      EncryptionKey maskedKey = new EncryptionKey(masked, key.getKeyType(), key.getKeyVersionNumber());
      KeyCipher cipher = new KeyCipher(maskedKey, sequence, 0);
      return cipher.getKey();
   }

   private byte[] computeMac(EncryptionKey key, byte[] input) throws Exception {
      // Hashes the input, derives a signing key by HMAC of the session key with SIGN_KEY_LABEL,
      // then HMACs the hash with that key and reuses the same Mac instance for both calls. A
      // 16-byte result keeps its first 8 bytes, and anything shorter than 8 fails.
      MessageDigest digest = MessageDigest.getInstance(messages[13]);
      byte[] hash = digest.digest(input);
      Mac hmac = Mac.getInstance(messages[14]);
      byte[] signKey = ArcFourCrypto.hmac(hmac, key.getBytes(), ArcFourCrypto.SIGN_KEY_LABEL);
      byte[] mac = ArcFourCrypto.hmac(hmac, signKey, hash);
      if (mac.length > 8) {
         byte[] truncated = new byte[8];
         System.arraycopy(mac, 0, truncated, 0, 8);
         mac = truncated;
      } else if (mac.length != 8) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new Integer[]{new Integer(mac.length), new Integer(8)});
      }

      return mac;
   }
}
