/*
 * Lists the services of one module, ordered by title, as table rows with the id, the title and the
 * isusing value in columns f0 to f2.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetServices
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);
		// Only a positive mid produces a table; 0 or a missing mid returns with no output at all.
		if( mid > 0 )
		{
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
		    		        		
    		String query = "SELECT id, title, isusing FROM service WHERE mid = ? ORDER BY title";
    		PreparedStatement ps = con.prepareStatement( query );
    		// The finally block closes the statement even if binding, the query or row reading
    		// throws.
    		try
    		{
    		ps.setInt(1, mid);
    		ResultSet rs = ps.executeQuery();
    		while( rs.next() )
    		{
    			Element row = createElement(data, "row");
    			row.setAttribute("f0", rs.getString(1) );
    			row.setAttribute("f1", rs.getString(2) );
    			row.setAttribute("f2", rs.getString(3) );
    		}
    		rs.close();
    		}
    		finally
    		{
    			ps.close();
    		}
		}
		else
			return;
	}
}
