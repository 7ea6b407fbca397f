package seltevo.billing.server.util;

import java.security.SecureRandom;

/**
 * Random passwords.
 */
public class PswdGen
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A password of length characters, each picked at random from chars.
	 */
	public static String generatePassword( int length, String chars )
	{
		StringBuilder result = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			result.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		return result.toString();
	}
}
