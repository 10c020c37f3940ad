package com.ibm.security.krb5.internal;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.pa.PaEncTsEnc;

/**
 * The PA-ENC-TS-ENC of RFC 4120 section 5.2.7.2: the client's present time,
 * in seconds and microseconds, taken when the object is made.
 */
public class PAEncTSEnc
{
  private final long seconds;
  private final int microseconds;
  
  public PAEncTSEnc()
  {
    long now = System.currentTimeMillis();
    this.seconds = now / 1000L;
    this.microseconds = (int)(now % 1000L) * 1000;
  }
  
  /**
   * Returns the DER encoding of the PA-ENC-TS-ENC.
   */
  public byte[] asn1Encode()
    throws IOException
  {
    PaEncTsEnc ts = new PaEncTsEnc();
    ts.setPaTimestamp(new org.apache.kerby.kerberos.kerb.type.KerberosTime(this.seconds * 1000L));
    ts.setPaUsec(this.microseconds);
    return ts.encode();
  }
}
