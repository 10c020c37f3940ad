import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

/**
 * Reads a credentials cache, the one named on the command line or else the
 * default one, and prints its default principal and, for each credential,
 * the server, the end time and the ticket flags.
 */
public class ReadCache
{
	public static void main(String[] args)
	{
		CredentialsCache cache = args.length > 0
				? CredentialsCache.getCacheFromName(args[0])
				: CredentialsCache.getDefault();
		if (cache == null)
		{
			System.err.println("No credentials cache could be read");
			System.exit(1);
		}
		System.out.println("Default principal: " + cache.getPrincipal());
		Credential[] credentials = cache.getCredentials();
		for (int i = 0; credentials != null && i < credentials.length; i++)
		{
			Credential c = credentials[i];
			System.out.println(c.server + "  ends " + c.endTime.toDate() + "  flags " + c.flags);
		}
	}
}
