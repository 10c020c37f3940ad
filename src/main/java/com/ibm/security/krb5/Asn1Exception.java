/*
 * Exception that carries a caller's code plus one shared message, which is built once when the
 * class loads and is passed to KrbException by the only constructor.
 */
package com.ibm.security.krb5;

public class Asn1Exception
  extends KrbException
{
  private static final long serialVersionUID = -1976048972908891791L;
  private static final String message;
  
  public Asn1Exception(int code)
  {
    super(message, code);
  }
  
  // Decodes the XOR-obfuscated message string
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles through five values by character position; for example, index 7 gives 7 % 5
      // = 2, so key 83 is used.
      switch (i % 5)
      {
      case 0: 
        key = 54;
        break;
      case 1: 
        key = 114;
        break;
      case 2: 
        key = 83;
        break;
      case 3: 
        key = 102;
        break;
      default: 
        key = 75;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    message = new String(chars).intern();
  }
}
