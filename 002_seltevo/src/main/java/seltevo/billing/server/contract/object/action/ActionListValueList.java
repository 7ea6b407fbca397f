/*
 * Returns all values defined for one list parameter as an XML list.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListValueList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int paramId = getIntParameter("param_id", -1);

        // Only a positive "param_id" reaches the query. Anything else, including the -1 default,
        // throws.
        if(paramId > 0)
        {
            ListValueManager listValueManager = new ListValueManager(con);
            buildList(rootNode, listValueManager.getValues(paramId));
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
