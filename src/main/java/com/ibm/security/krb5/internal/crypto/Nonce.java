package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * The nonce of a KDC request: a random number from 0 to 2^31 - 1.
 */
public final class Nonce
{
  private static final SecureRandom random = new SecureRandom();
  
  private Nonce() {}
  
  public static int value()
  {
    return random.nextInt() & 0x7fffffff;
  }
}
