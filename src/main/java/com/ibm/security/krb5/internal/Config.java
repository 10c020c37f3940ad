package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos configuration, read from the krb5.conf file that the
 * environment variable KRB5_CONFIG names, else the system property
 * java.security.krb5.conf, else /etc/krb5.conf. With no file there are no
 * values. Only the plain "name = value" lines of each [section] are kept.
 */
public class Config
{
	private static Config instance;

	private final String path;
	private final Map<String, String> values = new HashMap<String, String>();
	private String defaultRealm;

	private Config(String path) throws KrbException
	{
		this.path = path;
		File file = new File(path);
		if (!file.isFile())
			return;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(file));
			try
			{
				String section = "";
				int depth = 0;
				for (String line; (line = in.readLine()) != null;)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
						continue;
					if (line.startsWith("[") && line.endsWith("]"))
					{
						section = line.substring(1, line.length() - 1).trim();
						depth = 0;
					}
					else if (line.endsWith("{"))
						depth++;
					else if (line.startsWith("}"))
						depth--;
					else if (depth == 0 && line.indexOf('=') > 0)
					{
						int eq = line.indexOf('=');
						String name = line.substring(0, eq).trim();
						if (!values.containsKey(section + "." + name))
							values.put(section + "." + name, line.substring(eq + 1).trim());
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new KrbException("Cannot read " + path + ": " + e.getMessage(), 0);
		}
		defaultRealm = getDefault("default_realm", "libdefaults");
	}

	/**
	 * Returns the configuration of the krb5.conf file named now.
	 */
	public static synchronized Config getInstance() throws KrbException
	{
		String path = System.getenv("KRB5_CONFIG");
		if (path == null)
			path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
		if (instance == null || !instance.path.equals(path))
			instance = new Config(path);
		return instance;
	}

	/**
	 * Returns the value of a name in a section, or null.
	 */
	public String getDefault(String name, String section)
	{
		if (name == null || name.length() == 0)
			return null;
		return values.get(section + "." + name);
	}

	/**
	 * Returns the default realm.
	 *
	 * @exception KrbException there is none
	 */
	public String getDefaultRealm() throws KrbException
	{
		if (defaultRealm == null)
			throw new KrbException("No default realm", 0);
		return defaultRealm;
	}

	/**
	 * Makes a realm the default realm of this configuration.
	 */
	public void resetDefaultRealm(String realm)
	{
		defaultRealm = realm;
	}

	/**
	 * Returns true when requests are to carry this host's addresses:
	 * [libdefaults] noaddresses = false.
	 */
	public boolean useAddresses()
	{
		String value = getDefault("noaddresses", "libdefaults");
		return value != null && (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
	}
}
