package seltevo.billing.server.admin.auth.http;

/**
 * Why an http login was refused; the name is the error id the error page shows.
 */
public enum HttpAuthError
{
	NEED_SECURE_CONNECTION,
	NEED_BASE_AUTH,
	LOGIN_PASSWORD_ERROR,
	CERTIFICATE_EXPIRED,
	CERTIFICATE_NOT_YET_VALID,
	CERTIFICATE_NOT_VALID,
	SYSTEM_ERROR
}
