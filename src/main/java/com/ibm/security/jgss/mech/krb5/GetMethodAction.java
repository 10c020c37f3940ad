/*
 * A privileged action that looks up a public no-argument method on the given class, named by a
 * constant built once at class load; run returns the Method or throws NoSuchMethodException.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction
{
  final Class targetClass;

  private static final String methodName;
  static
  {
    // Each character is XORed with a key chosen by its position modulo 5.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 58;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 58;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 17;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    methodName = new String(chars).intern();
  }
  

  GetMethodAction(Class targetClass)
  {
    this.targetClass = targetClass;
  }

  @Override
  public Object run() throws NoSuchMethodException
  {
    // getMethod also finds inherited public methods.
    return targetClass.getMethod(methodName);

  }
}
