package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Hashtable;

/**
 * The contexts a ContextCleaner looks after, by context id. Each context
 * holds its entries (tables of per-context state); the instance is the lock
 * taken while they are read or dropped.
 */
class ContextRegistry
{
  private static Debug debug = new Debug();
  private static Hashtable contexts = new Hashtable();

  private Hashtable[] entries;

  /**
   * Registers a context under its id.
   *
   * @param  id       the context id
   * @param  entries  the context's entries
   */
  ContextRegistry(String id, Hashtable[] entries)
  {
    this.entries = entries;
    contexts.put(id, this);
  }

  static Debug getDebug()
  {
    return debug;
  }

  static Hashtable getContexts()
  {
    return contexts;
  }

  static Hashtable[] getEntries(ContextRegistry cr)
  {
    return cr.entries;
  }
}
