package seltevo.billing.server.admin.auth;

/**
 * Refused login: the message says why.
 */
public class AuthException
	extends Exception
{
	public AuthException( String message )
	{
		super( message );
	}
}
