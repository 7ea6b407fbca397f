package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.auth.AuthException;
import seltevo.billing.server.admin.auth.http.HttpAuth;
import seltevo.billing.server.admin.auth.http.HttpAuthError;
import seltevo.billing.server.admin.auth.http.HttpAuthException;
import seltevo.billing.server.admin.auth.http.HttpLogin;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.PasswordManager;

/**
 * Login of a subscriber to the web cabinet with a contract's login and web password (form fields, or BASIC
 * authentication), or with a one-time password of the password recovery (passwordOnce). The login is the contract
 * title, or with web.auth.modes 0:2 the value of the text parameter web.auth.contract.text.parameter (as
 * PasswordForgot keys it). Each try goes to the contract's logon logs.
 */
public class ContractAuth
	extends HttpAuth<ContractAuth.ContractLogin, Connection, String, String>
{
	private static final Pattern MODE = Pattern.compile( "(?:^|;)\\s*0\\s*:\\s*(\\d+)" );

	private final Setup setup;

	/** A login with the contract it opens. */
	public static class ContractLogin
		extends HttpLogin
	{
		public final Contract contract;

		public ContractLogin( String login, char[] password, Contract contract )
		{
			super( login, password, null );
			this.contract = contract;
		}
	}

	public ContractAuth( Setup setup )
	{
		super( setup );
		this.setup = setup;
	}

	@Override
	protected ContractLogin getLogin( HttpServletRequest request, Connection con, String user, String pswd, String[] baseAuth )
		throws AuthException
	{
		if( user == null && baseAuth != null )
		{
			user = baseAuth[0];
			pswd = baseAuth[1];
		}
		LogonManager logonManager = new LogonManager( con );
		String ip = request.getRemoteAddr();
		try
		{
			PasswordManager passwordManager = new PasswordManager( con );
			String once = request.getParameter( "passwordOnce" );
			String onceUser = once != null ? passwordManager.getContract( once ) : null;
			if( onceUser != null )
			{
				passwordManager.deleteByContract( onceUser );
				user = onceUser;
			}
			Contract contract = user == null ? null : findContract( con, user );
			if( contract == null || (onceUser == null && (pswd == null || !pswd.equals( contract.getPswd() ))) )
			{
				if( contract != null )
				{
					logonManager.saveLogonError( contract.getId(), ip, request );
					logonManager.updateContractLogonLast( contract.getId(), 1, ip );
				}
				throw new HttpAuthException( HttpAuthError.LOGIN_PASSWORD_ERROR, "Неверный пароль." );
			}
			logonManager.saveLogonOk( contract.getId(), ip, request.getSession().getId(), user );
			logonManager.updateContractLogonLast( contract.getId(), -1, ip );
			return new ContractLogin( user, pswd == null ? new char[0] : pswd.toCharArray(), contract );
		}
		catch( SQLException e )
		{
			throw new HttpAuthException( HttpAuthError.SYSTEM_ERROR, e.getMessage() );
		}
	}

	private Contract findContract( Connection con, String login )
		throws SQLException
	{
		Matcher mode = MODE.matcher( setup.get( "web.auth.modes", "" ) );
		if( !mode.find() || !"2".equals( mode.group( 1 ) ) )
		{
			return new ContractManager( con ).getContractByTitle( login );
		}
		try( PreparedStatement ps = con.prepareStatement( "SELECT cid FROM contract_parameter_type_1 WHERE pid=? AND val=?" ) )
		{
			ps.setInt( 1, setup.getInt( "web.auth.contract.text.parameter", 0 ) );
			ps.setString( 2, login );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new ContractManager( con ).getContractById( rs.getInt( 1 ) ) : null;
		}
	}

	@Override
	protected boolean isNeedBaseAuth( ContractLogin login, Connection con, String user, String pswd )
	{
		return false;
	}

	@Override
	protected boolean isNeedSecureConnection( ContractLogin login, Connection con, String user, String pswd )
	{
		return false;
	}

	@Override
	protected boolean isNeedCertificateAuth( ContractLogin login, Connection con, String user, String pswd )
	{
		return false;
	}
}
