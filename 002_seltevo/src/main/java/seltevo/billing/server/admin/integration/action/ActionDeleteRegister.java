/*
 * Deletes a register and all its items, refusing registers that are already processed.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаление реестра и его строк.
 * 
 */
public class ActionDeleteRegister extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);

		// A missing id falls back to -1, so both a missing id and any negative id are rejected
		// here.
		if (id < 0)
			throw new BGIllegalArgumentException();

		RegisterManager prm = new RegisterManager(con);
		RegisterItemManager prim = new RegisterItemManager(con);
		Register pr = prm.getRegisterByID(id);
		// An id with no matching register is ignored and no error is raised.
		if (pr != null)
		{
			if (pr.isProcessed())
				throw new BGException("Нельзя удалять проведенный реестр!");

			// The items are deleted through the loaded register first, then the register row is
			// deleted by id.
			prim.deleteRegisterItems(pr);
			prm.deleteRegister(id);
		}
	}
}
