/*
 * Processes a register for the current user once it has been checked to exist and not be processed
 * yet.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Проведение реестра.
 * 
 */
public class ActionProcessRegister extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);

		// Negative ids, including the -1 default, are rejected.
		if (id < 0)
			throw new BGIllegalArgumentException();

		RegisterManager prm = new RegisterManager(con);
		Register pr = prm.getRegisterByID(id);
		if (pr != null)
		{
			// This check blocks processing the same register a second time.
			if (pr.isProcessed())
				throw new BGException("Реестр уже проведен!");

			prm.processRegister(userID, pr);
		}
	}
}
