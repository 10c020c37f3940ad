/*
 * Builds and reads the fixed header of a Kerberos GSS wrap token and computes its checksum (MIC).
 * The two `create` factories pick a concrete token class from the key's encryption type: 17 and 18
 * map to `WrapToken4` for byte arrays or `StreamWrapToken2` for streams, and any other type is
 * rejected as a bad QOP. `buildHeader` lays out token id, flags, filler and sequence number, and
 * `write` emits that header. `parseToken` reads the same fields back into a `DecodedToken`.
 * `computeMic` hands header, data and key to `Checksummer`, while subclasses feed data through
 * `update` and produce the token with `finish`.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken3 extends Krb5Token {
   protected int tokenType;
   protected int seqNumber;
   protected MessageProp msgProp;
   protected EncryptionKey key = null;
   protected boolean initiator = true;
   /**
    * Two-byte token identifier written at the start of every header and required to match exactly
    * when parsing.
    */
   protected static final byte[] tokenId = new byte[]{4, 4};
   /**
    * Defaults to a single zero byte; the constructor replaces it only when non-null flags are
    * passed, and parsing overwrites it with the byte read from the token.
    */
   protected byte[] flags = new byte[]{0};
   /**
    * Five 0xFF bytes placed after the flags; parsing skips this span without checking its
    * contents.
    */
   protected static final byte[] filler = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
   protected byte[] checksum = null;
   protected byte[] extra = null;
   private static final String[] messages = new String[]{
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
   };

   // Message strings are stored XOR-masked with a repeating five-value key.
   private static String decode(String encoded) {
      // Each character is XORed with a mask chosen by its index modulo 5, so the same five masks
      // repeat along the string; an empty input yields an empty interned string.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 112;
               break;
            case 1:
               mask = 29;
               break;
            case 2:
               mask = 50;
               break;
            case 3:
               mask = 79;
               break;
            default:
               mask = 58;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   /**
    * Selects the byte-array token class by the key's encryption type; the key must be non-null
    * because its type is read before any check.
    */
   static WrapToken3 create(int tokenType, byte[] buf, int offset, int len, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      int eType = key.getEType();
      switch (eType) {
         case 17:
            return new WrapToken4(tokenType, buf, offset, len, prop, seqNumber, initiator, key, flags);
         case 18:
            return new WrapToken4(tokenType, buf, offset, len, prop, seqNumber, initiator, key, flags);
         default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[]{new Integer(eType)});
            return null;
      }
   }

   /**
    * Stream counterpart of the factory above: the same encryption types are accepted, and unknown
    * types are reported with a different message.
    */
   static WrapToken3 create(int tokenType, InputStream stream, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      int eType = key.getEType();
      switch (eType) {
         case 17:
            return new StreamWrapToken2(tokenType, stream, prop, seqNumber, initiator, key, flags);
         case 18:
            return new StreamWrapToken2(tokenType, stream, prop, seqNumber, initiator, key, flags);
         default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15], new Integer[]{new Integer(eType)});
            return null;
      }
   }

   protected WrapToken3(int tokenType, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      // Only token types 1, 2 and 3 are accepted; `getChecksum` and `getExtra` later work only for
      // type 3.
      if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[]{new Integer(tokenType)});
      } else {
         this.tokenType = tokenType;
      }

      if (key == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
      }

      if (prop == null) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[1]);
      }

      this.msgProp = prop;
      this.seqNumber = seqNumber;
      this.initiator = initiator;
      this.key = key;
      if (flags != null) {
         this.flags = flags;
      }

   }

   /**
    * Used when checksum and extra bytes are already known; validation and the other fields come
    * from the delegated constructor.
    */
   protected WrapToken3(int tokenType, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] checksum, byte[] extra, byte[] flags) throws GSSException {
      this(tokenType, prop, seqNumber, initiator, key, flags);
      this.checksum = checksum;
      this.extra = extra;
   }

   protected byte[] buildHeader() throws GSSException {
      // Fields occupy bytes 0-1 id, 2 flags, 3-7 filler and 8-11 sequence number, leaving bytes
      // 12-15 zero. Flags longer than five bytes would overflow the 16-byte array.
      byte[] header = new byte[16];
      int pos = 0;
      System.arraycopy(tokenId, 0, header, pos, tokenId.length);
      pos += tokenId.length;
      System.arraycopy(this.flags, 0, header, pos, this.flags.length);
      pos += this.flags.length;
      System.arraycopy(filler, 0, header, pos, filler.length);
      pos += filler.length;
      byte[] seqBytes = new byte[4];
      // The sequence number is packed into four bytes by `writeIntLE` before being copied after
      // the filler.
      writeIntLE(this.seqNumber, seqBytes, 0);
      System.arraycopy(seqBytes, 0, header, pos, seqBytes.length);
      pos += seqBytes.length;
      return header;
   }

   protected void write(ByteArrayOutputStream out) throws GSSException {
      if (out == null) {
         I18NException.throwIllegalArgumentException(messages[16]);
      }

      // Writes only the header; any payload or checksum is left to the subclasses.
      byte[] header = this.buildHeader();
      out.write(header, 0, header.length);
   }

   protected DecodedToken parseToken(byte[] token) throws Exception {
      int start = 0;
      byte[] header = new byte[16];
      // Copies the first 16 bytes up front, so a token shorter than 16 bytes fails here with an
      // array-bounds error before any field is checked.
      System.arraycopy(token, start, header, start, 16);
      int pos = start + 0;
      byte[] id = new byte[tokenId.length];

      try {
         System.arraycopy(token, pos, id, 0, tokenId.length);
         if (!Arrays.equals(id, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[6]);
         }
      } catch (Exception e) {
         throw e;
      }

      pos += tokenId.length;
      byte[] tokenFlags = new byte[1];
      System.arraycopy(token, pos, tokenFlags, 0, 1);
      pos += 1;
      this.flags = tokenFlags;
      // Skips the five filler bytes, leaving `pos` at 8 before the sequence bytes are read.
      pos += filler.length;
      byte[] seqBytes = new byte[8];
      // Eight sequence bytes are read, taking `pos` from 8 to 16, so the checksum begins at byte
      // 16.
      System.arraycopy(token, pos, seqBytes, 0, 8);
      pos += 8;
      int checksumLength = 0;
      int eType = this.key.getEType();
      // Encryption types 17 and 18 use a 12-byte checksum and all others use 8. For example, a
      // type-17 key needs a token of at least 16 + 12 = 28 bytes to pass the length check below.
      if (eType == 17) {
         checksumLength = 12;
      } else if (eType == 18) {
         checksumLength = 12;
      } else {
         checksumLength = 8;
      }

      try {
         if (pos + checksumLength > token.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5]);
         }
      } catch (Exception e) {
         throw e;
      }

      byte[] tokenChecksum = new byte[checksumLength];
      System.arraycopy(token, pos, tokenChecksum, 0, checksumLength);
      pos += checksumLength;
      // The parsed flags, which were also stored into `this.flags`, are passed along with the full
      // 16-byte header copy.
      DecodedToken decoded = new DecodedToken(eType, header, seqBytes, tokenChecksum, this.flags);
      return decoded;
   }

   byte[] getChecksum() throws GSSException {
      // Checksum and extra data exist only for type-3 tokens; other types are reported as
      // unavailable even if the fields were set.
      if (this.tokenType != 3) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[14], new Integer[]{new Integer(this.tokenType)});
      }

      return this.checksum;
   }

   int getSeqNumber() {
      return this.seqNumber;
   }

   MessageProp getMsgProp() {
      return this.msgProp;
   }

   byte[] getExtra() throws GSSException {
      if (this.tokenType != 3) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4], new Integer[]{new Integer(this.tokenType)});
      }

      return this.extra;
   }

   abstract void update(byte[] buf, int offset, int len) throws GSSException;

   abstract byte[] finish() throws GSSException;

   /**
    * Kept as a separate entry point so subclasses can override either this method or `computeMic`.
    */
   protected byte[] calculateMic(byte[] header, byte[] data, EncryptionKey key, int keyUsage, boolean sealed) throws GSSException {
      return this.computeMic(header, data, key, keyUsage, sealed);
   }

   protected byte[] computeMic(byte[] header, byte[] data, EncryptionKey key, int keyUsage, boolean sealed) throws GSSException {
      byte[] mic = (new Checksummer(header, data, key, sealed, keyUsage)).compute();
      // At debug level 10, the thread name, header, data, resulting MIC and key usage are logged
      // in that order.
      if (debug.on(10)) {
         debug.out(10, messages[9] + Thread.currentThread().getName() + messages[8]);
         debug.out(10, messages[11]);
         debug.out(10, header);
         debug.out(10, messages[12]);
         debug.out(10, data);
         debug.out(10, messages[13]);
         debug.out(10, mic);
         debug.out(10, messages[10] + keyUsage);
      }

      return mic;
   }
}
