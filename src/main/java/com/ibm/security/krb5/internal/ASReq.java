package com.ibm.security.krb5.internal;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.pa.PaData;

/**
 * The KRB_AS_REQ message of RFC 4120 section 5.4.1: pvno 5, msg-type 10,
 * the pre-authentication data and the request body.
 */
public class ASReq
{
  private final PAData[] paData;
  private final KDCReqBody body;
  
  public ASReq(PAData[] paData, KDCReqBody body)
  {
    this.paData = paData;
    this.body = body;
  }
  
  /**
   * Returns the DER encoding of the AS-REQ (APPLICATION 10).
   */
  public byte[] asn1Encode()
    throws IOException
  {
    AsReq asReq = new AsReq();
    if (this.paData != null)
    {
      PaData list = new PaData();
      for (int i = 0; i < this.paData.length; i++) {
        list.add(this.paData[i].toEntry());
      }
      asReq.setPaData(list);
    }
    asReq.setReqBody(this.body.toBody());
    return asReq.encode();
  }
}
