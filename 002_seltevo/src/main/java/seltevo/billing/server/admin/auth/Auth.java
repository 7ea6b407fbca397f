/*
 * Base for authenticators whose login maps login data plus three context values to a result, or
 * throws AuthException.
 */
package seltevo.billing.server.admin.auth;

import org.apache.log4j.Logger;

public abstract class Auth<L, A, B, C, D> {
	protected static final Logger log = Logger.getLogger("server");

	public abstract L login(A loginData, B first, C second, D third)
			throws AuthException;
}
