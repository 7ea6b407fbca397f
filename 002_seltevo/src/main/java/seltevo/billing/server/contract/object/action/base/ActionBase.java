/*
 * Holds the shared steps for changing one parameter value of a contract object, for object actions
 * that extend this base. Before the write, an event runs synchronously and can veto it. After the
 * write, an event is queued.
 */
package seltevo.billing.server.contract.object.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValue;
import seltevo.billing.server.contract.object.bean.ParamValueManager;
import seltevo.billing.server.script.bean.event.ContractObjectParameterBeforeUpdateEvent;
import seltevo.billing.server.script.bean.event.ContractObjectParameterUpdateEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import ru.seltevo.common.Utils;

public abstract class ActionBase
    extends seltevo.billing.server.contract.action.base.ActionBase
{
    protected void changeObjectParam(int objectId, int paramId, ParamValue paramValue, int userId)
        throws BGException
    {
        // изменение параметра в объекте
        ObjectManager om = new ObjectManager(con);
        // The object is loaded only to learn its contract id. That id is what both events carry.
        ContractObject object = om.getObject(objectId);
        if (object == null)
            throw new BGException("Объект с кодом "+ objectId + " не найден");

        int cid = object.getContractId();

        // обработка событий об обновлении параметра
        ContractObjectParameterBeforeUpdateEvent beforeUpdate =
                new ContractObjectParameterBeforeUpdateEvent(userID, cid,
                                                             paramId, paramValue);
        // processEvent runs the before-update handlers on this connection before anything is
        // written. A handler can then cancel the change by setting an error on the event.
        EventProcessor.getProcessor().processEvent(con, beforeUpdate);

        String error = beforeUpdate.getError();
        // A non-blank error from the handlers aborts with that text as a BGException. The value is
        // left unchanged in that case, because updateParamValue has not run yet.
        if (Utils.notBlankString(error))
            throw new BGException(error);

        // обновляем параметр объекта
        ParamValueManager pvm = new ParamValueManager(con);
        pvm.updateParamValue(paramValue, userId);

        // обработка событий об обновлении параметра
        ContractObjectParameterUpdateEvent afterUpdate =
                new ContractObjectParameterUpdateEvent(userID, cid,
                                                       paramValue);
        // The after-update event is only queued through addEvent, not processed here. This happens
        // only once updateParamValue has returned without an exception.
        EventProcessor.getProcessor().addEvent(afterUpdate);
    }
}
