/*
 * Reads the user.dir system property inside a PrivilegedAction; returns null if it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the current working directory.
 */
class GetCurrentDirAction implements PrivilegedAction {
    @Override
    public Object run() {
        return System.getProperty("user.dir");
    }
}
