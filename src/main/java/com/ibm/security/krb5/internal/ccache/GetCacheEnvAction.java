package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the name of the credentials cache that the environment
 * variable KRB5CCNAME gives, or null.
 */
class GetCacheEnvAction implements PrivilegedAction {
    @Override
    public Object run() {
        return System.getenv("KRB5CCNAME");
    }
}
