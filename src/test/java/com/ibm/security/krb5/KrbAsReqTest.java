package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.base.NameType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataType;
import org.apache.kerby.kerberos.kerb.type.pa.PaEncTsEnc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KrbAsReqTest
{
  @TempDir
  Path dir;

  @AfterEach
  void clearConf()
  {
    System.clearProperty("java.security.krb5.conf");
  }

  /**
   * Writes the text as ASCII to krb5.conf in the test's directory, and sets the property before
   * any request is built.
   */
  private void conf(String text) throws IOException
  {
    Path file = dir.resolve("krb5.conf");
    Files.write(file, text.getBytes("US-ASCII"));
    System.setProperty("java.security.krb5.conf", file.toString());
  }

  /**
   * Encodes here and decodes with Kerby, so the checks see only what went onto the wire.
   */
  private static AsReq decode(KrbAsReq req) throws Exception
  {
    AsReq asReq = new AsReq();
    asReq.decode(req.encode());
    return asReq;
  }

  private static PrincipalName alice() throws Exception
  {
    // Name type 1, with the realm taken from the string.
    return new PrincipalName("alice@EXAMPLE.TEST", 1);
  }

  /**
   * Each listed bit sets that index of a 32-entry array; an index of 32 or more throws.
   */
  private static KDCOptions options(int... bits)
  {
    boolean[] set = new boolean[32];
    for (int bit : bits)
      set[bit] = true;
    return new KDCOptions(set);
  }

  @Test
  void encodesAnAsRequest() throws Exception
  {
    conf("[libdefaults]\n");
    // With no key and no options, no padata is sent and the flags are zero.
    AsReq asReq = decode(new KrbAsReq(null, null, alice(), null, null, null, null, new int[] {18, 17}, null));
    assertEquals(5, asReq.getPvno());
    assertEquals(KrbMessageType.AS_REQ, asReq.getMsgType());
    assertNull(asReq.getPaData());
    KdcReqBody body = asReq.getReqBody();
    assertEquals(0, body.getKdcOptions().getFlags());
    assertEquals(Arrays.asList("alice"), body.getCname().getNameStrings());
    assertEquals(NameType.NT_PRINCIPAL, body.getCname().getNameType());
    assertEquals("EXAMPLE.TEST", body.getRealm());
    assertEquals(Arrays.asList("EXAMPLE.TEST"), body.getSname().getNameStrings());
    assertEquals(NameType.NT_SRV_INST, body.getSname().getNameType());
    assertNull(body.getFrom());
    // With no till given, till is sent as time 0.
    assertEquals(0L, body.getTill().getTime());
    assertNull(body.getRtime());
    assertTrue(body.getNonce() >= 0);
    // Etypes keep the order given: 18 then 17 becomes AES256 then AES128.
    assertEquals(Arrays.asList(EncryptionType.AES256_CTS_HMAC_SHA1_96, EncryptionType.AES128_CTS_HMAC_SHA1_96), body.getEtypes());
    assertNull(body.getAddresses());
  }

  @Test
  void encryptsTheTimeOfTheCall() throws Exception
  {
    conf("[libdefaults]\n");
    // 32 bytes, as the etype 18 key needs.
    byte[] key = new byte[32];
    key[0] = 7;
    // before and after bracket the constructor call, so the timestamp it sends must fall between
    // them.
    long before = System.currentTimeMillis();
    AsReq asReq = decode(new KrbAsReq(new EncryptionKey(18, key), null, alice(), null, null, null, null, new int[] {18}, null));
    long after = System.currentTimeMillis();
    List<PaDataEntry> entries = asReq.getPaData().getElements();
    assertEquals(1, entries.size());
    assertEquals(PaDataType.ENC_TIMESTAMP, entries.get(0).getPaDataType());
    org.apache.kerby.kerberos.kerb.type.base.EncryptedData data = new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
    data.decode(entries.get(0).getPaDataValue());
    assertEquals(EncryptionType.AES256_CTS_HMAC_SHA1_96, data.getEType());
    PaEncTsEnc ts = new PaEncTsEnc();
    // Key usage 1 is the PA-ENC-TIMESTAMP usage of RFC 4120.
    ts.decode(EncryptionHandler.getEncHandler(18).decrypt(data.getCipher(), key, 1));
    // Turns the time into milliseconds by adding the microseconds divided by 1000. For example,
    // usec 250000 adds 250 ms.
    long sent = ts.getPaTimestamp().getTime() + ts.getPaUsec() / 1000;
    assertTrue(before <= sent && sent <= after, before + " " + sent + " " + after);
  }

  @Test
  void refusesTgsOptionsAndSendsTimesOnlyWhenAsked() throws Exception
  {
    conf("[libdefaults]\n");
    // Each of these option bits makes the constructor throw KrbException with return code 101.
    for (int bit : new int[] {2, 4, 28, 30, 31})
    {
      KrbException e = assertThrows(KrbException.class, () -> new KrbAsReq(null, options(bit), alice(), null, null, null, null, new int[] {18}, null));
      assertEquals(101, e.returnCode(), "bit " + bit);
    }
    KerberosTime from = new KerberosTime(86400000L);
    KerberosTime rtime = new KerberosTime(2 * 86400000L);
    // Bit 1 alone: from and rtime are passed in but not sent.
    KdcReqBody plain = decode(new KrbAsReq(null, options(1), alice(), null, from, null, rtime, new int[] {18}, null)).getReqBody();
    assertNull(plain.getFrom());
    assertNull(plain.getRtime());
    // Bits 6 and 8, postdated and renewable in RFC 4120, make from and rtime go out.
    KdcReqBody asked = decode(new KrbAsReq(null, options(6, 8), alice(), null, from, null, rtime, new int[] {18}, null)).getReqBody();
    assertEquals(86400000L, asked.getFrom().getTime());
    assertEquals(2 * 86400000L, asked.getRtime().getTime());
    // Option bit i appears in Kerby's flags as 1 << (31 - i). So bit 6 is 1 << 25 and bit 8 is 1
    // << 23.
    assertEquals((1 << 25) | (1 << 23), asked.getKdcOptions().getFlags());
  }

  @Test
  void clientWithoutRealmIsRefused() throws Exception
  {
    RealmException e = assertThrows(RealmException.class, () -> new KrbAsReq(null, null, new PrincipalName("alice", 1), null, null, null, null, new int[] {18}, null));
    assertEquals(601, e.returnCode());
  }

  @Test
  void sendsThisHostsAddressesWhenKrb5ConfAsks() throws Exception
  {
    // noaddresses = false makes the request carry this host's addresses.
    conf("[libdefaults]\n  noaddresses = false\n");
    AsReq asReq = decode(new KrbAsReq(null, null, alice(), null, null, null, null, new int[] {18}, null));
    List<String> sent = new ArrayList<String>();
    for (org.apache.kerby.kerberos.kerb.type.base.HostAddress a : asReq.getReqBody().getAddresses().getElements())
      sent.add(a.getAddrType().getValue() + Arrays.toString(a.getAddress()));
    List<String> local = new ArrayList<String>();
    // The addresses sent must equal the local ones in the same order, each compared as its type
    // followed by its bytes.
    for (com.ibm.security.krb5.internal.HostAddress a : HostAddresses.getLocalAddresses().getAddresses())
      local.add(a.addrType + Arrays.toString(a.address));
    // Stops the test passing when both lists are empty.
    assertFalse(local.isEmpty());
    assertEquals(local, sent);
  }
}
