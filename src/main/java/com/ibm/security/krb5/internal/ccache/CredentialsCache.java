package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class represents the credentials cache file.
 */
public abstract class CredentialsCache {

    static CredentialsCache defaultCache;
	static String defaultCacheName;

    /**
     * Credential file format version (0x503).
     */
    public int version = 0x0503;

    /**
     * Credential file header.
     */
    public CCacheHeader header;

    /**
     * The default principal of the credential cache file.
     */
    public PrincipalName primaryPrincipal;

    /**
     * The realm of the default client as well as the default server realm.
     */
    public Realm realm;

    /**
     * A list of credentials in the credential file.
     */
    public Vector credentials = new Vector();
    private static final String[] strings;

    static {
        String[] table = new String[9];
        String[] table1 = table;
        int index = 0;
        String chunk = "";
        int state = -1;
        l1:
        while (true) {
            int prevState = state;
            char[] chars = chunk.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            boolean needsXor;
            char[] chars1 = chars;
            if (len == 1) {
                needsXor = true;
            } else {
                needsXor = false;
            }
            while (true) {
                if (needsXor) {
                    int key;
                    char[] chars2 = chars1;
                    int k = pos;
                    while (true) {
                        char ch = chars2[k];
                        switch (pos % 5) {
                            case 0: {
                                key = 75;
                                break;
                            }
                            case 1: {
                                key = 36;
                                break;
                            }
                            case 2: {
                                key = 34;
                                break;
                            }
                            case 3: {
                                key = 8;
                                break;
                            }
                            default: {
                                key = 99;
                                break;
                            }
                        }
                        chars2[k] = (char) (ch ^ key);
                        pos++;
                        if ((end = end) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        k = end;
                    }
                    needsXor = false;
                    continue;
                }
                if ((end = end) <= pos) {
                    String str = new String(chars1).intern();
                    int k = end;
                    switch (prevState) {
                        case 0: {
                            table1[index] = str;
                            table1 = table;
                            index = 2;
                            chunk = "";
                            state = 1;
                            continue l1;
                        }
                        case 1: {
                            table1[index] = str;
                            table1 = table;
                            index = 3;
                            chunk = "";
                            state = 2;
                            continue l1;
                        }
                        case 2: {
                            table1[index] = str;
                            table1 = table;
                            index = 4;
                            chunk = "";
                            state = 3;
                            continue l1;
                        }
                        case 3: {
                            table1[index] = str;
                            table1 = table;
                            index = 5;
                            chunk = "";
                            state = 4;
                            continue l1;
                        }
                        case 4: {
                            table1[index] = str;
                            table1 = table;
                            index = 6;
                            chunk = "";
                            state = 5;
                            continue l1;
                        }
                        case 5: {
                            table1[index] = str;
                            table1 = table;
                            index = 7;
                            chunk = "";
                            state = 6;
                            continue l1;
                        }
                        case 6: {
                            table1[index] = str;
                            table1 = table;
                            index = 8;
                            chunk = "";
                            state = 7;
                            continue l1;
                        }
                        case 7: {
                            table1[index] = str;
                            strings = table;
							defaultCache = null;
                            break l1;
                        }
                        default: {
                            table1[index] = str;
                            table1 = table;
                            index = 1;
                            chunk = "";
                            state = 0;
                            continue l1;
                        }
                    }
                }
                needsXor = true;
            }
        }
    }

	/**
	 * Loads a credentials cache.
	 *
	 * @param client the default principalName
	 * @return the credentials cache
	 */
	public static CredentialsCache getCache(PrincipalName client) {
		return FileCredentialsCache.load(client, null);
	}

	/**
	 * Loads a credentials cache from a name.
	 *
	 * @param name the name of the cache
	 * @return the credentials cache
	 */
	public static CredentialsCache getCacheFromName(String name) {
		if (name.length() >= 5 && name.substring(0, 5).equalsIgnoreCase(strings[0])) {
			return FileCredentialsCache.load(null, name.substring(5));
		} else {
			return FileCredentialsCache.load(null, name);
		}
	}

	/**
	 * Loads a credentials cache from a name for the specified principal.
	 *
	 * @param principal the principal name
	 * @param cachename the name of the cache (may be null)
	 * @return the credentials cache
	 */
	public static CredentialsCache getCacheFromNameForPrincipal(PrincipalName principal, String cachename) {
		if (cachename != null && cachename.length() >= 5 && cachename.regionMatches(true, 0, strings[2], 0, 5)) {
			return FileCredentialsCache.load(principal, cachename.substring(5));
		} else {
			return FileCredentialsCache.load(principal, cachename);
		}
	}

	/**
	 * Reads the default credentials cache.
	 *
	 * @return a CredentialsCache object.
	 */
    public static CredentialsCache getDefault() {
        return FileCredentialsCache.getDefaultCache();
    }

    /**
     * Creates CredentialsCache instance from a given input stream.
     * 
     * @param is a stream containing a credential cache
     * @return a CredentialsCache object.
     */
    public static CredentialsCache fromStream(PrincipalName client, InputStream is) throws IOException, KrbException {
        return new StreamCredentialsCache(client, is);
    }

	/**
	 * Loads a credentials cache from a path.
	 *
	 * @param client the default client
	 * @param path the path
	 * @return the credentials cache at the path
	 */
	public static CredentialsCache getNamedCache(PrincipalName client, String path) {
		if (path.length() >= 5 && path.regionMatches(true, 0, strings[1], 0, 5)) {
			return FileCredentialsCache.loadFromPath(client, path.substring(5));
		} else {
			return FileCredentialsCache.loadFromPath(client, path);
		}
	}

	/**
	 * Loads the credentials cache for a specified principal.
	 *
	 * @param principal the principal
	 * @return the credentials cache for the principal
	 */
	public static CredentialsCache getCacheForPrincipal(PrincipalName principal) {
		return FileCredentialsCache.loadDefault(principal);
	}

	/**
	 * Returns the credentials cache default name.
	 *
	 * @return the name
	 */
	public static String getDefaultCacheName() {
		return defaultCacheName;
	}

    /**
     * Returns the default principal in the credentials cache.
     */
    public abstract PrincipalName getPrincipal();

    /**
     * Adds a credential to the credential cache.
     * 
     * @param cred the credential to be added.
     */
    public abstract void addCredential(Credential cred);

    /**
     * Loads all credentials in the cache.
     * 
     * @exception IOException if some errors occur when reading from the
     *            credential cache file.
     * @exception KrbException if some errors occur in the implementation.
     */
    public abstract void load() throws IOException, KrbException;

    public abstract void save() throws IOException, KrbException;

    public abstract Credential[] getCredentials();

    /**
     * Returns the first Credential entry in the cache.
     * 
     * @return the Credential entry or null if it is not found.
     */
    public abstract Credential getFirstCredential();

    /**
     * Returns the credential with a particular name on the list.
     * 
     * @param service the name of the service to match with
     * @param targetRealm the target realm
     * @return the Credential entry or null if it is not found.
     */
    public abstract Credential findCredential(PrincipalName service, Realm targetRealm);

    /**
     * Acquires a Credential object from the credential cache.
     * 
     * @param optionset the set of login options
     * @param client the client requesting the service.
     * @param targetRealm the target realm
     * 
     * @return a Credential object.
     */
    public abstract Credential acquireCredential(LoginOptions optionset, PrincipalName client, Realm targetRealm);

    /**
     * Destroys this implementation of credentials cache.
     */
    public abstract void destroy();

    /**
     * Reads data from a stream.
     */
    synchronized void readFromStream(CredentialsCacheInputStream is) throws IOException, KrbException {
        version = is.readVersion();

        if (Krb5Debug.on(3)) {
            Krb5Debug d = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[4]);
            d.out(3, strings[8] + Integer.toHexString(version));
        }

        switch (version) {
        case 0x0501:
        case 0x0502:
        case 0x0503:
        case 0x0504:
            // nothing to do to read this version
            break;
        default:
            // reject other versions
            I18NException.throwIOException(strings[7], new String[] { strings[3] +
                    Integer.toHexString(version) });
        }

        // only format version 0x504 carries a header
        if (version == 0x0504) {
            header = is.readHeader();
        } else {
            header = null;
        }
        PrincipalName p = is.readPrincipalName();

        // if multiple default principals exist, then must match
        // default principal with the first default principal
        // encountered in the cache file.
        if (primaryPrincipal != null) {
            if (!primaryPrincipal.match(p)) {
                I18NException.throwIOException(strings[6]);
            }
        } else {
            primaryPrincipal = p;
        }

        realm = primaryPrincipal.getRealm();

        while (is.available() > 0) {
            Credential cred = is.readCredentials();
            if (cred != null) {
                credentials.addElement(cred);
            }
        }
    }
}
