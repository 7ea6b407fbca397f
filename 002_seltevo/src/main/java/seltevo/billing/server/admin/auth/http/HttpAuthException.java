package seltevo.billing.server.admin.auth.http;

import seltevo.billing.server.admin.auth.AuthException;

/**
 * Refused http login with its error kind.
 */
public class HttpAuthException
	extends AuthException
{
	private final HttpAuthError error;

	public HttpAuthException( HttpAuthError error, String message )
	{
		super( message );
		this.error = error;
	}

	public HttpAuthError getError()
	{
		return error;
	}
}
