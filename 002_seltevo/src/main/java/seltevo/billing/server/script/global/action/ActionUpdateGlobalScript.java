/*
 * Saves a global script from its id, title and code. With a positive validate flag it only
 * compiles the script and reports any error position. The id "new" inserts a row and any other id
 * updates that row; the reply then carries the saved revision.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

//обновление скрипта

public class ActionUpdateGlobalScript extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		//параметры, содержащие информацию о скрипте
		String id = getParameter("id", null);
		String title = getParameter("title", null);
		String code = getParameter("code", null);

		//если id не передан, значит что-то пошло не так с клиентской частью или таблицей на форме
		if(Utils.isBlankString(id)) {
			throw new BGIllegalArgumentException();
		}

		//если пользователь не ввел название скрипта
		if(Utils.isBlankString(title)) {
			throw new BGException("Не указано имя скрипта!");
		}

		GlobalScript gs = new GlobalScript();
		gs.setTitle(title);
		gs.setScript(code);
		// The current user becomes the author on every save, replacing whoever saved it before.
		gs.setUserId(userID);
		
		//проверка компилируется или нет
		boolean onlyValidate = getIntParameter("validate", -1) > 0;
		if(onlyValidate)
			try {
				ScriptInstance.validateScript(gs);
			} catch(ScriptInstance.ValidationException e){
				// A failed check is reported in attributes rather than thrown, so the reply still
				// succeeds. A script that compiles leaves none of these attributes.
				rootNode.setAttribute("validationError", e.getMessage());
				rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
				rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
				rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
				rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
			}
		
		else {
			GlobalScriptManager gsm = new GlobalScriptManager(con);
			// updateScript writes the id and revision time into gs, so the revision is marshalled
			// only after that call. SQL failures come out as a runtime exception.
			gsm.updateScript(id, gs);
			XMLUtils.marshal(gs.getRevision(), rootNode);
		}
	}

}
