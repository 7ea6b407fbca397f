package seltevo.billing.server.contract.status.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

import seltevo.billing.common.TimeUtils;

/**
 * Base of the contract status actions.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * When the balance dump (contract_status_balance_dump) was last written, or null when there is
	 * no dump: the time the table was last changed, else the time it was made.
	 */
	protected Calendar balanceDumpTime;

	@Override
	public void init( Setup setup, Element rootNode, int cid, String module, int mid )
	{
		super.init( setup, rootNode, cid, module, mid );
		balanceDumpTime = loadBalanceDumpTime();
	}

	private Calendar loadBalanceDumpTime()
	{
		String query = "SELECT IFNULL(t.update_time, t.create_time) FROM information_schema.tables AS t" +
			" WHERE t.table_schema=DATABASE() AND t.table_name=?" +
			" AND EXISTS (SELECT 1 FROM contract_status_balance_dump)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, "contract_status_balance_dump" );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? TimeUtils.convertTimestampToCalendar( rs.getTimestamp( 1 ) ) : null;
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			return null;
		}
	}
}
