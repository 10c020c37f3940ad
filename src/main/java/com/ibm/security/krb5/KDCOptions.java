package com.ibm.security.krb5;

/**
 * The KDC options of a ticket request (RFC 4120 section 5.4.1), bit 0 being
 * the first bit of the KDCOptions bit string: 1 forwardable, 2 forwarded,
 * 3 proxiable, 4 proxy, 5 allow-postdate, 6 postdated, 8 renewable,
 * 27 renewable-ok, 28 enc-tkt-in-skey, 30 renew, 31 validate.
 */
public class KDCOptions
{
  private final boolean[] bits = new boolean[32];
  
  public KDCOptions() {}
  
  /**
   * Asks for the options whose bits are true.
   */
  public KDCOptions(boolean[] bits)
  {
    System.arraycopy(bits, 0, this.bits, 0, Math.min(bits.length, this.bits.length));
  }
  
  public boolean get(int bit)
  {
    return this.bits[bit];
  }
}
