package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.common.Utils;

/**
 * Stores a call direction (id 0 - a new one) and answers its id.
 */
public class ActionDestUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", 0 );
		String title = getParameter( "title", "" ).trim();
		if( Utils.isBlankString( title ) )
		{
			throw new BGException( "Не указано название направления." );
		}
		if( id > 0 )
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE voice_dest SET title=? WHERE id=? AND mid=?" ) )
			{
				ps.setString( 1, title );
				ps.setInt( 2, id );
				ps.setInt( 3, mid );
				ps.executeUpdate();
			}
		}
		else
		{
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO voice_dest (mid, title) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, mid );
				ps.setString( 2, title );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					id = rs.getInt( 1 );
				}
			}
		}
		rootNode.setAttribute( "id", String.valueOf( id ) );
	}
}
