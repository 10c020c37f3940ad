/*
 * Keeps Kerberos credentials in a file. The static factories pick a path, either given by the
 * caller or derived by defaultCachePath, and then do one of two things. Either they read an
 * existing file into the inherited credential list, or they write a fresh file holding only the
 * primary principal and read it back. The in-memory list is shared state: load and addCredential
 * change it, save writes it out, and the lookup methods scan it. destroy clears that state and may
 * delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * A credentials cache kept in a file.
 */
public class FileCredentialsCache extends CredentialsCache
        implements CacheReader {
    // masked string table, decoded once when the class is loaded
    private static final String[] strings;

    static {
        // Each entry is unmasked by XOR-ing every character with one of five masks chosen by its
        // position, and the debug texts, configuration keys and prefixes below are looked up here
        // by index.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask repeats every five characters: position 7 gives 7 % 5 = 2 and so mask
                // 126, and position 5 wraps back to mask 103.
                switch (pos % 5) {
                    case 0:
                        mask = 103;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                // XOR with the same mask is its own inverse, so one pass restores the text.
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    // the file this cache is kept in
    String cachePath;

    /**
     * Package-private, so instances come from the static factories, which fill in cachePath.
     */
    FileCredentialsCache() {
    }

    /**
     * Loads credentials cache from a specified file, or from the
     * default location if no file is given.
     */
    public static FileCredentialsCache load(PrincipalName principal,
                                            String cacheFile) {
        // Never creates a file, and reports every failure as a null result rather than an
        // exception.
        FileCredentialsCache cache;
        try {
            cache = new FileCredentialsCache();

            if (cacheFile == null) {
                cache.cachePath = defaultCachePath();
                if (Krb5Debug.on(3))
                    new Krb5Debug(strings[4] +
                            Thread.currentThread().getName() + strings[6]).out(3, strings[5] + cache.cachePath);
            } else {
                cache.cachePath = resolvePath(cacheFile);
            }

            // A path can resolve but have no file yet: resolvePath accepts a missing file whose
            // parent directory exists, and this check then returns null.
            if (cache.cachePath == null || !new File(cache.cachePath).exists()) {
                return null;
            }

            // The given principal and its realm are set before the stream is read.
            if (principal != null) {
                cache.primaryPrincipal = principal;
                cache.realm = principal.getRealm();
            }

            // try-with-resources closes the file even when readFromStream throws.
            try (CredentialsCacheInputStream ccis =
                    new CredentialsCacheInputStream(new FileInputStream(cache.cachePath))) {
                cache.readFromStream(ccis);
            }

        } catch (IOException e) {
            // Printing and returning null means a caller cannot tell a missing file from a corrupt
            // one.
            System.out.println(e);
            return null;
        } catch (KrbException e) {
            System.out.println(e);
            return null;
        }

        return cache;
    }

    @Override
    public synchronized void load() throws IOException, KrbException {
        // The stream is opened before the list is cleared, so a missing file throws and leaves the
        // current credentials in memory.
        try (CredentialsCacheInputStream ccis =
                new CredentialsCacheInputStream(new FileInputStream(cachePath))) {
            credentials.removeAllElements();
            readFromStream(ccis);
        }
    }

    public static FileCredentialsCache getDefaultCache() {
        // With no principal and the default path, this yields null whenever no default cache file
        // exists.
        return load(null, null);
    }


    // Creates a new credentials cache in the given file.
    static FileCredentialsCache loadFromPath(PrincipalName principal,
                                             String path) {
        // Unlike load, this replaces whatever file is at the path through initialize; it returns
        // null if the parent directory is missing or any write or read fails.
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cache.cachePath = resolvePath(path);
            if (cache.cachePath == null)
                return null;
            cache.initialize(principal, cache.cachePath);
            return cache;
        } catch (IOException ioe) {
            return null;
        } catch (KrbException e) {
            return null;
        }
    }


    // Creates a new credentials cache at the default location.
    static FileCredentialsCache loadDefault(PrincipalName principal) {
        try {
            // Same as loadFromPath but at the default location, so an existing default cache file
            // is overwritten.
            FileCredentialsCache cache = new FileCredentialsCache();
            cache.cachePath = defaultCachePath();
            cache.initialize(principal, cache.cachePath);
            return cache;
        } catch (IOException ioe) {
            return null;
        } catch (KrbException e) {
            return null;
        }
    }

    // checks to see if the cache file exists in passed in cachepath
    boolean fileExists(String cachePath) {
        if (new File(cachePath).exists()) {
            return true;
        }
        return false;
    }

    // Creates a new cred cache given the path
    synchronized void initialize(PrincipalName principal, String cachePath)
            throws IOException, KrbException {
        // principal must not be null, because its realm is read at once and the resulting
        // exception is not one the factories catch.
        this.primaryPrincipal = principal;
        realm = principal.getRealm();
        // -1 marks "no valid configured version"; each failure path below resets to it.
        int ccacheVersion = -1;

        try {
            // A setting that is not numeric makes parseInt throw, and the catch below turns that
            // into the default.
            String strVersion = Config.getInstance().getDefault(
                    strings[15], strings[14]);

            if (strVersion != null) {
                ccacheVersion = Integer.parseInt(strVersion);
                // only format versions 1 to 4 are accepted
                if ((ccacheVersion < 1) ||
                        (ccacheVersion > 4)) {
                    if (Krb5Debug.on(3))
                        new Krb5Debug(strings[23] +
                                Thread.currentThread().getName() + strings[13]).out(3, strings[21] +
                                ccacheVersion);
                    ccacheVersion = -1;
                }
            }
        } catch (Exception e) {
            ccacheVersion = -1;
        }

        if (ccacheVersion == -1) {
            if (Krb5Debug.on(3))
                new Krb5Debug(strings[17] +
                        Thread.currentThread().getName() + strings[20]).out(3, strings[19]);
            // Default format 0x0503, that is format 3.
            version = 0x0503;
        } else {
            if (Krb5Debug.on(3))
                new Krb5Debug(strings[16] +
                        Thread.currentThread().getName() + strings[22]).out(3, strings[18] + ccacheVersion);
            // The format number sits in the low byte under 0x05: a configured 4 gives 0x0504.
            version = ccacheVersion + 0x0500;
        }

        // FileOutputStream truncates the file, so the new cache holds only the header and
        // principal.
        try (CCacheOutputStream ccos =
                new CCacheOutputStream(new FileOutputStream(cachePath), version)) {
            ccos.writePrincipal(this.primaryPrincipal);
        }

        // read back the freshly written cache
        try (CredentialsCacheInputStream ccis =
                new CredentialsCacheInputStream(new FileInputStream(cachePath))) {
            // Reading back what was just written fills the in-memory state from the file, so the
            // two agree.
            readFromStream(ccis);
        }
    }

    /**
     * Adds a <code>Credential</code> object to this cache. To avoid
     * duplicate credentials, an existing credential for the same server
     * is replaced by the new one unless the new one expires earlier.
     *
     * @param cred a Credential object to be added to this cache.
     */
    @Override
    public void addCredential(Credential cred) {
        // Changes only the in-memory list; save must be called to persist it.
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
        } else {
            Credential c;
            boolean found = false;

            for (int i = 0; i < credentials.size(); i++) {
                c = (Credential) credentials.elementAt(i);

                // Servers match when their name components are equal one by one ignoring case and
                // their realms are equal ignoring case.
                if (namesEqual(cred.server.getNameStrings(),
                        c.server.getNameStrings()) &&
                        cred.server.getRealmString().equalsIgnoreCase(
                                c.server.getRealmString())) {

                    // Ties go to the new credential: existing end 1000 and new end 1000 removes
                    // the old entry so the new one is appended; a new end of 900 keeps the old one
                    // and drops the new.
                    if (cred.endTime.getTime() >= c.endTime.getTime()) {
                        if (Krb5Debug.on(3))
                            new Krb5Debug(strings[10] +
                                    Thread.currentThread().getName() + strings[7]).out(3, strings[9]);
                        // the next entry moves into slot i: look at it too
                        credentials.removeElementAt(i--);
                    } else {
                        found = true;
                    }
                }
            }

            // New credentials go to the end of the list, so the most recently added sit last,
            // which getFirstCredential relies on.
            if (!found) {
                if (Krb5Debug.on(3))
                    new Krb5Debug(strings[12] +
                            Thread.currentThread().getName() + strings[11]).out(3, strings[8]);
                credentials.addElement(cred);
            }

        }
    }

    /**
     * Returns the default client principal, or <code>null</code> if
     * it is unspecified.
     */
    @Override
    public PrincipalName getPrincipal() {
        return primaryPrincipal;
    }

    /**
     * Saves credentials in this cache to storage.
     */
    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        // Writes the whole cache again in the version read or chosen by initialize; opening
        // truncates the file, so nothing is appended.
        try (CCacheOutputStream ccos =
                new CCacheOutputStream(new FileOutputStream(cachePath), version)) {

            ccos.writePrincipal(primaryPrincipal);

            Credential[] creds = null;
            // getCredentials returns null for an empty list, in which case only the principal is
            // written.
            if ((creds = getCredentials()) != null) {
                try {
                    for (int i = 0; i < creds.length; i++)
                        ccos.writeCredential(creds[i]);
                } catch (IOException err) {
                    throw err;
                }
            }
        }
    }

    /**
     * Lengths must match before components are compared: ["host","a"] equals ["HOST","A"] but not
     * ["host"].
     */
    boolean namesEqual(String[] names1, String[] names2) {
        if (names1.length != names2.length)
            return false;
        for (int i = 0; i < names1.length; i++)
            if (!names1[i].equalsIgnoreCase(names2[i]))
                return false;
        return true;
    }

    /**
     * Retrieves all of the current credentials in this cache.
     */
    @Override
    public Credential[] getCredentials() {
        // Returns null rather than an empty array, and each caller in this class tests for null.
        if (credentials.isEmpty()) {
            return null;
        } else {
            // The array copies the element references, so later additions or removals do not
            // change a returned array.
            Credential[] result = new Credential[credentials.size()];
            for (int i = 0; i < credentials.size(); i++)
                result[i] = (Credential) credentials.elementAt(i);

            return result;
        }
    }

    /**
     * Retrieves credential from this file cache.
     *
     * @param server The requested server name
     * @param realm  the realm of the server
     */
    @Override
    public Credential acquireCredential(LoginOptions options,
                                        PrincipalName server, Realm realm) {
        // Without options only server and realm are matched, as findCredential does.
        if (options == null)
            return findCredential(server, realm);

        Credential[] credList = getCredentials();
        if (credList == null)
            return null;

        for (int i = 0; i < credList.length; i++) {
            // The realm must equal the credential's server realm exactly, case included, unlike
            // the case-insensitive check in addCredential; the first match in list order wins.
            if (server.match(credList[i].server) &&
                    realm.toString().equals(credList[i].serverRealm.toString()) &&
                    credList[i].flags.match(options)) {
                return credList[i];
            }
        }

        return null;
    }

    /**
     * Retrieves credential from this file cache, only matching the
     * server and realm with the credential.
     *
     * @param server The requested server name
     * @param realm  the realm of the server
     */
    @Override
    public Credential findCredential(PrincipalName server,
                                     Realm realm) {

        Credential[] credList = getCredentials();
        if (credList == null)
            return null;

        for (int i = 0; i < credList.length; i++) {
            // Returns the earliest match in list order, ignoring flags and expiry.
            if (server.match(credList[i].server) &&
                    realm.toString().equals(credList[i].serverRealm.toString()))
                return credList[i];
        }

        return null;
    }

    /**
     * Retrieves the most recently added credential whose server name has
     * the expected prefix and whose second name component is its realm.
     */
    @Override
    public Credential getFirstCredential() {
        Credential[] list = getCredentials();
        if (list == null)
            return null;

        // Search starts from the end of the list.
        for (int i = (list.length - 1); i >= 0; i--) {
            // For example, a credential whose server starts with the table prefix and has name
            // components [x, R] with server realm R qualifies; the second component must equal the
            // realm exactly.
            if (list[i].server.toString().startsWith(strings[28]) &&
                    list[i].server.getNameStrings()[1].equals(
                            list[i].serverRealm.toString())) {
                return list[i];
            }
        }
        return null;
    }

    /**
     * Erases and destroys system resources.
     */
    @Override
    public void destroy() {
        // After this the object holds no list, so methods that read credentials cannot be used on
        // it.
        credentials = null;
        primaryPrincipal = null;
        realm = null;

        String location =
                (String) AccessController.doPrivileged(
                        new DeleteCacheFileAction(this));
        // The file is removed only when the privileged DeleteCacheFileAction returns a string that
        // starts with the table prefix.
        if ((location != null) && location.startsWith(strings[3])) {
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
                if (Krb5Debug.on(3))
                    new Krb5Debug(strings[1] +
                            Thread.currentThread().getName() + strings[2]).out(3, strings[0] + cachePath);
            }
        }
    }

    /**
     * Returns the full path of the default credentials cache.
     *
     * @return the full path of the default credentials cache, as a string
     */
    public static String defaultCachePath() {
        String baseName = strings[25];
        // First choice is the location from GetCacheEnvAction, kept only if resolvePath accepts
        // it.
        String result =
                (String) AccessController.doPrivileged(
                        new GetCacheEnvAction());

        if (result != null) {
            result = resolvePath(result);
        }

        // Otherwise the path is built from the home directory, or the current directory when there
        // is none, a separator and the base name, followed by the user name when it is known.
        if (result == null) {
            String username =
                    (String) AccessController.doPrivileged(new GetUserNameAction());
            String home =
                    (String) AccessController.doPrivileged(new GetUserHomeAction());

            if (home == null) {
                home = (String)
                        AccessController.doPrivileged(
                                new GetCurrentDirAction());
            }
            if (username != null) {
                result = home + File.separator + baseName
                        + ""
                        + username;
            } else {
                result = home + File.separator + baseName;
            }
        }

        if (Krb5Debug.on(3))
            new Krb5Debug(strings[26] +
                    Thread.currentThread().getName() + strings[27]).out(3, strings[24] + result);
        // Every call also records the result in defaultCacheName.
        defaultCacheName = result;
        return result;
    }

    /**
     * Returns the canonical form of path if the file exists or its parent is a directory,
     * otherwise null: /tmp/cc with /tmp present resolves, while /tmp/missing/cc gives null.
     */
    static String resolvePath(String path) {
        if (path == null)
            return null;

        String result;
        try {
            result = (new File(path)).getCanonicalPath();
            if (!(new File(result)).exists()) {
                File dir = new File((new File(result)).getParent());
                if (!dir.isDirectory()) {
                    result = null;
                }
            }
        } catch (IOException exc1) {
            result = null;
        }
        return result;
    }

}
