/*
 * A version-2 wrap token whose body comes from an InputStream instead of a byte array. The
 * constructor passes the header fields to Krb5WrapToken2 and rejects a null stream. unwrap accepts
 * only token type 2, reads the stream until its end into memory, and passes the bytes to the
 * inherited unwrapBytes. The stream is read from its current position and is never closed here.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamToken extends Krb5WrapToken2 {

  private InputStream inputStream;
  private static final String[] strings;

  static {
    strings = new String[] { decode(""), decode(""), decode("") };
  }

  // Reverses the XOR applied to the string table.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 60;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 52;
          break;
        default:
          key = 37;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  protected InputStreamToken(final int tokenType, final byte[] flags,
    final InputStream inStream, final MessageProp prop,
    final int seqNumber, final boolean initiator,
    final EncryptionKey subkey)
    throws GSSException {
    super(tokenType, flags, prop, seqNumber, initiator, subkey);

    if (inStream == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        strings[0]);
    } else {
      inputStream = inStream;
    }
  }

  @Override
  Krb5Token unwrap() throws GSSException {
    // only token type 2 is read from a stream
    if (tokenType != 2) {
      // Any other token type is reported as FAILURE along with the rejected type number.
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        strings[2], new Integer[] { new Integer(tokenType) });
    }

    byte[] fulltoken = null;
    try {
      // the token runs to the end of the stream, which may come in pieces
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 only at the end of the stream; a 10,000-byte token arrives as chunks of
      // 4096, 4096 and 1808.
      for (int n; (n = inputStream.read(buffer)) != -1; )
        out.write(buffer, 0, n);
      fulltoken = out.toByteArray();
    } catch (IOException e) {
      // Any read error becomes FAILURE, and the IOException itself is not passed on.
      I18NException.throwGSSException(GSSException.FAILURE, 0,
        strings[1]);
    }

    // The whole stream content is treated as one complete token.
    return unwrapBytes(fulltoken);
  }
}
