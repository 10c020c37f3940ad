package com.ibm.security.krb5.internal;

import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;

/**
 * A PA-DATA entry of a KDC request (RFC 4120 section 5.2.7): a padata-type
 * and its value, e.g. type 2 (PA-ENC-TIMESTAMP) with a DER EncryptedData.
 */
public class PAData
{
  private final int type;
  private final byte[] value;
  
  public PAData(int type, byte[] value)
  {
    this.type = type;
    this.value = value;
  }
  
  PaDataEntry toEntry()
  {
    return new PaDataEntry(PaDataType.fromValue(Integer.valueOf(this.type)), this.value);
  }
}
