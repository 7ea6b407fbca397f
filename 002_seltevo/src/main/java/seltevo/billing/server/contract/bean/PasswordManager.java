package seltevo.billing.server.contract.bean;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One-time passwords for the web password recovery (contract_password_once): each is kept under
 * the login it was issued for (the contract title or the value of the login text parameter)
 * until its expiry time.
 */
public class PasswordManager
{
	private static final int ONCE_PASSWORD_LENGTH = 10;

	private static final SecureRandom random = new SecureRandom();

	private Connection con;

	public PasswordManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * A new random password of characters taken from charArray.
	 */
	public String getOncePassword( String charArray )
	{
		StringBuilder result = new StringBuilder( ONCE_PASSWORD_LENGTH );
		for( int i = 0; i < ONCE_PASSWORD_LENGTH; i++ )
		{
			result.append( charArray.charAt( random.nextInt( charArray.length() ) ) );
		}
		return result.toString();
	}

	/**
	 * Removes the passwords issued for the login, and every expired one.
	 */
	public void deleteByContract( String contract )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_password_once WHERE contract=? OR expire<NOW()" ) )
		{
			ps.setString( 1, contract );
			ps.executeUpdate();
		}
	}

	/**
	 * Stores the password for the login; it is valid for expireHour hours.
	 */
	public void addPassword( String contract, long expireHour, String password )
		throws SQLException
	{
		String query = "INSERT INTO contract_password_once (contract, pswd, expire) VALUES (?, ?, DATE_ADD(NOW(), INTERVAL ? HOUR))";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, contract );
			ps.setString( 2, password );
			ps.setLong( 3, expireHour );
			ps.executeUpdate();
		}
	}

	/**
	 * The login an unexpired one-time password was issued for, or null.
	 */
	public String getContract( String password )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT contract FROM contract_password_once WHERE pswd=? AND expire>NOW()" ) )
		{
			ps.setString( 1, password );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}
}
