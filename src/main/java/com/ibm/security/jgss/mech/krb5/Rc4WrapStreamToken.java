/*
 * Handles the same token as Rc4WrapToken, but the received bytes come from a stream kept by the
 * constructor. copy reads them with unwrapToken and passes them to the inherited processToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 MIC token of RC4-HMAC keys, received from a stream.
 */
class Rc4WrapStreamToken extends Rc4WrapToken {

    private InputStream stream;

    protected Rc4WrapStreamToken(int state, InputStream inputStream,
            MessageProp prop, int sequence, boolean initiator, EncryptionKey key,
            KrbContext algorithm) throws GSSException {
        super(state, prop, sequence, initiator, key, algorithm);
        // A null stream is rejected here, so copy never reads from null.
        if (inputStream == null) {
            throw new GSSException(GSSException.FAILURE, 0, "no input stream");
        }
        this.stream = inputStream;
    }

    @Override
    Krb5Token copy() throws GSSException {
        // Only a token in state 2, one still to be read, may be copied.
        if (state != 2) {
            throw new GSSException(GSSException.FAILURE, 0,
                    "copy needs state 2, not " + state);
        }
        return processToken(unwrapToken(stream));
    }
}
