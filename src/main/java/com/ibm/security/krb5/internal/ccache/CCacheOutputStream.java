package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KrbOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache of format version 0x0501 to 0x0504, as
 * CredentialsCacheInputStream reads it.
 */
public class CCacheOutputStream extends KrbOutputStream {

    /**
     * Starts a cache: writes the version and, for version 0x0504, a header
     * holding a time offset (tag 1) of 0 seconds and 0 microseconds.
     */
    public CCacheOutputStream(OutputStream os, int version)
            throws IOException {
        super(os, version);
        writeShort(version);
        if (version == 0x0504) {
            writeShort(12);     // length of the header's tags
            writeShort(1);      // tag 1: the KDC time offset
            writeShort(8);
            writeInt(0);
            writeInt(0);
        }
    }

    /**
     * Writes a principal name: name type (not in version 0x0501), number of
     * components (one more in version 0x0501), realm, components.
     */
    public void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (version == 0x0501) {
            writeInt(names.length + 1);
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for (int i = 0; i < names.length; i++) {
            writeString(names[i]);
        }
    }

    /**
     * Writes a credentials entry.
     */
    public void writeCredential(Credential c) throws IOException {
        writePrincipal(c.client);
        writePrincipal(c.server);

        EncryptionKey key = c.key;
        writeShort(key.getKeyType());
        if (version == 0x0503) {
            writeShort(key.getKeyType());
        }
        writeBytes(key.getBytes());

        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);

        writeByte(c.isEncInSKey ? 1 : 0);

        int ticketFlags = 0;
        for (int i = 0; i < 32; i++) {
            if (c.flags != null && c.flags.get(i)) {
                ticketFlags |= 0x80000000 >>> i;
            }
        }
        writeInt(ticketFlags);

        HostAddress[] addresses =
                c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
        writeInt(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            writeShort(addresses[i].addrType);
            writeBytes(addresses[i].address);
        }

        AuthorizationDataEntry[] entries = c.authorizationData == null
                ? new AuthorizationDataEntry[0] : c.authorizationData.entries;
        writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            writeShort(entries[i].adType);
            writeBytes(entries[i].adData);
        }

        writeTicket(c.ticket);
        writeTicket(c.secondTicket);
    }

    // times are kept in seconds since the epoch
    private void writeTime(KerberosTime t) throws IOException {
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    private void writeTicket(Ticket t) throws IOException {
        writeBytes(t == null ? null : t.asn1Encode());
    }

    // a 4-byte length, then the bytes; no bytes: length 0
    private void writeBytes(byte[] data) throws IOException {
        if (data == null) {
            writeInt(0);
        } else {
            writeInt(data.length);
            write(data);
        }
    }
}
