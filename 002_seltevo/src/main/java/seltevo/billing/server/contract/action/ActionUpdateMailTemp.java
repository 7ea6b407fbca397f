/*
 * Saves a mail message's subject and text in mail_list_message and its eid numbers in mail_temp.
 * With id "new", a fresh id is computed and the message and its eid rows are inserted. For any
 * other id, the message is updated and its mail_temp rows are deleted and reinserted with the
 * current time. eid arrives as a comma-separated string, read by one tokenizer that serves
 * whichever branch runs.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Обновить информацию о рассылки писем
 */

public class ActionUpdateMailTemp extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
		String subject = getParameter("subject", "");
		String text = getParameter("text", "");
		String eid = getParameter("eid", "");
		String id = getParameter("id", "");
		StringTokenizer buf = new StringTokenizer(eid, ",");
		String query;
		PreparedStatement ps;
		
		if ("new".equals(id))
		{
			// isnull covers an empty table, where max(id) is NULL. Ids 3 and 7 give 8, and no rows
			// give 1.
			query = "SELECT if( isnull( max(id) ), 1, max(id) + 1 ) FROM mail_list_message";
			int num = 1;
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			// The aggregate returns a single row, so num ends up holding that computed id.
			while (rs.next())
			    num = rs.getInt(1); 
			rs.close();
			ps.close();

			query = "INSERT INTO mail_list_message ( subject, text, id ) VALUES ( ?, ?, ? )";
			ps = con.prepareStatement(query);
			ps.setString(1, subject);
			ps.setString(2, text);
			ps.setInt(3, num);
			ps.executeUpdate();
			ps.close();
		    
		    query = "INSERT INTO mail_temp ( id, eid ) VALUES ( ?, ? )";
			ps = con.prepareStatement(query);
			ps.setInt(1, num);
			// Each token is trimmed and parsed. For eid " 5, x,9" rows 5 and 9 are inserted, while
			// "x" only prints a stack trace, so one bad entry does not stop the rest.
			while (buf.hasMoreTokens())
			{
				try
	            {
					int ceid = Integer.parseInt( buf.nextToken().trim() );
					ps.setInt(2, ceid);
					ps.executeUpdate();
	            }
				catch (NumberFormatException ex)
	            {
					ex.printStackTrace();
	            }
			}
		    ps.close();
		    return;
		}
		
		query = "UPDATE  mail_list_message SET subject=?, text=? WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setString(1, subject);
		ps.setString(2, text);
		ps.setString(3, id);
		ps.executeUpdate();
	    ps.close();
	    
	    // Deleting before reinserting makes the stored eid set exactly the one sent. An empty eid
	    // leaves the message with no mail_temp rows.
	    ps = con.prepareStatement("DELETE  FROM mail_temp WHERE id=?");
	    ps.setString(1, id);
		ps.executeUpdate();
		ps.close();

		// Unlike the insert path, rows written here also set dt to the database's NOW().
		query = "INSERT INTO mail_temp ( id, eid, dt ) VALUES ( ?, ?, NOW() )";
		ps = con.prepareStatement(query);
		ps.setString(1, id);
		while (buf.hasMoreTokens())
		{
			try
            {
				int ceid = Integer.parseInt(buf.nextToken().trim());
				ps.setInt(2, ceid);
				ps.executeUpdate();
            }
			catch (NumberFormatException ex)
            {
				ex.printStackTrace();
            }
		}
	    ps.close();
	}
}
