package seltevo.billing.server.admin.auth.http;

import java.security.PublicKey;

/**
 * Credentials of an http login: name and password checked against BASIC authentication, and the
 * public key a client certificate must carry.
 */
public class HttpLogin
{
	public final String login;
	public final char[] password;
	private final PublicKey publicKey;

	public HttpLogin( String login, char[] password, PublicKey publicKey )
	{
		this.login = login;
		this.password = password;
		this.publicKey = publicKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}
}
