package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the path of the file that a credentials cache being destroyed
 * is kept in.
 */
class DeleteCacheFileAction implements PrivilegedAction {
    final FileCredentialsCache cache;

    DeleteCacheFileAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    @Override
    public Object run() {
        return cache.cachePath;
    }
}
