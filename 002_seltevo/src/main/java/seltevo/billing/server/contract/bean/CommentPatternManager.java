package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contract comments made by a comment pattern (contract_comment_patterns.pat, chosen for the
 * contract in contract.title_pattern_id). The pattern is text with macros ${N} or ${name:N}, which
 * give the value of contract parameter N as text (see
 * ContractParameterManager.getParameterText), e.g. "${text:3}, ${address:5}".
 */
public class CommentPatternManager
{
	private static final Pattern MACRO = Pattern.compile( "\\$\\{(?:[\\w]+:)?(\\d{1,9})\\}" );

	private Connection con;

	public CommentPatternManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Makes the contract's comment again by its comment pattern; a contract without a pattern is
	 * left as it is.
	 */
	public void updateContractComment( int cid )
		throws SQLException
	{
		int patternId = 0;
		try( PreparedStatement ps = con.prepareStatement( "SELECT title_pattern_id FROM contract WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				patternId = rs.getInt( 1 );
			}
		}
		if( patternId <= 0 )
		{
			return;
		}

		String comment = transformValueToComment( patternId, cid );
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET comment=? WHERE id=?" ) )
		{
			ps.setString( 1, comment );
			ps.setInt( 2, cid );
			ps.executeUpdate();
		}
	}

	/**
	 * The comment that pattern patid gives for the contract ("" for an unknown pattern).
	 */
	public String transformValueToComment( int patid, int cid )
		throws SQLException
	{
		String pattern = null;
		try( PreparedStatement ps = con.prepareStatement( "SELECT pat FROM contract_comment_patterns WHERE id=?" ) )
		{
			ps.setInt( 1, patid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				pattern = rs.getString( 1 );
			}
		}
		if( pattern == null )
		{
			return "";
		}

		ContractParameterManager parameterManager = new ContractParameterManager( con );
		StringBuilder result = new StringBuilder();
		Matcher m = MACRO.matcher( pattern );
		int end = 0;
		while( m.find() )
		{
			result.append( pattern, end, m.start() );
			result.append( parameterManager.getParameterText( cid, Integer.parseInt( m.group( 1 ) ) ) );
			end = m.end();
		}
		result.append( pattern.substring( end ) );
		return result.toString().trim();
	}
}
