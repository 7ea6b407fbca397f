package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionGetModuleConfig
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		int mid = getIntParameter("mid", -1);
		int config_id = getIntParameter("config_id", 0);
		// mid must be given even though the query uses only config_id. A missing config_id
		// defaults to 0, not -1, so it passes this check.
		if( mid < 0 || config_id < 0 )
			return;

		// Returns one stored module configuration, with its title as an attribute and its text
		// split into row elements, one per line.
		Element config = createElement(rootNode, "config");
		
		String query = "SELECT title, config FROM module_config" +
				       " WHERE id=? ";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, config_id );
		ResultSet rs = ps.executeQuery();
		
 		while( rs.next() )
 		{ 			
 			config.setAttribute("title", rs.getString(1));
 			// StringTokenizer treats consecutive delimiters as one, so blank lines in the
 			// configuration produce no row elements.
 			StringTokenizer st = new StringTokenizer( rs.getString(2), "\n" );
 			while( st.hasMoreTokens() )
 			{ 
	 			Element row = createElement(config, "row");
	 			createTextNode(row, st.nextToken() );
 			}
 		}
 		rs.close();
 		ps.close();
	}
}
