package ru.seltevo.bgbilling.kernel.tariff.voice.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes a geographic code of the module mid; longer codes under it stay.
 */
public class ActionCodeDelete
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM voice_code WHERE mid=? AND code=?" ) )
		{
			ps.setInt( 1, mid );
			ps.setString( 2, getParameter( "code", "" ) );
			ps.executeUpdate();
		}
	}
}
