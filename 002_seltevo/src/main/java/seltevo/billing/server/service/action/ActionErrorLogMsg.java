/*
 * Returns the full text of one error log entry as a text node of a message element. The table is
 * chosen as in the error log list: contract_error_ for mid 0, data_log_error_ for any other mid,
 * followed by the year and month of date1, or of today. If that table does not exist, or no row
 * has the id, the message element stays empty.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionErrorLogMsg
		extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		int mid = getIntParameter("mid", -1);
		Date date1 = getDateParameter("date1", null);

		Element message = createElement(rootNode, "message");
		
		String yyyymm = TimeUtils.format(date1 == null ? new Date() : date1, "yyyyMM");
		String tableName = (mid == 0 ? "contract_error_" : "data_log_error_") + yyyymm;
		
		if(ServerUtils.tableExists( con, tableName ))
		{
			String query = "SELECT msg_data FROM " + tableName + " WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			
			while(rs.next())
			{
				createTextNode(message, rs.getString(1));
			}
			rs.close();
			ps.close();
		}
	}
}
