/*
 * Turns command-line arguments into Kerberos ticket options and finds a client principal when none
 * is given. The options include three-state forward, proxy and renew flags, the cache name, keytab
 * use and path, the client principal and a target name. The argument constructor parses everything
 * in one pass, then falls back to findPrincipal when no principal was named and no keytab is used,
 * then falls back to the default cache path. findPrincipal first tries the principal stored in a
 * credentials cache file, whose location comes from a privileged lookup and is checked by
 * canonicalizePath, then builds one from a privileged name lookup plus the default realm. Option
 * words and message keys come from the static strings table, which is filled once at class load.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CredentialsCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class ToolOptions {
   public boolean verbose = false;
   /**
    * Each of the three short flags is three-state: 0 means no option was given. When an option
    * repeats, the last occurrence wins, because every match simply overwrites the field.
    */
   public short forwardFlag = 0;  // 0 default, -1 no forward, 1 forward
   public short proxyFlag = 0;    // 0 default, -1 no proxy, 1 proxiable
   public short renewFlag = 0;    // 0 default, -1 no renewable, 1 renewable
   public boolean autoRenew = false;

   //Kerberos tickets options initiated
   public KerberosTime startTime;
   public KerberosTime endTime;
   public String keyTabName;
   public String serviceName;
   public String cacheName;
   /**
    * Stays null only if no principal was given on the command line and either a keytab was
    * requested or findPrincipal returned null; callers of getClientPrincipal must allow for that.
    */
   private PrincipalName clientPrincipal;
   public String realm;
   String targetName;
   public boolean quiet;
   /**
    * Starts true and is only ever switched off by one command-line option; nothing switches it
    * back on.
    */
   private boolean useCache = true;
   private boolean useKeyTab = false;
   /**
    * Set at most once. A second path option is rejected before this field is overwritten.
    */
   private String keyTabPath;

    private static final String[] strings;
    static {
        // The table is sized for exactly 54 entries, indexes 0 to 53, which matches the highest
        // index the rest of the class reads.
        final String[] decoded = new String[54];
        int index = 0;
        String buffer = "";
        // The round starts at -1 so that the first pass falls to the default branch, which stores
        // slot 0. After that, each case k stores slot k + 1 and moves to round k + 1. Case 52
        // stores slot 53 and leaves the loop, so every slot is written exactly once.
        int round = -1;
        decode:
        while (true) {
            final int currentKey = round;
            char[] chars = buffer.toCharArray();
            // each character is XORed with a five-value rolling key
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x49 : i % 5 == 1 ? 0x7f : i % 5 == 2 ? 0x25 : i % 5 == 3 ? 0x1d : 0x5b));
            }
            // Interning makes equal table entries share one String instance. Comparisons elsewhere
            // still use equals, so nothing relies on this identity.
            String value = new String(chars).intern();
            switch (currentKey) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    round = 1;
                    buffer = "";
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    round = 2;
                    buffer = "";
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    round = 3;
                    buffer = "";
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    round = 4;
                    buffer = "";
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    round = 5;
                    buffer = "";
                    continue;
                case 5:
                    decoded[index] = value;
                    index = 7;
                    round = 6;
                    buffer = "";
                    continue;
                case 6:
                    decoded[index] = value;
                    index = 8;
                    round = 7;
                    buffer = "";
                    continue;
                case 7:
                    decoded[index] = value;
                    index = 9;
                    round = 8;
                    buffer = "";
                    continue;
                case 8:
                    decoded[index] = value;
                    index = 10;
                    round = 9;
                    buffer = "";
                    continue;
                case 9:
                    decoded[index] = value;
                    index = 11;
                    round = 10;
                    buffer = "";
                    continue;
                case 10:
                    decoded[index] = value;
                    index = 12;
                    round = 11;
                    buffer = "";
                    continue;
                case 11:
                    decoded[index] = value;
                    index = 13;
                    round = 12;
                    buffer = "";
                    continue;
                case 12:
                    decoded[index] = value;
                    index = 14;
                    round = 13;
                    buffer = "";
                    continue;
                case 13:
                    decoded[index] = value;
                    index = 15;
                    round = 14;
                    buffer = "";
                    continue;
                case 14:
                    decoded[index] = value;
                    index = 16;
                    round = 15;
                    buffer = "";
                    continue;
                case 15:
                    decoded[index] = value;
                    index = 17;
                    round = 16;
                    buffer = "";
                    continue;
                case 16:
                    decoded[index] = value;
                    index = 18;
                    round = 17;
                    buffer = "";
                    continue;
                case 17:
                    decoded[index] = value;
                    index = 19;
                    round = 18;
                    buffer = "";
                    continue;
                case 18:
                    decoded[index] = value;
                    index = 20;
                    round = 19;
                    buffer = "";
                    continue;
                case 19:
                    decoded[index] = value;
                    index = 21;
                    round = 20;
                    buffer = "";
                    continue;
                case 20:
                    decoded[index] = value;
                    index = 22;
                    round = 21;
                    buffer = "";
                    continue;
                case 21:
                    decoded[index] = value;
                    index = 23;
                    round = 22;
                    buffer = "";
                    continue;
                case 22:
                    decoded[index] = value;
                    index = 24;
                    round = 23;
                    buffer = "";
                    continue;
                case 23:
                    decoded[index] = value;
                    index = 25;
                    round = 24;
                    buffer = "";
                    continue;
                case 24:
                    decoded[index] = value;
                    index = 26;
                    round = 25;
                    buffer = "";
                    continue;
                case 25:
                    decoded[index] = value;
                    index = 27;
                    round = 26;
                    buffer = "";
                    continue;
                case 26:
                    decoded[index] = value;
                    index = 28;
                    round = 27;
                    buffer = "";
                    continue;
                case 27:
                    decoded[index] = value;
                    index = 29;
                    round = 28;
                    buffer = "";
                    continue;
                case 28:
                    decoded[index] = value;
                    index = 30;
                    round = 29;
                    buffer = "";
                    continue;
                case 29:
                    decoded[index] = value;
                    index = 31;
                    round = 30;
                    buffer = "";
                    continue;
                case 30:
                    decoded[index] = value;
                    index = 32;
                    round = 31;
                    buffer = "";
                    continue;
                case 31:
                    decoded[index] = value;
                    index = 33;
                    round = 32;
                    buffer = "";
                    continue;
                case 32:
                    decoded[index] = value;
                    index = 34;
                    round = 33;
                    buffer = "";
                    continue;
                case 33:
                    decoded[index] = value;
                    index = 35;
                    round = 34;
                    buffer = "";
                    continue;
                case 34:
                    decoded[index] = value;
                    index = 36;
                    round = 35;
                    buffer = "";
                    continue;
                case 35:
                    decoded[index] = value;
                    index = 37;
                    round = 36;
                    buffer = "";
                    continue;
                case 36:
                    decoded[index] = value;
                    index = 38;
                    round = 37;
                    buffer = "";
                    continue;
                case 37:
                    decoded[index] = value;
                    index = 39;
                    round = 38;
                    buffer = "";
                    continue;
                case 38:
                    decoded[index] = value;
                    index = 40;
                    round = 39;
                    buffer = "";
                    continue;
                case 39:
                    decoded[index] = value;
                    index = 41;
                    round = 40;
                    buffer = "";
                    continue;
                case 40:
                    decoded[index] = value;
                    index = 42;
                    round = 41;
                    buffer = "";
                    continue;
                case 41:
                    decoded[index] = value;
                    index = 43;
                    round = 42;
                    buffer = "";
                    continue;
                case 42:
                    decoded[index] = value;
                    index = 44;
                    round = 43;
                    buffer = "";
                    continue;
                case 43:
                    decoded[index] = value;
                    index = 45;
                    round = 44;
                    buffer = "";
                    continue;
                case 44:
                    decoded[index] = value;
                    index = 46;
                    round = 45;
                    buffer = "";
                    continue;
                case 45:
                    decoded[index] = value;
                    index = 47;
                    round = 46;
                    buffer = "";
                    continue;
                case 46:
                    decoded[index] = value;
                    index = 48;
                    round = 47;
                    buffer = "";
                    continue;
                case 47:
                    decoded[index] = value;
                    index = 49;
                    round = 48;
                    buffer = "";
                    continue;
                case 48:
                    decoded[index] = value;
                    index = 50;
                    round = 49;
                    buffer = "";
                    continue;
                case 49:
                    decoded[index] = value;
                    index = 51;
                    round = 50;
                    buffer = "";
                    continue;
                case 50:
                    decoded[index] = value;
                    index = 52;
                    round = 51;
                    buffer = "";
                    continue;
                case 51:
                    decoded[index] = value;
                    index = 53;
                    round = 52;
                    buffer = "";
                    continue;
                case 52:
                    decoded[index] = value;
                    break decode;
                default:
                    decoded[index] = value;
                    index = 1;
                    round = 0;
                    buffer = "";
            }
        }
        strings = decoded;
    }


   /**
    * Builds options without parsing any arguments. The default cache path is required here: if it
    * cannot be found, a runtime exception is thrown before any principal lookup is tried.
    */
   public ToolOptions()
      throws RuntimeException, RealmException
   {
      cacheName = FileCredentialsCache.defaultCachePath();
      if (cacheName == null) {
	// ticket cache cannot be retrieved
	I18NException.throwRuntimeException(strings[49]);
      }
      clientPrincipal = findPrincipal();
   }

   /**
    * Returns tool options constructed from the command line arguments.
    */
   public ToolOptions(String[] args)
      throws KrbException, RuntimeException, IOException
   {
      // parse the command line arguments
      String clientStr = null;
      // Tests run in order and the first matching option word wins. Anything that matches no
      // option word is treated as a positional argument.
      for (int i = 0; i < args.length; i++) {
	 if (args[i].equals(strings[3])) {
	    forwardFlag = 1;
	 } else if (args[i].equals(strings[19])) {
	    forwardFlag = -1;
	 } else if (args[i].equals(strings[2])) {
	    renewFlag = 1;
	 } else if (args[i].equals(strings[6])) {
	    renewFlag = -1;
	 } else if (args[i].equals(strings[5])) {
	    proxyFlag = 1;
	 } else if (args[i].equals(strings[9])) {
	    proxyFlag = -1;
	 } else  if (args[i].equals(strings[4])) {
	    if (i+1 < args.length && args[i+1].startsWith("")) {
	       I18NException.throwIllegalArgumentException(strings[12]);
	    } else if (i == args.length - 1) {
	       I18NException.throwIllegalArgumentException(strings[0],
							   new String[] {strings[18], strings[15]});
	    } else {
 	      // The first five characters of the cache argument must match a fixed prefix, compared
 	      // without regard to case; otherwise an IllegalArgumentException is raised.
 	      if (!args[i+1].substring(0, 5).equalsIgnoreCase(strings[20])) {
 	         I18NException.throwIllegalArgumentException(strings[26], new String[] {strings[21],
 										         strings[24]});
 	      }
 	      // The prefix is stripped, and i is advanced so that the value is not parsed again as an
 	      // option or a positional argument.
 	      cacheName = args[i+1].substring(5);
 	      i++;
	    }
        } else if (args[i].equals(strings[27])) {
              useCache = false;
        } else if (args[i].equals(strings[10])) {
           useKeyTab = true;
        } else if (args[i].equals(strings[7])) {
           if (keyTabPath != null) {
              I18NException.throwIllegalArgumentException(strings[14], new String[] {strings[8]});
           } else if (i+1 < args.length) {
              // The pre-increment consumes the following argument as the path. For example, with
              // arguments {opt, "/k.tab"}, i moves from 0 to 1, and the loop's own increment then
              // ends the scan.
              keyTabPath = args[++i];
           } else {
              I18NException.throwIllegalArgumentException(strings[16], new String[] {strings[22]});
           }

           // Giving a path also enables keytab use, so the separate keytab switch is not needed
           // alongside it.
           useKeyTab = true;
	} else if (args[i].equalsIgnoreCase(strings[17])) {
	    printUsage();
            // Help ends the whole JVM immediately after printing, so later arguments are never
            // parsed and no object is returned.
            System.exit(0);
	 } else {
	    // The first positional argument is the client principal and the second is the target name.
	    // A third one raises an IllegalArgumentException.
	    if (clientStr == null) {
	       clientStr = args[i];
	       try {
		  clientPrincipal = new PrincipalName(clientStr);
	       } catch (Exception e) {
		  // Any failure while parsing the principal name is reported as an
		  // IllegalArgumentException that carries the rejected text.
		  I18NException.throwIllegalArgumentException(strings[13], new String[] { clientStr });
	       }
	       // A name given without a realm takes the configured default realm. If no default is
	       // configured, the argument is rejected rather than left without a realm.
	       if (clientPrincipal.getRealm() == null) {
		  String defaultRealm = Config.getInstance().getDefault(strings[23],
							  strings[1]);
		  if (defaultRealm != null)
		     clientPrincipal.setRealm(defaultRealm);
		  else
		     I18NException.throwIllegalArgumentException(strings[11]);
	       } // realm == null
	    } else if (targetName == null)
	       targetName = args[i];
	    else
	       I18NException.throwIllegalArgumentException(strings[25]);
	 }
      } // for i

      // The fallback lookup is skipped when a keytab is in use, so in that case clientPrincipal
      // can stay null after construction.
      if (clientPrincipal == null) {
          if (!useKeyTab) {
              clientPrincipal = findPrincipal();
          }
      }

      // This stays null unless the cache option was parsed, so in the usual case the default cache
      // path is filled in here. If that path is also unavailable, a runtime exception is thrown.
      if (cacheName == null) {
	 cacheName = FileCredentialsCache.defaultCachePath();
	 if (cacheName == null) {
	      // ticket cache cannot be retrieved
	      I18NException.throwRuntimeException(strings[28]);
	 }
      }
   }

   /**
    * Only stores the value; no check is made here despite the declared exception. A non-null value
    * takes precedence over the principal's realm in getRealm.
    */
   public void setRealm(String realm)
         throws RealmException {
      this.realm = realm;
   }

   /**
    * Resolution order is the explicit realm first, then the client principal's realm, then null.
    */
   public String getRealm() {
      if (realm != null) {
         return realm;
      }
      if (clientPrincipal != null) {
         return clientPrincipal.getRealmString();
      }
      return null;
   }

   // Reads the client principal from the credentials cache, otherwise
   // builds it from the name supplied by the privileged lookup.
   PrincipalName findPrincipal() {
      String pname = null;
      String defRealm;

      // Without a default realm from the configuration there is nothing to complete a name with,
      // so the whole lookup gives up and returns null.
      try {
          defRealm = Config.getInstance().getDefaultRealm();
      } catch (KrbException e) {
          return null;
      }
      String path = (String) AccessController.doPrivileged(
              new PropertyGetter(this));
      if (path != null) {
        // The length check keeps substring from throwing on paths shorter than five characters.
        // Only a matching five-character prefix is removed; otherwise the path is used unchanged.
        if (path.length() >= 5 && path.substring(0, 5).equalsIgnoreCase(strings[51])) {
            path = path.substring(5);
        }
        // Can return null, and when it does the cache file is skipped and the privileged name
        // lookup is used instead.
        path = canonicalizePath(path);
    }

    if (path != null) {
        try (CredentialsCacheInputStream cacheInputStream =
                new CredentialsCacheInputStream(new FileInputStream(path))) {

            int vers = cacheInputStream.readVersion();
            // A header is read only for this version number, so the stream is positioned at the
            // principal for every version before the next read.
            if (vers == 0x0504) {
                cacheInputStream.readHeader();
            }

            PrincipalName principal = cacheInputStream.readPrincipalName();
            // A cached principal without a realm is given the default realm and returned as it is.
            if ((pname = principal.getRealmString()) == null) {
                principal.setRealm(defRealm);
                return principal;
            }
            // When the cached realm differs from the configured default, the configuration's
            // default realm is switched to the cached one. A failure to switch is ignored, and the
            // principal is returned anyway.
            if (!pname.equals(defRealm)) {
                try {
                    Config.getInstance().resetDefaultRealm(pname);
                } catch (KrbException ke) {
                    // ignore
                }
            }
            return principal;
        } catch (IOException | RealmException ex) {
            // ignore
        }
    }
    // This is reached when there is no usable cache path, or when reading the cache failed with an
    // IOException or RealmException.
    pname = (String) AccessController.doPrivileged(
            new OptionPropertyGetter(this));

    // The debug message names the current thread and the chosen name, and is written only when
    // debug level 12 is on.
    if (Krb5Debug.on(12)) {
        new Krb5Debug(strings[53] +
                Thread.currentThread().getName() +
                    strings[52]).out(12,
                        strings[50] + pname);
    }
    // At this point defRealm is non-null whenever the earlier Config call succeeded, because a
    // failing call already returned null. A name that cannot be parsed gives null rather than an
    // exception.
    if (defRealm != null) {
        try {
            PrincipalName principal = new PrincipalName(pname);
            if (principal.getRealm() == null) {
                principal.setRealm(defRealm);
            }
            return principal;
        } catch (RealmException e) {
            return null;
        }
    }
    return null;
}
    /**
     * Returns the canonical form only if the file exists or its parent is an existing directory,
     * so a cache file that has not been created yet is still accepted. For example, a missing
     * cache file inside an existing directory yields its canonical path, while a file under a
     * missing directory yields null. An IOException also yields null.
     */
    String canonicalizePath(String path) {
        if (path == null) {
            return null;
        }
        String retAns = null;
        try {
            String partialRetAns = new File(path).getCanonicalPath();
            if (new File(partialRetAns).exists() ||
                    new File(new File(partialRetAns).getParent()).isDirectory()) {
                retAns = partialRetAns;
            }
        } catch (IOException ex) {
            retAns = null;
        }
        return retAns;
    }

   /**
    * Formats two message templates, each filled with nine table entries, and prints them together
    * as a single line of output.
    */
   void printUsage() {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      String string1, string2;
      string1 = pr.getFormattedString(strings[32],
				      new String[] {strings[44], strings[41], strings[47], strings[33],
                                    strings[48], strings[29], strings[30], strings[39], strings[40]});
      string2 = pr.getFormattedString(strings[31],
				      new String[] {strings[43],
						    strings[34],
						    strings[42],
						    strings[36],
						    strings[37],
						    strings[46],
						    strings[45],
						    strings[38],
						    strings[35]});
      System.out.println(string1 + string2);
   }

   public boolean getUseCache() {
      return useCache;
   }

   public boolean getUseKeyTab() {
      return useKeyTab;
   }

   public String getKeyTabPath() {
      return keyTabPath;
   }

   /**
    * May return null; see the clientPrincipal field.
    */
   public PrincipalName getClientPrincipal() {
     return clientPrincipal;
   }
}
