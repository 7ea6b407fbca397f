/*
 * Duplicates a stored contract object and its parameter values. The source object is loaded by the
 * request's id. Its id is reset to zero and it is saved again. The id it carries after that save
 * becomes the target of the parameter copy.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectClone extends ActionBase
{

    public ActionObjectClone()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // Ids of zero or less are rejected before any database access, including the -1 default
        // used when the parameter is missing.
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ObjectManager objectManager = new ObjectManager(con);
        ParamValueManager paramValueManager = new ParamValueManager(con);

        ContractObject object = objectManager.getObject(id);

        // An unknown id is an error here, while the get and delete actions end quietly in that
        // case.
        if (object == null) {
            throw new BGException("Объект не найден");
        }

        object.setTitle(object.getTitle());
        // Setting id 0 before updateObject is the same preparation ActionObjectUpdate uses for an
        // object it treats as new.
        object.setId(0);
        objectManager.updateObject(object);

        // This call must run after updateObject, because object.getId() is read only now. The copy
        // targets whatever id the save left on the bean, while the local id still names the
        // source.
        paramValueManager.copyObjectParams(id, object.getId());
    }
}
