/*
 * Creates or renames a billing module. With id "new", a base module name and a title, it inserts a
 * module row, stores the generated key in mid and initializes the module; otherwise it updates the
 * title of the row with that id. A missing id is rejected.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.installer.InstallerModule;
import seltevo.billing.server.module.BGModuleManager;
import seltevo.billing.server.service.action.base.ActionBase;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionUpdateModule extends ActionBase {
	@Override
	public void doAction() throws SQLException, BGException {
		String query;
		PreparedStatement ps;

		String id = getParameter("id");
		String title = getParameter("title");
		String baseModule = getParameter("baseModule");

		if (id != null) {
			// A value under setup key "20" blocks every module change, with a message asking for a
			// server restart.
			if (ServerUtils.getSetupValue(con, "20") != null) {
				throw new BGException("Вы не перезагрузили сервер после установки модуля!");
			}
			query = null;
			ps = null;

			if ("new".equals(id) && baseModule != null && title != null) {
				query = "INSERT INTO module SET title=?, name=?";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, title);
				ps.setString(2, baseModule);
				ps.executeUpdate();
				// mid is the inherited field, not a local, so InstallerModule.initModule below
				// receives the new module's id.
				mid = ServerUtils.lastInsertId(ps);
				ps.close();

				try {
					ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
					List<BGModule> bgModuleList = manager.getModules(baseModule);

					// Initialization runs only when getModules finds a module for baseModule; the
					// class loaded is packServer plus ".Module", e.g. "a.b" loads "a.b.Module".
					if (bgModuleList.size() > 0) {
						String packServer = bgModuleList.get(0).getBaseModule().getPackageServer();
						// a module without a server part (pack_server NULL) has no class to init
						if (packServer != null) {
							ApplicationModule module = (ApplicationModule) Class.forName(packServer + ".Module").newInstance();
							module.init(con);
						}
						InstallerModule.initModule(con, baseModule, mid);
						BGModuleManager.init(con);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					throw new BGException("Ошибка инициализации модуля: " + ex);
				}
			} else {
				query = "UPDATE module SET title=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setString(1, title);
				ps.setString(2, id);
				ps.executeUpdate();
				ps.close();
			}
		} else {
			throw new BGIllegalArgumentException();
		}
	}
}
