/*
 * Moves an object from the current contract to the one given in "cid_to". Every module with a
 * module class is notified first. The object is then loaded and reassigned, and a memo describing
 * the move is written to both contracts. The notification, move and memos run in that order on the
 * same connection.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMoveObject extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("oid", -1);
        int cidTo = getIntParameter("cid_to", -1);

        // cid is the source contract from the base class. All three ids must be positive.
        if (cid <= 0
                || cidTo <= 0
                || objectId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
        ObjectManager objectManager = new ObjectManager(con);
        ContractUtils cu = new ContractUtils(con);
        ContractMemoManager memoManager = new ContractMemoManager(con);

        // оповестим модули
        for(BGModule module : msu.getModules())
        {
            ApplicationModule moduleClass = module.getBaseModule().getModuleClass();
            if(moduleClass != null)
            {
                try
                {
                    moduleClass.moduleAction(con, module.getId(), new ObjectMoveEvent(userID, cid, objectId, cidTo));
                }
                catch(Exception e)
                {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // If the object cannot be loaded, the action stops here, before the move or any memo is
        // written.
        ContractObject object = objectManager.getObject(objectId);
        if (object == null) {
            throw new BGIllegalArgumentException();
        }
        // Only the in-memory copy is updated here; moveObject performs the stored change.
        object.setContractId(cidTo);
        objectManager.moveObject(objectId, cidTo);

        // Titles are fetched after the move and are used only in the memo text.
        String contractFrom = cu.getContractTitle(cid, true);
        String contractTo = cu.getContractTitle(cidTo, true);

        // запишем комментарий в списки договоров
        ContractMemo memo = new ContractMemo();
        memo.setSubject("Перенесен объект");

        // The comment names the object title with both contract titles, for example "Объект X
        // перенесен из договора A в договор B".
        memo.setComment("Объект " + object.getTitle() + " перенесен из договора " + contractFrom + " в договор " + contractTo);
        memo.setTime(new Date());
        memo.setContractId(cid);
        memoManager.updateMemo(memo);
        // The same memo object is reused. Its id is reset to 0 and its contract switched to the
        // target before the second save.
        memo.setId(0);
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);
    }

}
