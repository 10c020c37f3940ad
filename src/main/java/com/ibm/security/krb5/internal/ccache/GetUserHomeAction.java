/*
 * Reads the user.home system property inside a PrivilegedAction; returns null if it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's home directory.
 */
class GetUserHomeAction implements PrivilegedAction {
    @Override
    public Object run() {
        return System.getProperty("user.home");
    }
}
