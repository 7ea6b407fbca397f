package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

//Удаление глобального скрипта

public class ActionDeleteGlobalScript extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// A missing id defaults to -1, so the check below rejects both a missing id and a negative
		// one before anything is deleted.
		int id = getIntParameter("id", -1);

		if(id < 0) {
			throw new BGIllegalArgumentException();
		}

		GlobalScriptManager gsm = new GlobalScriptManager(con);
		// deleteScript rethrows SQL errors, so a failed delete gives an error reply.
		gsm.deleteScript(id);
	}

}
