/*
 * Removes one contract object together with its parameter values. Only when the object existed
 * does it queue a deletion event naming the acting user. A missing object ends the request
 * quietly, without an error.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;
import seltevo.billing.server.script.bean.event.ContractDeleteObjectEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectDelete extends ActionBase
{

    public ActionObjectDelete()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectManager manag = new ObjectManager(con);

        // The object is loaded before anything is deleted, so the event below can still carry its
        // data after the rows are gone.
        ContractObject object = manag.getObject(id);

        if (object != null) {
            new ObjectManager(con).deleteObject(id);
            new ParamValueManager(con).deleteActivityParamValues(id);

            // The event is queued after both deletes, so an SQLException from either one skips it.
            EventProcessor.getProcessor().addEvent(new ContractDeleteObjectEvent(userID, object));
        }
    }
}
