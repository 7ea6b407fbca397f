package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Deletes a service of a module (services list of the module configuration); refused while the
 * service is given to contracts.
 */
public class ActionDeleteService
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		PreparedStatement ps = con.prepareStatement( "SELECT cid FROM contract_service WHERE sid=? LIMIT 1" );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		boolean used = rs.next();
		ps.close();
		if( used )
		{
			throw new BGException( "Невозможно удалить услугу, которая подключена договорам." );
		}

		ps = con.prepareStatement( "DELETE FROM service WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}
}
