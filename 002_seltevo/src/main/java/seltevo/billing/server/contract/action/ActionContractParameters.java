/*
 * Emits a contract's parameters as XML, optionally preceded by the list of parameter groups. The
 * contract id falls back to the "id" request parameter, and the parameter rows themselves are
 * written by ContractUtils into a parameters element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractParameters
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // Only a negative inherited cid triggers the fallback; if both values are negative the
        // request fails.
        if( cid < 0)
            cid = getIntParameter( "id", -1);

        if( cid < 0)
            throw new BGIllegalArgumentException();
        
        if( getIntParameter( "list", 0) == 1)
        {
            final Element groups = createElement( rootNode, "groups");
            
            // An item with id "0" and a dashed title comes first, followed by the groups sorted by
            // title.
            addListItem( groups, "0", "---------------");
            
            String query = "SELECT id, title FROM contract_parameter_group_name ORDER BY title";
            PreparedStatement ps = con.prepareStatement( query);        

            ResultSet rs = ps.executeQuery();
            while( rs.next())
            {
                addListItem( groups, rs.getString( 1), rs.getString( 2));
            }
            rs.close();
            ps.close();
        }

        Element parameters = createElement( rootNode, "parameters");

        // rootNode is passed as well, so ContractUtils may add elements outside the parameters
        // element.
        new ContractUtils( con).addContractParameters( cid, parameters, rootNode);
    }
}
