/*
 * Deletes a module instance after a chain of checks. The id must be positive, the module must own
 * no services, the module and its ApplicationModule must exist, and no contract may use it. Only
 * then is the application module initialised, its instance uninstalled, and the module row and its
 * event types removed. Dispatch references are dropped next, and the module manager is reloaded
 * from the database last.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.installer.InstallerModule;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.module.BGModuleManager;
import seltevo.billing.server.service.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteModule
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		// Zero and negative ids are rejected as illegal arguments, including the -1 default for a
		// missing parameter.
		if(id <= 0)
			throw new BGIllegalArgumentException();
		
		ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
		DispatchManager dm = new DispatchManager(con);
		
		// This check comes first, so a module that still owns services fails before anything else
		// is looked up or changed.
		if(manager.getServices(id).size() > 0)
			throw new BGException("Невозможно удалить модуль содержащий услуги.");
		
		BGModule module = manager.getModule(id);
		if(module == null)
			throw new BGException("Не найден модуль с кодом: " + id);

		ApplicationModule am = module.getBaseModule().getModuleClass();
		
		if(am == null)
			throw new BGException("Не найден ApplicationModule для mid=" + id);
		
		// LIMIT 1 is enough because one linked contract is all it takes to block the delete.
		String query = "SELECT cid FROM contract_module WHERE mid=? LIMIT 1";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		if(rs.next())
		{
			ps.close();
			throw new BGException("Невозможно удалить модуль, который добавлен к договорам. Удалите данный модуль из " +
				"всех договоров через Групповые операции.");
		}
		ps.close();

		// The application module is initialised on this connection before its instance is
		// uninstalled.
		am.init(con);
		
		// The module name is fetched again and passed to the installer together with the id.
		InstallerModule.uninstallModuleInstance(con, manager.getModule(id).getName(), id);
		manager.deleteModule(id);
		manager.deleteModuleEventTypes(id);
		dm.deleteReferences(id);

		// The manager is re-initialised only after every deletion, so its state no longer includes
		// the removed module.
		BGModuleManager.init(con);
	}
}
