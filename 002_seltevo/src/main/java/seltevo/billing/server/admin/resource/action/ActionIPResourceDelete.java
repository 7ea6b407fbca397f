/*
 * Deletes an IP resource by id, but refuses when wasResourceUsed reports that the resource has
 * been used.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаление ресурса
 *
 */
public class ActionIPResourceDelete extends ActionBase {
	
	@Override
	public void doAction() throws SQLException, BGException {
		// The id stays a string and is passed unparsed to both manager calls.
		String id = getParameter("id");
		
		if (isBlankString(id) || mid <= 0)
		{
			throw new BGIllegalArgumentException();
		}
		
		final boolean wasUsed = new IPNResourceManager(con, mid).wasResourceUsed(id);
		
		// The usage check must come before deleteResource. The error says the resource can be
		// deleted only after its uses are removed.
		if (wasUsed)
		{
			throw new BGException("Ресурс был использован, можно удалить только после удаления использований");
		}
		
		new IPNResourceManager(con, mid).deleteResource(id);
	}	
}
