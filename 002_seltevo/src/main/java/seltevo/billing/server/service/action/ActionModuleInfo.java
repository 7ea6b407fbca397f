/*
 * Lists every stored configuration of a module, newest first, as table rows with the id, the date,
 * the title and the author's name. It marks the active configuration by copying its id onto the
 * config element. It extends seltevo.billing.server.ActionBase, not the base class in the service
 * action package.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.UserMap;

public class ActionModuleInfo
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);
		// mid 0 is accepted here; only the -1 default for a missing parameter is skipped.
		if( mid > -1)
		{
			ResultSet rs = null;
			
			Element config = createElement(rootNode, "config");
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			
			String query = "SELECT id, dt, title, uid, active FROM module_config WHERE mid=? ORDER BY dt desc";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt(1, mid);
    		rs = ps.executeQuery();
    		while( rs.next() )
    		{
    			Element row = createElement(data, "row");
    			String config_id = rs.getString(1);
    			row.setAttribute("f0", config_id);
    			// Column f1 is always written as an empty string.
    			row.setAttribute("f1","");
    			row.setAttribute("f2", formatFullDate( rs.getTimestamp(2) ));
    			row.setAttribute("f3", rs.getString(3) );
    			// A user id with no match in UserMap gives an empty author rather than an error.
    			row.setAttribute("f4", UserMap.getUser(rs.getInt(4)) != null ? UserMap.getUser(rs.getInt(4)).getTitle() : "");
    			
    			// If several rows have active = 1, the oldest one wins: rows come newest first and
    			// each match overwrites the attribute.
    			if(rs.getInt(5) == 1) config.setAttribute("config_id", config_id);
    		}
    		rs.close();
    		ps.close();
		}
	}
}
