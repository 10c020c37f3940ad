package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetNamedMethodAction implements PrivilegedExceptionAction
{
  final Class targetClass;

  GetNamedMethodAction(Class execsGetMethodOn)
  {
    this.targetClass = execsGetMethodOn;
  }

  private static final String strings;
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
    strings = new String(chars).intern();
  }

  @Override
  public Object run() throws NoSuchMethodException
  {
    return targetClass.getMethod(strings, new Class[]{});

  }
}
