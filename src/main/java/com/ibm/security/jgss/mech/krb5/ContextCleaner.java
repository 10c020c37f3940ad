package com.ibm.security.jgss.mech.krb5;

import java.util.Enumeration;
import java.util.Hashtable;

class ContextCleaner extends Thread
{
  Hashtable timestamps;
  long intervalMillis;
  boolean active;

  private static final String[] strings;
  static
  {
    strings = new String[] { decode(""), decode("") };
  }

  // Reverses the XOR applied to the string table.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 117;
          break;
        case 1:
          key = 86;
          break;
        case 2:
          key = 48;
          break;
        case 3:
          key = 107;
          break;
        default:
          key = 13;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   *  Creates a cleaner that wakes once per context lifetime.
   *
   * @param  contextTTLSeconds  context lifetime in seconds
   */
  ContextCleaner(int contextTTLSeconds)
  {
    timestamps = new Hashtable();
    this.intervalMillis = contextTTLSeconds * 1000;

  }


  public synchronized void recordAccess(String id, long accessTime)
  {
    timestamps.put(id, new Long(accessTime));
  }

  /**
   *  Main processing method for the ContextCleaner object
   *
   */
  @Override
  public void run()
  {
    while (true )
    {
      try
      {
        Thread.sleep(intervalMillis);
      }
      catch (InterruptedException e)
      {
        // an interrupt only ends the wait early
      }

      ContextRegistry.getDebug().out(4, strings[0]);

      long currentTime = System.currentTimeMillis();

      Enumeration keys = timestamps.keys();

      while (keys.hasMoreElements())
      {
        String id = (String) keys.nextElement();

        ContextRegistry cr = (ContextRegistry)
          ContextRegistry.getContexts().get(id);

        synchronized (cr)
        {
          // Compare on basis of half the context's TTL,
          // so if a session drops dead it won't
          // last more than 1.5x the configured TTL.
          if (currentTime -
              ((Long) timestamps.get(id)).longValue() >=
              intervalMillis /2 )
          {
            ContextRegistry.getDebug().out(4, strings[1]);

            for(int keyNum = 0; keyNum < ContextRegistry.getEntries(cr).length;
              keyNum++ )
            {
              if (ContextRegistry.getEntries(cr)[keyNum] != null)
              {
                ContextRegistry.getEntries(cr)[keyNum].clear();
                ContextRegistry.getEntries(cr)[keyNum] = null;
              } // if an entry exists at this index
            } // keyNum loop
          } // id is to be deleted
        }
      } // keys loop
    } // Thread.while
  } // Thread.run()
}
