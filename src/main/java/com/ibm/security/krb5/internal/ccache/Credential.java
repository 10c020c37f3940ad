/*
 * Holds one credentials-cache entry as public fields that callers read and change directly. The
 * constructor copies each argument into its field and derives only serverRealm, which it takes
 * from the server principal. No argument is checked, so null times, flags, addresses or tickets
 * are stored as null.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One entry of a credentials cache: a ticket with its session key and what
 * the cache keeps about it.
 */
public class Credential {
    public PrincipalName client;
    public PrincipalName server;
    /**
     * The realm of the server.
     */
    public Realm serverRealm;
    public EncryptionKey key;
    public KerberosTime authTime;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public KerberosTime renewTill;
    public boolean isEncInSKey;
    public TicketFlags flags;
    public HostAddresses caddr;
    public AuthorizationData authorizationData;
    public Ticket ticket;
    public Ticket secondTicket;

    /**
     * The server must not be null, because its realm is read. A null server makes the constructor
     * throw a NullPointerException before any later field is set.
     */
    public Credential(PrincipalName client, PrincipalName server,
                      EncryptionKey key, KerberosTime authTime,
                      KerberosTime startTime, KerberosTime endTime,
                      KerberosTime renewTill, boolean isEncInSKey,
                      TicketFlags flags, HostAddresses caddr,
                      AuthorizationData authorizationData, Ticket ticket,
                      Ticket secondTicket) {
        this.client = client;
        this.server = server;
        // Derived here rather than passed in, so it starts out matching the server principal.
        // Because the fields are public, later changes to server or serverRealm do not keep the
        // two in step.
        this.serverRealm = server.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
