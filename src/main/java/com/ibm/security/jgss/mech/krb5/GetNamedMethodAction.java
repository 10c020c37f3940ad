/*
 * A privileged action that looks up a public method taking no parameters on the given class, named
 * by a constant set at class load; run returns the Method or lets NoSuchMethodException propagate.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetNamedMethodAction implements PrivilegedExceptionAction
{
  final Class targetClass;

  GetNamedMethodAction(Class targetClass)
  {
    this.targetClass = targetClass;
  }

  private static final String methodName;
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 83;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 23;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    methodName = new String(chars).intern();
  }

  @Override
  public Object run() throws NoSuchMethodException
  {
    // An empty parameter array matches only a method that takes no arguments, the same as passing
    // no types.
    return targetClass.getMethod(methodName, new Class[]{});

  }
}
