/*
 * Parses one Kerberos credentials cache from a byte stream, building principals, keys, times,
 * flags, addresses, authorization data and tickets. readCredentials reads one entry by calling the
 * field readers in the fixed order of the on-disk record, so each reader must leave the stream
 * just past its own field. The inherited lastShort value picks between layout variants in
 * readPrincipalName and readEncryptionKey. Error and debug text is looked up by index in the
 * static strings table, which the static block fills when the class loads.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The CredentialsCacheInputStream class represents an input stream
 * of credentials cache
 */

public class CredentialsCacheInputStream extends KrbInputStream
    implements CacheReader
{
    /**
     * Delegates to the inherited readShortField and returns its value unchanged.
     */
    public int readVersion() throws IOException {
        return readShortField();
    }

    /**
     * Reads CCacheHeader from stream.
     */
    public CCacheHeader readHeader() throws IOException {
        // The header starts with a 2-byte unsigned byte count for its tags, and the loop below
        // spends that budget one tag at a time.
        int remainingLen = readUnsigned(2);
        char[] sizeBuffer = new char[1024];
        int type=-1;
        Integer seconds = null;
        Integer microseconds = null;


        if (remainingLen < 0)
            I18NException.throwIOException(strings[39]);


        // sizeBuffer serves only as a 1024 limit, so a longer header is rejected before any tag is
        // read.
        if (remainingLen > sizeBuffer.length) {
                I18NException.throwIOException(strings[38]);
        }
        // Each tag costs its body length plus 4 bytes for its own type and length fields. For
        // example, a budget of 12 with one type-1 tag of length 8 gives 12 - 8 - 4 = 0, and the
        // loop ends.
        while (remainingLen > 0) {
                type = readUnsigned(2);
                int len = readUnsigned(2);
                // parsing field
                switch (type) {
                // A type-1 tag holds two 4-byte values. If several type-1 tags appear, the last
                // one overwrites the earlier values.
                case 1:
                    seconds = new Integer(readUnsigned(4));
                    microseconds = new Integer(readUnsigned(4));
                break;
                default:
                break;
                }

                // calculate remaining length

                remainingLen = remainingLen - len - 4;
        }
        // At this point remainingLen is zero or below, and type holds the last tag type seen, or
        // -1 if the header had no tags.
        CCacheHeader header = new CCacheHeader(remainingLen, type, seconds, microseconds);
        return header;
    }


    /**
     * Reads PrincipalName from stream.
     */
    public PrincipalName readPrincipalName()
        throws IOException, RealmException
    {
	int pname_type;
	// When the inherited lastShort is 0x0501, the record stores no name type, so the name type is
	// fixed at 0 and nothing is read for it.
	if (lastShort == 0x0501) {
	    pname_type = 0;	// KRB5NT_UNKNOWN
	} else {
	    pname_type = readInt();
	}
	int numOfComponents = readInt(); 
	// format version 0x0501 stores one extra component in the count
	if (lastShort == 0x0501) {
	    numOfComponents--;
	}
	// The check comes after the 0x0501 decrement, so a stored count of 0 in that layout becomes -1
	// and is rejected here.
	if (numOfComponents < 0) {
	    I18NException.throwIOException(strings[31], new Integer[] { new Integer(numOfComponents)});
	}

	// The realm string comes before the name components in the record, so it must be read first to
	// keep the stream aligned.
	String realm = readString();
        
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[37] +
                                          Thread.currentThread().getName() +
                                          strings[34]);
            dbg.out(3, strings[35] + realm);
        }
       
	ArrayList nameList = new ArrayList();

	for (int j = 0; j < numOfComponents; j++) {
	    nameList.add(readString());
	}
	String[] nameStrings = (String[]) nameList.toArray(new String[nameList.size()]);
	PrincipalName pname = new PrincipalName(nameStrings, pname_type);
	// A null realm leaves the PrincipalName without a realm instead of passing null to setRealm.
	if (realm != null) {
	   pname.setRealm(realm);
	} 
        
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg2 = new Krb5Debug(strings[32] +
                                           Thread.currentThread().getName() +
                                           strings[33]);
            dbg2.out(3, strings[36] + pname);
        }

	return pname;
    }
    /**
     * Reads times field from stream.
     */
    long[] readTimes()
        throws IOException
    {
        // Four 32-bit second counts are read in record order: auth, start, end and renew-till,
        // which is how readCredentials indexes them. The cast to long comes before the multiply,
        // so 1,700,000,000 seconds becomes 1,700,000,000,000 ms without int overflow.
        long[] tStamps = new long[4];
        for (int i = 0; i < tStamps.length; i++) {
            tStamps[i] = (long)readInt() * 1000;
        }
        return tStamps;
    }

    /**
     * Reads EncryptionKey from stream.
     */
    EncryptionKey readEncryptionKey()
        throws IOException
    {
	int key_type;
	// The key type is stored as a 16-bit value and is read before the key bytes.
	key_type = readShort();
        // In the 0x0503 layout, a second 16-bit field follows the key type. It is read and
        // discarded only to move past it.
        if (lastShort == 0x0503) {
	    readShort();
        }
	byte[] data = readByteArray();
        return new EncryptionKey(key_type, data);
    }

    /**
     * read HostAddresses from stream.
     */
    HostAddresses readHostAddresses()
        throws IOException, KrbApErrException
    {
        // A zero count yields null rather than an empty HostAddresses, and a negative count is
        // reported through strings[15].
        int len = readInt();

        if (len == 0) {
            return null;
        } else if (len > 0) { // data in the input stream
            ArrayList addressList = new ArrayList();
            // Each address is a 16-bit type followed by a length-prefixed byte array read by
            // readByteArray.
            for (int i = 0; i < len; i++) {
                int address_type = readShort();
		byte[] data = readByteArray();
                addressList.add(new HostAddress(address_type, data));
            }
            HostAddress[] addresses =
                (HostAddress[]) addressList.toArray(new HostAddress[addressList.size()]);
            return new HostAddresses(addresses);
        } else {
	    I18NException.throwIOException(strings[15], new Integer[] { new Integer(len)});
	    return null; // add this line to get rid of compiler complain 
        }
    }
    /**
     * read AuthorizationData from stream.
     */
    AuthorizationData readAuthorizationData()
        throws IOException
    {
        // This follows the same count rules as readHostAddresses: zero gives null, a negative
        // count is reported through strings[14], and each entry is a 16-bit type plus a byte
        // array.
        int len = readInt();
        if (len == 0) {
            return null;
        } else if (len > 0) {
            ArrayList entryList = new ArrayList();
            for (int i = 0; i < len; i++) {
                int ad_type = readShort();
		byte[] data = readByteArray();
                entryList.add(new AuthorizationDataEntry(ad_type, data));
            }
            AuthorizationDataEntry[] entries = (AuthorizationDataEntry[])
                entryList.toArray(new AuthorizationDataEntry[entryList.size()]);
            return new AuthorizationData(entries);
        } else {
	    I18NException.throwIOException(strings[14], new Integer[] { new Integer(len)});
            return null;  // add this line to get rid of complain of compiler 
        }
    }

    /**
     * reads bytes from stream.
     */
    byte[] readBytes()
        throws IOException {

        // The length is a 4-byte field. Zero returns null instead of an empty array, and
        // readCredentials treats that null as no ticket.
        int len = readUnsigned(4);
        if (len == 0) {
            return null;
        }
        if (len < 0) {
            throw new IOException("Invalid byte array length: " + len);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer is capped at 8192 bytes, so a large length does not allocate memory for bytes
        // that may never arrive. Memory grows only with data actually read.
        byte[] chunk = new byte[Math.min(len, 8192)];
        int remaining = len;
        // read may return fewer bytes than asked, so the loop keeps going until remaining reaches
        // 0. For example, len 20000 takes reads of 8192, 8192 and 3616 if each call fills its
        // request. A return of -1 means the stream ended early, and it becomes EOFException.
        while (remaining > 0) {
            int n = read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


    /**
     * checks whether the give string is in correct format of realm.
     */
     boolean isValidRealm(String realm) {
        // Any exception from the Realm constructor counts as invalid, whatever its type.
        try {
            new Realm(realm); 
        } catch (Exception e) {
            return false;
        }
        // With an empty delimiter set, StringTokenizer returns the whole string as a single token,
        // so the loop scans every character. Any character at 0x8d or above makes the realm
        // invalid.
        StringTokenizer st = new StringTokenizer(realm, ""); 
        while (st.hasMoreTokens()) {
             String output = st.nextToken();
             for (int i = 0; i < output.length(); i++)
                 if (output.charAt(i) >= 0x8d) {
                    return false;
                 }   
         }
         return true;
    }

    /**
     * Reads boolean field from stream.
     */
    boolean readBoolean()
        throws IOException
    {
	// Reads one byte, and any value other than 0 counts as true.
	if( read() == 0 ) {
	    return false;
	}
	return true;
    }

    /**
     * Reads ticket flags from stream.
     */
    boolean[] readTicketFlags()
        throws IOException
    {
	boolean[] flags = new boolean[32]; // indexed from 1

	// The ticket flags are numbered from the most significant bit, so flag n is tested with the
	// mask 0x80000000 >>> n. For example, n = 3 gives 0x10000000, which matches the explicit masks
	// for flags 1 to 11. The loop uses the unsigned shift so the sign bit of 0x80000000 does not
	// spread into the mask. Flag 0 is never set. For example, a value of 0x40800000 sets flags 1
	// and 8.
	int ticketflag = readInt();

	// Fill the flags array
	if ((ticketflag & 0x40000000) == 0x40000000)
	    flags[1]=true; 
	if ((ticketflag & 0x20000000) == 0x20000000)
	    flags[2]=true; 
	if ((ticketflag & 0x10000000) == 0x10000000)
	    flags[3]=true; 
	if ((ticketflag & 0x08000000) == 0x08000000)
	    flags[4]=true; 
	if ((ticketflag & 0x04000000) == 0x04000000)
	    flags[5]=true; 
	if ((ticketflag & 0x02000000) == 0x02000000)
	    flags[6]=true; 
	if ((ticketflag & 0x01000000) == 0x01000000)
	    flags[7]=true; 
	if ((ticketflag & 0x00800000) == 0x00800000)
	    flags[8]=true; 
	if ((ticketflag & 0x00400000) == 0x00400000)
	    flags[9]=true; 
	if ((ticketflag & 0x00200000) == 0x00200000)
	    flags[10]=true; 
	if ((ticketflag & 0x00100000) == 0x00100000)
	    flags[11]=true; 
	// the flags defined since, transited-policy-checked (12) and on
	for (int bit = 12; bit < flags.length; bit++)
	    flags[bit] = (ticketflag & (0x80000000 >>> bit)) != 0;

        // The debug text names only flags 1 to 11. Flags from 12 up are decoded but not logged.
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[11] +
                                          Thread.currentThread().getName() +
                                          strings[9]);
            String ticketFlagsStr = strings[3];
            if (flags[1])
                ticketFlagsStr += strings[2];
            if (flags[2]) 
                ticketFlagsStr += strings[0];
            if (flags[3])  
                ticketFlagsStr += strings[1];
            if (flags[4]) 
                ticketFlagsStr += strings[8]; 
            if (flags[5])
                ticketFlagsStr += strings[6];
            if (flags[6])
                ticketFlagsStr += strings[5]; 
            if (flags[7])
                ticketFlagsStr += strings[7]; 
            if (flags[8])
                ticketFlagsStr += strings[12]; 
            if (flags[9])
                ticketFlagsStr += strings[10];
            if (flags[10])
                ticketFlagsStr += strings[4]; 
            if (flags[11])
                ticketFlagsStr += strings[13]; 
             
            dbg.out(3, ticketFlagsStr);
        }

	return(flags);
    }

    /**
     * Reads a credentials entry from stream; returns null if either
     * principal cannot be read or a ticket cannot be decoded.
     */
    Credential readCredentials()
        throws IOException, RealmException, KrbApErrException, Asn1Exception
    {
        // A failed principal read is swallowed and leaves cpname null. Reading continues so the
        // rest of this entry's fields are still consumed.
        PrincipalName cpname = null;
        try {
            cpname = readPrincipalName();
        } catch (Exception e) {
        }
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[18] +
                                          Thread.currentThread().getName() +
                                          strings[28]);
            dbg.out(3, strings[21] + cpname);
        }
        PrincipalName spname = null;
        try {
            spname = readPrincipalName();
        } catch (Exception e) {
        }
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[22] +
                                          Thread.currentThread().getName() +
                                          strings[26]);
            dbg.out(3, strings[20] + spname);
        }
        // getEType is called only under debug level 3, and it relies on readEncryptionKey never
        // returning null.
        EncryptionKey key = readEncryptionKey();
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[29] +
                                          Thread.currentThread().getName() +
                                          strings[27]);
            dbg.out(3, strings[24] + key.getEType());
        }
        // The times are taken in the same order readTimes stores them, and each is already in
        // milliseconds.
        long[] times = readTimes();
        KerberosTime authTime = new KerberosTime(times[0]);
        KerberosTime startTime = new KerberosTime(times[1]);
        KerberosTime endTime = new KerberosTime(times[2]);
        KerberosTime renewTill = new KerberosTime(times[3]);
        if (Krb5Debug.on(3)) {
            Krb5Debug dbg = new Krb5Debug(strings[16] +
                                          Thread.currentThread().getName() +
                                          strings[25]);
            dbg.out(3, strings[19] + authTime.toDate().toString());
            dbg.out(3, strings[23] + startTime.toDate().toString());
            dbg.out(3, strings[30] + endTime.toDate().toString());
            dbg.out(3, strings[17] + renewTill.toDate().toString());
        }
        // The fields below must be read in exactly this order, because each read starts where the
        // previous field ended.
        boolean skey = readBoolean();
        boolean[] flags = readTicketFlags();
        TicketFlags tFlags = new TicketFlags(flags);
        HostAddresses addr = readHostAddresses();
        AuthorizationData auData = readAuthorizationData();
        // A ticket and a second ticket are stored one after the other. A zero length for either
        // comes back as null and later becomes a null Ticket.
        byte[] ticketData = readBytes();
        byte[] secTicketData = readBytes();
        // The null check comes only after the whole entry has been read, so a missing principal
        // still leaves the stream past this entry.
        if (cpname == null || spname == null) {
            return null;
        }
        // An exception while decoding either Ticket returns null for this entry instead of failing
        // the whole read, and the stream is already past the entry.
        try {
            Ticket ticket = ticketData != null ? new Ticket(ticketData) : null;
            return new Credential(cpname, spname, key, authTime, startTime,
                                   endTime, renewTill, skey, tFlags, addr, auData,
                                   ticket,
                                   secTicketData != null ? new Ticket(secTicketData) : null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All field reads go through the inherited KrbInputStream methods on the wrapped stream.
     */
    public CredentialsCacheInputStream(InputStream is) {
        super(is);
    }

        /**
         * This table holds the message and debug text that the reader methods select by index. The
         * static block assigns it exactly once.
         */
        private static final String[] strings;
    
    
    
    // decodes the string table
    static {
        // The table has 40 slots, indexes 0 to 39, and the loop below fills one slot per pass.
        String[] unscrambledStrings = new String[40];
    
        String[] scrambledStrings = unscrambledStrings;
		String scrambled = "";
		int c = -1;
		// Each pass processes the current text, then stores it at the slot given by the state c.
		// Starting from c = -1, the default branch stores at index 0 and sets c to 0. Each case k
		// stores at k + 1 and sets c to k + 1.
		l1: for (;;) {
			int previousCase = c;
			char[] chars = scrambled.toCharArray();
			int t = chars.length;
			int i = 0;
			int q = t;
			char[] source = chars;
			if (t == 1) {
				t = 0;
			} else {
				t = 1;
			}
			// The do loop visits the characters from index 0 up to the length q. t alternates
			// between checking the bound and handling one character, so each character is handled
			// exactly once.
			do {
				if (t != 0) {
					if (q <= i)
						break;
					t = 0;
					continue;
				}

				// Each character is rewritten in place with a value chosen by its position modulo
				// 5, and then the index moves on.
				do {
					chars[i] = ((char) (source[i] ^ (i % 5 == 0 ? 22
							: i % 5 == 1 ? 35 : i % 5 == 2 ? 43 : i % 5 == 3 ? 47 : 70)));
					i++;
				} while ((q = q) == 0);
				t = 1;
			} while (true);
			// The processed characters are interned, so equal texts share one String instance.
			scrambled = new String(source).intern();

			// previousCase is the state before this pass, so the switch knows which slot the
			// just-processed text belongs in.
			switch (previousCase) {
			case 0:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 1;
				scrambled = "";
				continue l1;
			case 1:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 2;
				scrambled = "";
				continue l1;
			case 2:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 3;
				scrambled = "";
				continue l1;
			case 3:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 4;
				scrambled = "";
				continue l1;
			case 4:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 5;
				scrambled = "";
				continue l1;
			case 5:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 6;
				scrambled = "";
				continue l1;
			case 6:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 7;
				scrambled = "";
				continue l1;
			case 7:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 8;
				scrambled = "";
				continue l1;
			case 8:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 9;
				scrambled = "";
				continue l1;
			case 9:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 10;
				scrambled = "";
				continue l1;
			case 10:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 11;
				scrambled = "";
				continue l1;
			case 11:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 12;
				scrambled = "";
				continue l1;
			case 12:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 13;
				scrambled = "";
				continue l1;
			case 13:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 14;
				scrambled = "";
				continue l1;
			case 14:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 15;
				scrambled = "";
				continue l1;
			case 15:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 16;
				scrambled = "";
				continue l1;
			case 16:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 17;
				scrambled = "";
				continue l1;
			case 17:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 18;
				scrambled = "";
				continue l1;
			case 18:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 19;
				scrambled = "";
				continue l1;
			case 19:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 20;
				scrambled = "";
				continue l1;
			case 20:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 21;
				scrambled = "";
				continue l1;
			case 21:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 22;
				scrambled = "";
				continue l1;
			case 22:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 23;
				scrambled = "";
				continue l1;
			case 23:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 24;
				scrambled = "";
				continue l1;
			case 24:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 25;
				scrambled = "";
				continue l1;
			case 25:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 26;
				scrambled = "";
				continue l1;
			case 26:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 27;
				scrambled = "";
				continue l1;
			case 27:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 28;
				scrambled = "";
				continue l1;
			case 28:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 29;
				scrambled = "";
				continue l1;
			case 29:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 30;
				scrambled = "";
				continue l1;
			case 30:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 31;
				scrambled = "";
				continue l1;
			case 31:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 32;
				scrambled = "";
				continue l1;
			case 32:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 33;
				scrambled = "";
				continue l1;
			case 33:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 34;
				scrambled = "";
				continue l1;
			case 34:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 35;
				scrambled = "";
				continue l1;
			case 35:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 36;
				scrambled = "";
				continue l1;
			case 36:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 37;
				scrambled = "";
				continue l1;
			case 37:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 38;
				scrambled = "";
				continue l1;
			case 38:
				scrambledStrings[c + 1] = scrambled;
				// Case 38 fills the last slot, 39. Only then is strings assigned and the loop
				// left, so strings is never visible half filled.
				strings = unscrambledStrings;
				break l1;

			default:
				scrambledStrings[c + 1] = scrambled;
				scrambledStrings = unscrambledStrings;
				c = 0;
				scrambled = "";
				continue l1;
			}

		}
    }
}
