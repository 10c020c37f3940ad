package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token of the krb5 mechanism, made of a 16 byte header followed either
 * by the data and its checksum or by the encrypted data.
 */
class Krb5WrapToken2 extends GssWrapToken {
    // debug tracing
    private Debug debug = new Debug();

    // data to be wrapped or unwrapped
    private byte[] data;

    // offset into data
    private int dataOffset;

    // length of data at given offset
    private int dataLength;

    // copy of the data held by an unwrapped (type 3) token
    private byte[] payload;

    // indicates whether token contains confidential data
    private boolean privacy = false;

    // message texts, stored obfuscated and decoded when the class is loaded
    private final static String[] messages;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };

        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
            messages[n] = decode(encoded[n]);
    }

    /**
     * Decodes an obfuscated message text by XORing each character with a
     * value that depends on its position.
     */
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();

        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 5)
            {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 26;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }

        return new String(chars).intern();
    }

    // ******************* creation & initialisation methods ********************/

    /**
     * Create a <code>Krb5WrapToken2</code> object holding the given data.
     *
     * @param type The token type
     * @param data The array holding the token data
     * @param offs The offset of the token data in the array
     * @param len The length of the token data
     * @param prop The message properties, updated from the privacy flag
     * @param seq The sequence number
     * @param init The token sender
     * @param enc The encryption key
     * @param flags The flags byte of the token, or null
     * @exception GSSException Thrown if the data is missing or shorter than
     * the given length
     */
    Krb5WrapToken2(int type, byte[] data, int offs, int len, MessageProp prop, int seq,
            boolean init, EncryptionKey enc, byte[] flags) throws GSSException
    {
        super(type, flags, prop, seq, init, enc);

        if (data == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14]);

        try
        {
            if ((offs == 0) && (data.length - offs == len))
                this.data = data;
            else
            {
                if (data.length - offs < len)
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[15], new Integer[] { new Integer(data.length),
                        new Integer(offs), new Integer(len) });

                this.data = new byte[len];
                System.arraycopy(data, offs, this.data, 0, len);
                offs = 0;
            }

            this.dataOffset = offs;
            this.dataLength = len;

            // flatten any payload, so that can be returned
            if (type == 3)
            {
                payload = new byte[dataLength];
                System.arraycopy(this.data, this.dataOffset, payload, 0, dataLength);
            }

            if (flags != null)
            {
                this.flags = flags;

                // check the privacy flag
                if ((flags[0] & privacyMask[0]) == privacyMask[0])
                    prop.setPrivacy(true);
                else
                    prop.setPrivacy(false);
            }
        
            this.privacy = prop.getPrivacy();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }

        return;
    }

    /**
     * Create a <code>Krb5WrapToken2</code> object from a pre-read token.
     *
     * @param type The supplied token type
     * @param flags The flags byte of the token
     * @param prop The message properties, updated from the privacy flag
     * @param seqnum The starting sequence number
     * @param init The token sender
     * @param enc The encryption key
     * @exception GSSException Thrown if the token cannot be created
     */
    protected Krb5WrapToken2(int type, byte[] flags, MessageProp prop,
            int seqnum, boolean init, EncryptionKey enc) throws GSSException
    {
        super(type, flags, prop, seqnum, init, enc);

            if (flags != null)
            {
                this.flags = flags;

                // check the privacy flag
                if ((flags[0] & privacyMask[0]) == privacyMask[0])
                    prop.setPrivacy(true);
                else
                    prop.setPrivacy(false);
            }
        
            this.privacy = prop.getPrivacy();

        return;
    }

    /**
     * Retrieves any payload data contained in this wrap token.
     *
     * @return The payload bytes.
     */
    @Override
    byte[] getPayload() throws GSSException
    {
            if (this.tokenType == 3)
                return this.payload;

        I18NException.throwGSSException(GSSException.FAILURE, 0,
            messages[16], new Integer[] { new Integer(this.tokenType) });

        return null;
    }

    /**
     * Wrapping method.  The data to be wrapped commences at dataOffset bytes
     * into data.
     *
     * @return The newly allocated byte array containing the entire token
     */
    @Override
    byte[] wrap() throws GSSException 
    {
        byte[] out_string = null;

        try
        {
            if (tokenType != 1)
                I18NException.throwGSSException(GSSException.FAILURE,
                    0, messages[11], new Integer[] { new Integer(tokenType) });

            if (debug.on(6))
            {
                debug.out(6, messages[13] + dataLength + messages[12] +
                    dataOffset + messages[2]);
                debug.out(6, data);
            }

            byte[] header = buildHeader();

            // create the base 16 bytes: concatenate header with sequence number

            byte[] seqBytes = new ChecksumCodec().makeSequenceBytes(sequenceNumber,
                    initiator, encryptionKey);
            debug.out(10, messages[1]);
            debug.out(10, seqBytes);

            byte[] bs = new byte[16];
            System.arraycopy(header, 0, bs, 0, header.length);
            System.arraycopy(seqBytes, 0, bs, header.length, seqBytes.length);

            // key usage number: 24 when sent by the initiator, 22 otherwise
            int keyusage = (initiator) ? initiatorSealUsage : acceptorSealUsage;

            byte[] encdata = null, cksum = null;

            if (privacy)
            {
                // create encrypted data by concatenating plain text and
                // header, and then encrypting

                if (debug.on(6))
                    debug.out(6, messages[3]);

                byte[] bigplain = new byte[dataLength + bs.length];
                System.arraycopy(data, dataOffset, bigplain, 0, dataLength);
                System.arraycopy(bs, 0, bigplain, dataLength, bs.length);
                encdata = new EncryptedData(encryptionKey, bigplain, null,
                    keyusage).getBytes();
            }
            else
            {
                if (debug.on(6))
                    debug.out(6, messages[4]);

                cksum = calculateChecksum(bs, data, dataOffset, dataLength,
                    keyusage, encryptionKey);

                // having calculated the checksum, insert the checksum length
                // into header bytes 4 and 5

                bs[4] = (byte) (cksum.length >>> 8);
                bs[5] = (byte) cksum.length;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(bs);

            // if not confidentiality required, write out checksum here

            if (encdata == null)
            {
                baos.write(data);
                baos.write(cksum);
            }
            else
                baos.write(encdata);

            if (debug.on(6))
            {
                debug.out(6, messages[9]);
                debug.out(6, bs);
                debug.out(6, messages[0]);
                debug.out(6, cksum);
                debug.out(6, messages[8]);
                debug.out(6, (encdata != null) ? encdata : data);

                debug.out(6, messages[6] + encryptionKey.getEType());
                debug.out(6, messages[5] + keyusage);
            }

            out_string = baos.toByteArray();
        }
        catch (GSSException gsse)
        {
            throw gsse;
        }
        catch (KrbException ke)
        {
           I18NException.throwGSSException(GSSException.FAILURE,
               ke.returnCode(), messages[7], new String[] { ke.toString() });
        }
        catch (Exception e)
        {
           I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[10], new String[] { e.toString() });
        }

        return out_string;
    }

    /**
     * Unwrapping method.
     *
     * @return The Krb5Token corresponding to the wrapped byte stream.
     */
    @Override
    Krb5Token unwrap() throws GSSException 
    {
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[34], new Integer[] { new Integer(tokenType) });

        if (debug.on(10))
        {
            debug.out(10, messages[35]);
            debug.out(10, data);
        }

        return unwrapBytes(data);
    }

    /**
     * Unwrapping method based on a supplied byte array.
     *
     * @return The Krb5Token corresponding to the wrapped byte stream.
     */
    protected Krb5Token unwrapBytes(byte inData[]) throws GSSException 
    {
        Krb5Token tok_out = null;

        try
        {
            ParsedToken2 parsed_tok = parseToken(inData);

            byte[] flags = null;

            if (debug.on(10))
                debug.out(10, messages[29]);

            flags = parsed_tok.getFlags();
            byte[] input_message = parsed_tok.getWrapped();

            // key usage number of the peer: 22 when we are the initiator,
            // 24 otherwise
            int keyusage = (initiator) ? acceptorSealUsage : initiatorSealUsage;

            byte[] stripped_token;
            if ((privacy = parsed_tok.isPrivacy()) == false)
            {
                if (debug.on(10))
                    debug.out(10, messages[23]);

                // split off the trailing 12 byte checksum
                int lenstrip = input_message.length - 12;
                stripped_token = new byte[lenstrip];
                System.arraycopy(input_message, 0, stripped_token, 0, lenstrip);

                byte[] last12 = new byte[12];
                System.arraycopy(input_message, lenstrip, last12, 0, 12);

                // create the checksum, using the key type that was passed in the
                // token
                byte[] cksum = calculateChecksum(parsed_tok.getHeader(),
                    stripped_token, 0, stripped_token.length, keyusage, encryptionKey);

                if (debug.on(10))
                {
                    debug.out(10, messages[30] + Thread.currentThread().getName() +
                            messages[32]);
                    debug.out(10, messages[19]);
                    debug.out(10, parsed_tok.getHeader());

                    debug.out(10, messages[24]);
                    debug.out(10, stripped_token);

                    debug.out(10, messages[31]);
                    debug.out(10, cksum);

                    debug.out(10, messages[18] + dataOffset + messages[22] + dataLength);
                    debug.out(10, messages[27] + encryptionKey.getEType());
                    debug.out(10, messages[21] + keyusage);
                }

                // first, does the length of the checksums match?
                if (parsed_tok.getChecksumLength() != cksum.length)
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[26]);
        
                // then, do the checksums match?
                if (!MessageDigest.isEqual(cksum, last12))
                {
                    if (debug.on(10))
                    {
                        debug.out(10, messages[17]);
                        debug.out(10, last12);
                        debug.out(10, cksum);
                    }

                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[28]);
                }
            }
            else
            {
                if (debug.on(10))
                    debug.out(10, messages[33]);

                Decryptor kd = new Decryptor();

                kd.decrypt(input_message, encryptionKey.getBytes(),
                    null, keyusage);
        
                // drop the trailing 16 header bytes from the decrypted data
                byte[] decrypted = kd.decryptedData(null);
                stripped_token = new byte[decrypted.length - 16];
                System.arraycopy(decrypted, 0, stripped_token, 0, stripped_token.length);

                // the header copy must be the token's own header
                if (!MessageDigest.isEqual(parsed_tok.getHeader(), Arrays.copyOfRange(decrypted,
                        stripped_token.length, decrypted.length)))
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[28]);
            }

            // having got the header and payload, verify sequence number
            if (debug.on())
                debug.out(10, messages[20]);
            int seq_num = new ChecksumCodec().verifySequenceBytes(parsed_tok.getSeqNumber(),
                    initiator, encryptionKey);

            MessageProp mprop = new MessageProp(privacy);
            tok_out = new Krb5WrapToken2(3,
                stripped_token, 0, stripped_token.length, mprop, seq_num,
                initiator, encryptionKey, flags);                
        }
        catch (GSSException gsse)
        {
           throw gsse;
        }
        catch (Exception e)
        {
           I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[25], new String[] { e.toString() });
        }

        return tok_out;
    }
}
