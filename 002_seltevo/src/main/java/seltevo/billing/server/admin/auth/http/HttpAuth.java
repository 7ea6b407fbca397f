/*
 * Runs the HTTP login checks shared by subclasses. login first looks for a login object cached in
 * the session under a per-class key. Only when none is there does it parse Basic credentials and
 * ask the subclass for the login. It then enforces, as the subclass hooks decide, a secure
 * connection, a Basic password match and a client certificate match. Failures surface as
 * HttpAuthException with an HttpAuthError code, and unexpected exceptions map to SYSTEM_ERROR.
 */
package seltevo.billing.server.admin.auth.http;

import seltevo.billing.server.admin.auth.Auth;
import seltevo.billing.server.admin.auth.AuthException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Общее для http аутентификации
 */
public abstract class HttpAuth<A extends HttpLogin, B, C, D>
		extends Auth<A, HttpServletRequest, B, C, D> {
	private Setup setup;
	private String loginPath;

	/**
	 * The charset applied to decoded Basic credentials: Cp1251 unless setup overrides it, and null
	 * when no Setup is passed.
	 */
	private String encoding;

	public HttpAuth(Setup setup) {
		// The session key is the runtime class name plus ".HttpLogin", so each subclass caches its
		// login under its own key.
		loginPath = getClass().getName() + ".HttpLogin";
		this.setup = setup;
		if(this.setup != null) {
			encoding = this.setup.get("encoding", "Cp1251");
		}
	}

	@Override
	public A login(HttpServletRequest request, B first, C second, D third)
			throws AuthException {
		try {
			HttpSession session = request.getSession();
			// A login already present in the session is returned without any of the checks below.
			A httpLogin = (A) session.getAttribute(loginPath);
			boolean needCertificateAuth;

			if(httpLogin == null) {
				String[] baseAuth = getBasicAuth(request);

				httpLogin = getLogin(request, first, second, third, baseAuth);

				needCertificateAuth = isNeedCertificateAuth(httpLogin, first, second, third);

				// A certificate requirement implies a secure connection, so plain requests are
				// refused before any password is compared.
				if((needCertificateAuth || isNeedSecureConnection(httpLogin, first, second, third)) && !request.isSecure()) {
					throw new HttpAuthException(HttpAuthError.NEED_SECURE_CONNECTION, "Необходимо SSL/TLS соединение.");
				}

				if(isNeedBaseAuth(httpLogin, first, second, third)) {
					if(baseAuth == null) {
						throw new HttpAuthException(HttpAuthError.NEED_BASE_AUTH, "Необходима BASE аутентификация.");
					} else if(!baseAuth[0].equals(httpLogin.login)
							|| !Arrays.equals(baseAuth[1].toCharArray(), httpLogin.password)) {
						throw new HttpAuthException(HttpAuthError.LOGIN_PASSWORD_ERROR, "Неверный пароль.");
					}
				}

				if(isNeedCertificateAuth(httpLogin, first, second, third)) {
					X509Certificate certs[] = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

					if(certs != null && certs.length > 0) {
						X509Certificate cert = certs[0];
						boolean certOk;

						try {
							// Validity is checked first so that expired and not-yet-valid
							// certificates get their own error codes. After that, the
							// certificate's public key must equal the login's key, and the
							// checkCertificate hook must also accept it.
							cert.checkValidity(new Date());
							certOk = true;
						} catch(CertificateExpiredException e) {
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_EXPIRED, "Клиентский сертификат просрочен.");
						} catch(CertificateNotYetValidException e) {
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_YET_VALID, "Клиентский сертификат еще не активен.");
						}

						try {
							certOk = httpLogin.getPublicKey().equals(cert.getPublicKey()) && checkCertificate(cert);
						} catch(AuthException auth) {
							throw auth;
						} catch(Exception e) {
							certOk = false;
							log.error("HttpAuth. Ошибка получения(сравнения) открытого ключа у клиентского сертификата.");
							e.printStackTrace();
						}

						if(!certOk) {
							throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_VALID, "Клиентский сертификат отклонен системой.");
						}
					} else {
						throw new HttpAuthException(HttpAuthError.CERTIFICATE_NOT_VALID, "Клиентский сертификат не предоставлен.");
					}
				}
			}
			return httpLogin;
		} catch(AuthException auth) {
			// Rethrown unchanged so specific error codes are not turned into SYSTEM_ERROR by the
			// catch below.
			throw auth;
		} catch(Exception e) {
			e.printStackTrace();
			throw new HttpAuthException(HttpAuthError.SYSTEM_ERROR, "Внутренняя ошибка сервера.");
		}
	}

	protected abstract A getLogin(HttpServletRequest request, B first, C second,
			D third, String[] baseAuth) throws AuthException;

	protected abstract boolean isNeedBaseAuth(A login, B first, C second, D third);

	protected abstract boolean isNeedSecureConnection(A login, B first, C second,
			D third);

	protected abstract boolean isNeedCertificateAuth(A login, B first, C second,
			D third);

	/**
	 * The default hook accepts any certificate whose key already matched. Subclasses can add
	 * checks or throw their own AuthException.
	 */
	protected boolean checkCertificate(X509Certificate cert)
			throws AuthException {
		return true;
	}

	/**
	 * Reads a "Basic <base64>" Authorization header and splits the decoded text at the first
	 * colon, so "user:pa:ss" gives {"user", "pa:ss"}. A colon at position 0 (empty user name), a
	 * missing colon, a missing header or a failed charset conversion all return null.
	 */
	protected final String[] getBasicAuth(HttpServletRequest request) {
		String userName = null;
		String userPswd = null;

		String authorization = request.getHeader("Authorization");
		if(authorization != null && authorization.startsWith("Basic ")) {
			authorization = authorization.substring(6).trim();
			String unencoded = Utils.base64Decode(authorization);
			int colon = unencoded.indexOf(':');
			if(colon > 0) {
				try {
					userName = unencoded.substring(0, colon);
					userName = Utils.charsetConvert(userName, encoding);

					userPswd = unencoded.substring(colon + 1);
					userPswd = Utils.charsetConvert(userPswd, encoding);
				} catch(Exception ex) {
					userName = null;
					userPswd = null;

					ex.printStackTrace();
				}
			}
		}

		if(userName == null || userPswd == null) {
			return null;
		}

		return new String[] { userName, userPswd };
	}
}
