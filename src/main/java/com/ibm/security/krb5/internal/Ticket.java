package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos ticket (RFC 4120 section 5.3), kept as its DER encoding.
 */
public class Ticket
{
	private final byte[] der;

	/**
	 * Takes the DER of a ticket; bytes that are no DER Ticket (decoded and
	 * encoded again through Kerby, they must give the same bytes) throw.
	 */
	public Ticket(byte[] der) throws Asn1Exception
	{
		try
		{
			org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket =
				new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
			ticket.decode(der);
			if (Arrays.equals(der, ticket.encode()))
			{
				this.der = der.clone();
				return;
			}
		}
		catch (IOException | RuntimeException e)
		{
		}
		throw new Asn1Exception(909); // ASN.1 parse error
	}

	/**
	 * Returns the DER encoding of the ticket.
	 */
	public byte[] asn1Encode()
	{
		return der.clone();
	}
}
