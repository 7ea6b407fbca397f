package seltevo.billing.server.util.gnursa;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Plain (textbook) RSA on integers.
 */
public class RSA
{
	/**
	 * Decrypts the integer c with the private key: c^d mod n.
	 */
	public static BigInteger decrypt( RSAPrivateKey key, BigInteger c )
	{
		return c.modPow( key.getPrivateExponent(), key.getModulus() );
	}
}
