package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credentials cache read from a stream. It has the lookups of a file
 * cache, but no file: it cannot be loaded again or saved, and destroying it
 * only forgets what it holds.
 */
class StreamCredentialsCache extends FileCredentialsCache {

    StreamCredentialsCache(PrincipalName client, InputStream is)
            throws IOException, KrbException {
        if (client != null) {
            primaryPrincipal = client;
            realm = client.getRealm();
        }
        readFromStream(new CredentialsCacheInputStream(is));
    }

    @Override
    public void load() throws IOException {
        throw new IOException("A credentials cache read from a stream has no file to load");
    }

    @Override
    public void save() throws IOException {
        throw new IOException("A credentials cache read from a stream has no file to save to");
    }

    @Override
    public void destroy() {
        credentials = null;
        primaryPrincipal = null;
        realm = null;
    }
}
