package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.DefaultSetup;

/**
 * Settings of one module instance: the key=value lines of its active row in module_config
 * (mid = the module instance id). The server's own settings (Setup) are also a ModuleSetup, the
 * one of the kernel (mid 0), so both offer the password rules below.
 */
public class ModuleSetup
	extends DefaultSetup
{
	/** Characters of generated passwords and of passwords that pass the check. */
	private static final String DEFAULT_PASSWORD_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Settings of module instance mid, read from its active config; a module without one has no
	 * settings.
	 */
	public ModuleSetup( Connection con, int mid )
		throws SQLException
	{
		this( loadConfig( con, mid ), "\n" );
	}

	/**
	 * Settings read from a settings file (see DefaultSetup).
	 */
	protected ModuleSetup( String name )
	{
		super( name );
	}

	/**
	 * Settings from text whose lines are separated by lineSeparator; null text gives none.
	 */
	protected ModuleSetup( String text, String lineSeparator )
	{
		super( text, lineSeparator );
	}

	/**
	 * Text of the active config of module instance mid, or null when it has none. If several rows
	 * are marked active, the oldest one is taken, as the module info list shows it.
	 */
	protected static String loadConfig( Connection con, int mid )
		throws SQLException
	{
		String result = null;
		PreparedStatement ps = con.prepareStatement( "SELECT config FROM module_config WHERE mid=? AND active=1 ORDER BY dt LIMIT 1" );
		try
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = rs.getString( 1 );
			}
			rs.close();
		}
		finally
		{
			ps.close();
		}
		return result;
	}

	public int getPasswordLengthMin()
	{
		return getInt( "password.length.min", 5 );
	}

	public int getPasswordLengthMax()
	{
		return getInt( "password.length.max", 32 );
	}

	/**
	 * Length of generated passwords.
	 */
	public int getPasswordLengthAuto()
	{
		return getInt( "password.length.auto", 8 );
	}

	public String getPasswordChars()
	{
		return get( "password.chars", DEFAULT_PASSWORD_CHARS );
	}
}
