/*
 * Returns the parameter list from getParamList(2) as an XML list.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

public class ActionListParamList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        ParamManager paramManager = new ParamManager(con);
        buildList(rootNode, paramManager.getParamList(2));
    }
}
