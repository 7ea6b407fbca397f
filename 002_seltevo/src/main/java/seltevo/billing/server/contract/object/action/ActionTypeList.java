/*
 * Writes the list of object types to the response root through the inherited buildList. The
 * onlyVisible flag, false by default, is passed to getTypeList to narrow the list.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

public class ActionTypeList extends ActionBase
{

    public ActionTypeList()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        boolean onlyVisible = getBooleanParameter("onlyVisible", false);

        buildList(rootNode, new ObjectTypeManager(con).getTypeList(onlyVisible));
    }
}
