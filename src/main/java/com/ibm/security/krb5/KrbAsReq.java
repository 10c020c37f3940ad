/*
 * Builds an AS request for the KDC from the client, server, times, encryption types and addresses,
 * and rejects options that such a request cannot carry. The constructor normalizes its inputs, may
 * attach an encrypted-timestamp pre-authentication entry, and stores the resulting ASReq, which
 * encode and getAsReq then expose.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{
  private ASReq asReq;
  private static final String[] messages;
  
  public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTime, int[] eTypes, HostAddresses addresses)
    throws KrbException, IOException
  {
    Krb5Debug debug = new Krb5Debug(messages[8] + Thread.currentThread().getName() + messages[3]);
    if (options == null) {
      options = new KDCOptions();
    }
    // If any of option bits 2, 4, 28, 30 or 31 is set, the whole block is skipped and control
    // reaches the debug line and KrbException(101) below; a request is built only when all five
    // are clear.
    if (!options.get(2)) {
      if (!options.get(4)) {
        if (!options.get(28)) {
          if ((!options.get(30)) && (!options.get(31)))
          {
            // Start and renew times are kept only when bits 6 and 8 are set; otherwise they are
            // dropped even if the caller gave them.
            if (!options.get(6)) {
              startTime = null;
            }
            if (!options.get(8)) {
              renewTime = null;
            }
            PAData[] paData = null;
            // With a key, one PAData of type 2 is added, holding a timestamp encrypted under key
            // usage 1; without a key, the request carries no pre-authentication data.
            if (key != null)
            {
              debug.out(4, messages[1]);
              EncryptedData encryptedData = new EncryptedData(key, new PAEncTSEnc().asn1Encode(), 1);
              paData = new PAData[1];
              paData[0] = new PAData(2, encryptedData.asn1Encode());
            }
            // This check runs after the encryption step, so a client without a realm still fails
            // here with RealmException 601.
            if (client.getRealm() == null) {
              throw new RealmException(601, messages[9]);
            }
            debug.out(4, messages[2]);
            if ((addresses == null) && (Config.getInstance().useAddresses())) {
              addresses = HostAddresses.getLocalAddresses();
            }
            if (server == null) {
              // A missing server gets a type 2 name made from a table string plus the client's
              // realm.
              server = new PrincipalName(messages[5] + client.getRealmAsString(), 2);
            }
            if (endTime == null) {
              endTime = new KerberosTime(0L);
            }
            KDCReqBody body = new KDCReqBody(options, client, client.getRealm(), server, startTime, endTime, renewTime, Nonce.value(), eTypes, addresses, null, null);
            this.asReq = new ASReq(paData, body);
            return;
          }
        }
      }
    }
    // Logs which of the five rejected bits were set, with each set bit adding its own table
    // string.
    debug.out(4, new StringBuilder().append(messages[0]).append(options.get(2) ? messages[11] : "").append(options.get(4) ? messages[4] : "").append(options.get(28) ? messages[10] : "").append(options.get(30) ? messages[7] : "").append(options.get(31) ? messages[6] : "").toString());
    throw new KrbException(101);
  }
  
  byte[] encode()
    throws IOException, Asn1Exception
  {
    // The constructor either throws or sets asReq, so this is non-null on any built instance.
    return this.asReq.asn1Encode();
  }
  
  ASReq getAsReq()
  {
    return this.asReq;
  }
  
  // Decodes the XOR-obfuscated message strings
  static
  {
    // Uses the same position-keyed XOR as the exception's message, but with its own five keys, for
    // each of the twelve entries.
    String[] decoded = new String[12];
    for (int n = 0; n < decoded.length; n++)
    {
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int key;
        switch (i % 5)
        {
        case 0: 
          key = 97;
          break;
        case 1: 
          key = 90;
          break;
        case 2: 
          key = 15;
          break;
        case 3: 
          key = 57;
          break;
        default: 
          key = 89;
        }
        chars[i] = ((char)(chars[i] ^ key));
      }
      decoded[n] = new String(chars).intern();
    }
    messages = decoded;
  }
}
