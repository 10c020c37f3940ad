/*
 * Builds Kerby's KDC-REQ-BODY field by field in its constructor. Option bits become one flag
 * integer, and names, times and addresses become Kerby's types. The encrypted authorization data
 * and the additional tickets are carried over by decoding their DER. Null optional arguments leave
 * their fields unset. options, realm, till and eTypes are dereferenced directly and must not be
 * null. ASReq takes the finished body through toBody.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.type.KrbIntegers;
import org.apache.kerby.kerberos.kerb.type.base.HostAddrType;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcOptions;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.ticket.Tickets;

/**
 * The KDC-REQ-BODY of RFC 4120 section 5.4.1, held as Kerby's ASN.1 type.
 */
public class KDCReqBody
{
  private final Body body = new Body();
  
  public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes, HostAddresses addresses, EncryptedData authData, Ticket[] tickets)
    throws IOException
  {
    // Bit 0 is the first bit of the bit string, which is the integer's most significant bit, so
    // bit b sets 1 << (31 - b). For example, forwardable (bit 1) gives 0x40000000 and renewable
    // (bit 8) gives 0x00800000.
    int flags = 0;
    for (int bit = 0; bit < 32; bit++) {
      if (options.get(bit)) {
        flags |= 1 << (31 - bit);
      }
    }
    this.body.setKdcOptions(new KdcOptions(flags));
    if (cname != null) {
      this.body.setCname(toName(cname));
    }
    this.body.setRealm(realm.toString());
    if (sname != null) {
      this.body.setSname(toName(sname));
    }
    if (from != null) {
      this.body.setFrom(toTime(from));
    }
    this.body.setTill(toTime(till));
    if (rtime != null) {
      this.body.setRtime(toTime(rtime));
    }
    this.body.setNonce(nonce);
    // Because body is declared as Body, this int[] call binds to the subclass's overload rather
    // than to Kerby's setter.
    this.body.setEtypes(eTypes);
    if (addresses != null)
    {
      org.apache.kerby.kerberos.kerb.type.base.HostAddresses list = new org.apache.kerby.kerberos.kerb.type.base.HostAddresses();
      HostAddress[] all = addresses.getAddresses();
      for (int i = 0; i < all.length; i++)
      {
        org.apache.kerby.kerberos.kerb.type.base.HostAddress address = new org.apache.kerby.kerberos.kerb.type.base.HostAddress();
        address.setAddrType(HostAddrType.fromValue(Integer.valueOf(all[i].addrType)));
        address.setAddress(all[i].address);
        list.add(address);
      }
      this.body.setAddresses(list);
    }
    if (authData != null)
    {
      org.apache.kerby.kerberos.kerb.type.base.EncryptedData data = new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
      // Encoding to DER and decoding into Kerby's type keeps the etype, kvno and cipher exactly as
      // asn1Encode wrote them.
      data.decode(authData.asn1Encode());
      this.body.setEncryptedAuthorizationData(data);
    }
    if (tickets != null)
    {
      Tickets list = new Tickets();
      for (int i = 0; i < tickets.length; i++)
      {
        org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
        // Each Ticket holds DER that its constructor already checked re-encodes identically
        // through Kerby, so this decode rebuilds the same ticket.
        ticket.decode(tickets[i].asn1Encode());
        list.add(ticket);
      }
      this.body.setAdditionalTickets(list);
    }
  }
  
  KdcReqBody toBody()
  {
    return this.body;
  }
  
  private static org.apache.kerby.kerberos.kerb.type.base.PrincipalName toName(PrincipalName name)
  {
    // Only the components and the name type are carried over. The body's realm comes from the
    // separate realm argument.
    return new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(Arrays.asList(name.getNameStrings()), NameType.fromValue(Integer.valueOf(name.getNameType())));
  }
  
  private static org.apache.kerby.kerberos.kerb.type.KerberosTime toTime(KerberosTime time)
  {
    // Both types count milliseconds since the epoch, so the value passes unchanged.
    return new org.apache.kerby.kerberos.kerb.type.KerberosTime(time.getTime());
  }
  
  /**
   * Kerby's body, taking the etypes as numbers: Kerby's own setter knows
   * only the etypes it names.
   */
  private static class Body
    extends KdcReqBody
  {
    void setEtypes(int[] eTypes)
    {
      // Each number is wrapped in order, keeping the caller's preference order and any duplicates.
      // An empty array gives an empty sequence.
      List<Integer> list = new ArrayList<Integer>();
      for (int i = 0; i < eTypes.length; i++) {
        list.add(Integer.valueOf(eTypes[i]));
      }
      setFieldAs(KdcReqBodyField.ETYPE, new KrbIntegers(list));
    }
  }
}
