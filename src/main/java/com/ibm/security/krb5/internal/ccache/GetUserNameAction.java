/*
 * Reads the user.name system property inside a PrivilegedAction; returns null if it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's account name.
 */
class GetUserNameAction implements PrivilegedAction {
    @Override
    public Object run() {
        return System.getProperty("user.name");
    }
}
