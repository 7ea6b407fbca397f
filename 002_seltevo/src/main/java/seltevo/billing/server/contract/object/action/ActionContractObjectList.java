/*
 * Lists a contract's objects, filtered by "showAll". It makes sure the object identified by
 * "currentObjectId" is included even when the filter leaves it out.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractObjectList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // cid comes from the base class and must be a positive contract id.
        if (cid <= 0)
            throw new BGIllegalArgumentException();

        int currentObjectId = getIntParameter("currentObjectId", 0);

        ObjectManager objectManager = new ObjectManager(con);
        // "showAll" defaults to true when the request omits it.
        List<ContractObject> list = objectManager.getSuperObjectList(cid, getBooleanParameter("showAll", true));
        boolean exist = false;
        // This runs a linear search by id. If the current object is absent, it is fetched and
        // appended at the end, so a selected object is not lost from the list.
        if(currentObjectId > 0)
        {
            for(ContractObject co : list)
            {
                if(co.getId() == currentObjectId)
                {
                    exist = true;
                    break;
                }
            }
            if(!exist)
            {
                list.add(objectManager.getObject(currentObjectId));
            }
        }

        buildList(rootNode, list);
    }
}
