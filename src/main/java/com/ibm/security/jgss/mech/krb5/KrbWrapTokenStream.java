/*
 * Reads an incoming wrap token from an InputStream instead of a byte array. unwrap removes the
 * framing through the stream form of unwrapToken and then passes the bytes to the inherited
 * parseToken, so decryption, MAC checking and the type 3 result match the byte-array case.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapTokenStream extends KrbWrapToken {
   /**
    * Set only by the constructor, which rejects null with FAILURE.
    */
   private InputStream input;
   private static final String[] messages;

   // Message strings are stored XOR-encoded and decoded when the class loads.
   static {
      String[] encoded = new String[]{"", ""};
      messages = new String[encoded.length];
      for (int i = 0; i < encoded.length; ++i) {
         messages[i] = decode(encoded[i]);
      }
   }

   /**
    * Same position-modulo-5 XOR scheme as the parent, with a different cycle of five values.
    */
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 47;
               break;
            case 1:
               mask = 80;
               break;
            case 2:
               mask = 12;
               break;
            case 3:
               mask = 97;
               break;
            default:
               mask = 8;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   protected KrbWrapTokenStream(int type, InputStream stream, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, KrbContext context) throws GSSException {
      super(type, prop, sequenceNumber, initiator, key, context);
      if (stream != null) {
         this.input = stream;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
      }

   }

   @Override
   Krb5Token unwrap() throws GSSException {
      // Only type 2 tokens can be unwrapped; any other type fails and reports its type.
      if (this.tokenType != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.tokenType)});
      }

      byte[] token = this.unwrapToken(this.input);
      return this.parseToken(token);
   }
}
