/*
 * Holds a GSS channel binding in Kerberos form and checks it against a 16-byte digest received
 * from the peer. The constructor converts both addresses to HostAddress and copies the application
 * data. encodeBinding flattens these into bindingBytes, and computeDigest hashes bindingBytes into
 * digest. matchesDigest runs whichever of those two steps has not yet run, then compares. Both
 * results are cached per instance, so encodeBinding must run before computeDigest.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingData extends ChannelBinding
{
  ////////////////////
  //               //
  //  STATE DATA   //
  //               //
  ////////////////////
  private byte[] bindingBytes = null; // encoded binding data
  /**
   * Hash of bindingBytes, set by computeDigest; it stays null until then, and matchesDigest reuses
   * it once it is set.
   */
  private byte[] digest = null;

  HostAddress initiatorAddress = null;
  HostAddress acceptorAddress = null;
  byte[] applicationData = null;

  /**
   * Four zero bytes written in place of any absent type, length or application data field during
   * encoding.
   */
  final static byte[] zeroAddress;

  private static Debug debug;
  private static final String[] strings;

  static
  {
    // Message table for the calls below: slots 1, 2 and 6 go to debug output, slots 0, 3, 4 and 5
    // go to exceptions, and slot 7 names the digest algorithm.
    strings = new String[] { decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("") };
    zeroAddress = new byte[]{0,0,0,0};
    debug = new Debug();
  }

  // Reverses the XOR applied to the string table.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles through five values by character position, so position 7 uses the case 2
      // key and position 10 uses the case 0 key.
      switch (i % 5)
      {
        case 0:
          key = 100;
          break;
        case 1:
          key = 44;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 61;
          break;
        default:
          key = 5;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  //              //
  // CONSTRUCTOR  //
  //              //

  /**
  * Create a fully qualified Kerberos ChannelBindingData object.
  */
  ChannelBindingData(ChannelBinding binding)
  {
    super(binding.getInitiatorAddress(),binding.getAcceptorAddress(),binding.getApplicationData());
    initiatorAddress = new HostAddress(binding.getInitiatorAddress());
    acceptorAddress = new HostAddress(binding.getAcceptorAddress());

    byte[] appData = binding.getApplicationData();
    if (appData != null)
    {
      // Copied so that later changes to the caller's array cannot alter the encoded binding or its
      // digest.
      applicationData = new byte[appData.length];
      System.arraycopy(appData,0,applicationData,0,appData.length);
    }
  }


  ///////////////////////
  //                   //
  // INTERNAL METHODS  //
  //                   //
  ///////////////////////

  byte[] encodeBinding()
  {
    // Each address is written as a type and a length from intToBytes, then the address bytes,
    // followed by the application data length and bytes; with no addresses and no application data
    // the result is 20 zero bytes (8 + 8 + 4).
    ByteArrayOutputStream nb = new ByteArrayOutputStream();
    byte[] lenbytes;
    if (initiatorAddress != null)
    {
      lenbytes = Krb5Token.intToBytes(initiatorAddress.addrType);
      nb.write(lenbytes,0,lenbytes.length);
      if (initiatorAddress.address != null)
      {
        lenbytes = Krb5Token.intToBytes(initiatorAddress.address.length);
        nb.write(lenbytes,0,lenbytes.length);
        nb.write(initiatorAddress.address,0,initiatorAddress.address.length);
      }
      else // NULL initiator address
      { 
        // The type has already been written, so this case gives the type followed by four zero
        // bytes in place of a length and address.
        nb.write(zeroAddress, 0, zeroAddress.length);
      }
    }
    // initiator is null
    else
    {
      // two zero 4-byte values stand for the missing address
      nb.write(zeroAddress, 0, zeroAddress.length);
      nb.write(zeroAddress, 0, zeroAddress.length);
    }


    // Same code, but for acceptor data
    if (acceptorAddress != null)
    {
      lenbytes = Krb5Token.intToBytes(acceptorAddress.addrType);
      nb.write(lenbytes,0,lenbytes.length);
      if (acceptorAddress.address != null)
      {
        lenbytes = Krb5Token.intToBytes(acceptorAddress.address.length);
        nb.write(lenbytes,0,lenbytes.length);
        nb.write(acceptorAddress.address,0,acceptorAddress.address.length);
      }
      else
      {
        nb.write(zeroAddress, 0, zeroAddress.length);
      }
    }
    // acceptor is null
    else
    {
      nb.write(zeroAddress, 0, zeroAddress.length);
      nb.write(zeroAddress, 0, zeroAddress.length);
    }

    // Application data is written as a four byte length
    // followed by the data itself.

    if (applicationData != null)
    {
      lenbytes = Krb5Token.intToBytes(applicationData.length);
      nb.write(lenbytes,0,lenbytes.length);
      nb.write(applicationData,0,applicationData.length);
    }
    else
    {
      nb.write(zeroAddress, 0, zeroAddress.length);
    }

    // Cached for computeDigest and matchesDigest; calling encodeBinding again rebuilds it from the
    // current fields.
    bindingBytes = nb.toByteArray();

    debug.out(6, strings[1]);
    debug.out(6, bindingBytes);

    return bindingBytes;
  }



  byte[] computeDigest()
    throws GSSException
  {
    try{
      // encodeBinding must have run first; otherwise the call fails with UNAVAILABLE.
      if (bindingBytes == null)
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[3]);
    }catch(GSSException e){
      throw e;
    }

    try {
      // The algorithm name comes from the string table; a failed lookup falls into the generic
      // catch below and is reported as FAILURE.
      MessageDigest md = MessageDigest.getInstance(strings[7]);

      try{
        md.update(bindingBytes);
        digest = md.digest();
        // Only a 16-byte result is accepted, the same size that emptyDigest produces.
        if (digest.length != 16)
        {
          digest = null;
          I18NException.throwGSSException(GSSException.FAILURE, 0, 
            strings[4], new Integer[]{
            new Integer(digest.length), new Integer(16)});
        }

      }catch(GSSException e){
        throw e;
      }

      debug.out(6, strings[6]);
      debug.out(6, digest);
      return digest;

    }catch (GSSException e){
      throw e;

    } catch (Exception e) {
      I18NException.throwGSSException(
        GSSException.FAILURE, 0, strings[5], new String[]{e.toString()});
    }

    return null;
  }


  /**
   * Returns a new 16-byte all-zero array on each call, matching the digest size that computeDigest
   * accepts.
   */
  static byte[] emptyDigest()
  {
    byte[] emptyGSSaHash = new byte[16];
    for (int i=0; i< emptyGSSaHash.length; i++)
      emptyGSSaHash[i] = (byte) 0;

    debug.out(6, strings[2]);
    return emptyGSSaHash;
  }




  /**
   * A null argument fails at once. Otherwise the binding is encoded and hashed only when not
   * already cached, and the cached digest is compared byte by byte, so fields changed after the
   * first call are not reflected.
   */
  private boolean matchesDigest(byte[] digest)
    throws GSSException
  {
    try{
      if (digest == null)
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
    }catch(GSSException e){
      throw e;
    }

    if (bindingBytes == null)
    {
      encodeBinding();
    }

    try{
      if (this.digest == null)
        {computeDigest(); }
    }catch(GSSException e){
      throw e;
    }

    return Arrays.equals(this.digest,digest);
  }





  protected static boolean matches(ChannelBindingData cb,
    byte[] digest)
    throws GSSException
  {
    if (cb != null)
    {
	    return cb.matchesDigest(digest);
    }
    // a null binding matches any digest
    return true;
  }



  /**
   * Compares application data first, then the initiator, then the acceptor, treating two nulls as
   * equal. Any argument that is not a ChannelBindingData goes to the superclass check, and any
   * exception during comparison gives false.
   */
  @Override
  public boolean equals(Object cb)
  {
    try
    {
      if (cb != null && cb instanceof ChannelBindingData)
      {
        ChannelBindingData other = (ChannelBindingData)cb;

        if (!Arrays.equals(this.applicationData,other.applicationData))
          return false;

        boolean cResult = (initiatorAddress == null && other.initiatorAddress == null) ||
        (initiatorAddress != null && initiatorAddress.equals(other.initiatorAddress));

        if (!cResult)
          return false;

        return (acceptorAddress == null && other.acceptorAddress == null) || 
        (acceptorAddress != null && acceptorAddress.equals(other.acceptorAddress));
      }
      return super.equals(cb);
    }
    catch (Exception e)
    {
      return false;
    }

  }

  HostAddress getInitiatorHostAddress()
  {
    return initiatorAddress;
  }



}
