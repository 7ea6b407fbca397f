/*
 * Prepares the contract service edit form: when an id is given it emits a service element, filled
 * from contract_service unless the id is "new", followed by the service tree from treeServices.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Редактирование услуги и список доступных услуг
 */
public class ActionContractService
    extends ActionBase
{
    @Override
	public void doAction()
	    throws SQLException, BGException
    {
        String id = getParameter( "id");
        int onlyUsing = getIntParameter( "onlyUsing", 0);

        // With no id nothing is written.
        if( id != null)
        {
            Element service = createElement( rootNode, "service");

            // not new
            if( !"new".equals( id))
            {
                String query = "SELECT sid, date1, date2, comment FROM contract_service WHERE id=?";
                PreparedStatement ps = con.prepareStatement( query);
                // The id is bound as a string, so a value that matches no row leaves the service
                // element without attributes.
                ps.setString( 1, id);
                ResultSet rs = ps.executeQuery();
                while( rs.next())
                {
                    service.setAttribute( "sid", rs.getString( "sid"));
                    service.setAttribute( "date1", formatDate( rs.getDate( "date1")));
                    service.setAttribute( "date2", formatDate( rs.getDate( "date2")));
                    service.setAttribute( "comment", rs.getString( "comment"));
                }
                rs.close();
                ps.close();
            }
            // Uses the inherited mid; onlyUsing defaults to 0.
            treeServices( mid, onlyUsing);
        }
	}
}
