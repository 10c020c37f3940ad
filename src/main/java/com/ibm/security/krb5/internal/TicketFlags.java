package com.ibm.security.krb5.internal;

/**
 * The flags of a ticket (RFC 4120 section 5.3), bit 0 being the first bit
 * of the TicketFlags bit string: 1 forwardable, 2 forwarded, 3 proxiable,
 * 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable, 9 initial,
 * 10 pre-authent, 11 hw-authent, 12 transited-policy-checked.
 */
public class TicketFlags
{
	private static final String[] NAMES = { "reserved", "forwardable", "forwarded",
		"proxiable", "proxy", "may-postdate", "postdated", "invalid", "renewable",
		"initial", "pre-authent", "hw-authent", "transited-policy-checked",
		"ok-as-delegate" };

	private final boolean[] bits;

	public TicketFlags(boolean[] bits)
	{
		this.bits = bits.clone();
	}

	/**
	 * Returns true when the ticket has the flag; bits beyond those given are
	 * not set.
	 */
	public boolean get(int bit)
	{
		return bit < bits.length && bits[bit];
	}

	/**
	 * Names the flags the ticket has (a bit without a name by its number).
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++)
		{
			if (bits[i])
				sb.append(sb.length() > 0 ? " " : "").append(i < NAMES.length ? NAMES[i] : String.valueOf(i));
		}
		return sb.toString();
	}

	/**
	 * Returns true when every option asked is a flag the ticket has.
	 */
	public boolean match(LoginOptions options)
	{
		for (int i = 0; i < 32; i++)
		{
			if (options.get(i) && !get(i))
				return false;
		}
		return true;
	}
}
