/*
 * Shows when a contract's password was changed and by whom, as a paged XML table, and adds the
 * contract's current password as a table attribute. A user map is loaded first so each log row's
 * uid can be turned into a login and name; then one page of log rows is read, the total count is
 * set on the page, and finally the contract row supplies the password. Statements are opened and
 * closed one after another on the shared connection.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionContractPassword
    extends ActionBase
{
    @Override
	public void doAction()
	    throws SQLException, BGException
    {
        // Read from the request into a local that hides the inherited cid; a negative or absent
        // value ends the action with no output.
        int cid = getIntParameter( "cid", -1);
        if( cid < 0)
            return;
        
        Page page = getPage();

        // Any value other than 1 gives descending order.
        int view = getIntParameter("view", 1); // возрастание - 1, убывание - 2
        
        Element table = createElement( rootNode, "table");
        Element data = createElement( table, "data");
        
        ResultSet rs = null;

        Map<Integer, String> users = new HashMap<Integer, String>();

        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
        Statement st = con.createStatement();
        rs = st.executeQuery( query);
        while( rs.next())
        {
            users.put(new Integer( rs.getInt( 1)), rs.getString( 2));
        }
        rs.close();
        st.close();
		
	// LIMIT binds offset then count, so with first record 0 and page size 25 the first 25 entries
	// in the chosen order come back.
	query = new StringBuilder()
	    .append( "SELECT dt, uid")
	    .append( " FROM log_contract_pswd WHERE cid=?")
	    .append( " ORDER BY dt ")
	        .append( view == 1 ? "ASC " : "DESC ")
	    .append("LIMIT ?, ?")
	    .toString();	
	
	
	PreparedStatement ps = con.prepareStatement( query);
	ps.setInt( 1, cid);
        ps.setInt( 2, page.getPageFirstRecordNumber());
        ps.setInt( 3, page.getPageSize());
	
	rs = ps.executeQuery();
        while( rs.next())
        {
            final Element element = createElement( data, "row");

            element.setAttribute( "f0", formatFullDate( rs.getTimestamp( 1)));

            // Positive uids missing from the map keep the placeholder, as does uid 0; negative
            // uids get the fixed user label.
            String user = "?????";
            if( rs.getInt( 2) > 0)
            {
                Integer key = new Integer( rs.getInt( 2));
                if( users.containsKey( key))
                    user = users.get( key);
            }
            else if( rs.getInt( 2) < 0)
            {
                user = "пользователь";
            }
            element.setAttribute( "f1", user);
        }
	rs.close(); 

	ps.close();
	query = "SELECT COUNT(*) FROM log_contract_pswd WHERE cid=? ";
	
        ps = con.prepareStatement( query);
        ps.setInt( 1, cid);
        rs = ps.executeQuery();
        int records = 0;
        // COUNT(*) returns a single row; records stays 0 if nothing is returned.
        while( rs.next())
        {
            records = rs.getInt( 1);
        }
        rs.close();

        ps.close();
        // setRecordCount runs before setPageAttribute so the page attributes include the total.
        page.setRecordCount( records);
		
        setPageAttribute( table, page);
        table.setAttribute( "allRecord", String.valueOf( records));
		
	query = "SELECT pswd FROM contract WHERE id=?";
	
        ps = con.prepareStatement( query);
        ps.setInt( 1, cid);
        rs = ps.executeQuery();
        // If no contract row matches, the password attribute is not set.
        while( rs.next())
        {
	    table.setAttribute( "password", rs.getString( 1));
	}
        rs.close();
        ps.close();
    }
}
