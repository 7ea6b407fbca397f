/*
 * Builds the response XML: under a new "table" element it adds one "module" element for each name
 * that Temp.getTemp() returns. For that name it copies the current and maximum contract counts, as
 * decimal text, and the availability date, formatted by TimeUtils, into attributes, with the name
 * itself last.
 */
package seltevo.billing.server.admin.licview.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.licview.Temp;

import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

@ActionConType( 2 )
public class ActionLicView
    extends ActionBase
{
    @Override
    public void doAction()
        throws DOMException, SQLException
    {
        Element table = createElement( rootNode, "table" );
        
        Temp temp = Temp.getTemp();
        Element modl;
        for( String name : temp.getMName() )
        {
            modl = createElement( table, "module" );
            modl.setAttribute( "curclient", String.valueOf( temp.getMCurrContract( name ) ) );
            modl.setAttribute( "maxclient", String.valueOf( temp.getMMaxContract( name ) ) );
            modl.setAttribute( "dateavail", TimeUtils.formatDate( temp.getMDateAvail( name ) ) );
            modl.setAttribute( "name", name);
        }
    }
}
