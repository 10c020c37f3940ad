package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token (TOK_ID 04 04), as
 * WrapToken3.parseToken splits it.
 */
class DecodedToken {
   private byte[] header;
   private byte[] seqNumber;
   private byte[] checksum;
   private byte[] flags;

   /**
    * @param eType    the encryption type of the key (the checksum length
    *                 is already taken from it)
    * @param header   the 16 header bytes, over which the checksum runs
    * @param seqNumber the 8 sequence bytes
    * @param checksum the checksum that follows the header
    * @param flags    the flags byte
    */
   DecodedToken(int eType, byte[] header, byte[] seqNumber, byte[] checksum, byte[] flags) {
      this.header = header;
      this.seqNumber = seqNumber;
      this.checksum = checksum;
      this.flags = flags;
   }

   byte[] getSeqNumber() {
      return this.seqNumber;
   }

   byte[] getFlags() {
      return this.flags;
   }

   byte[] getChecksum() {
      return this.checksum;
   }

   byte[] getExtra() {
      return this.header;
   }
}
