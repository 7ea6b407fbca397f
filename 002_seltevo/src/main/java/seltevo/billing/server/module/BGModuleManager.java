/*
 * Reads installed modules and plugins from the installed_modules table into a static list once,
 * then loads each one's module.xml from the classpath and indexes the parsed modules by the id in
 * that XML. extensionListForPoint searches only that index, so init must run first. A module whose
 * XML is missing or fails to parse stays in getModules but offers no extensions.
 */
package seltevo.billing.server.module;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Класс управления модулями биллинга.
 */

public class BGModuleManager
{
	private static List<BGModule> modules = new ArrayList<BGModule>();

	/**
	 * Keyed by the root element's id attribute; a later module with the same id replaces the
	 * earlier one.
	 */
	private static Map<String, BGModule> modulesMap = new HashMap<String, BGModule>();

	private static Logger log = Logger.getLogger(BGModuleManager.class);

	/**
	 * Найти расширения для указанной точки.
	 */
	public static List<BGModuleElement> extensionListForPoint(String point)
	{
		List<BGModuleElement> list = new ArrayList<BGModuleElement>();

		if (point != null)
		{
			Collection<BGModule> modules = modulesMap.values();

			for (BGModule module : modules)
			{
				// Each module maps a point to a single element, so the result holds at most one
				// per parsed module, in HashMap order; a null point gives an empty list.
				BGModuleElement extension = module.getExtensionMap().get(point);

				if (extension != null)
					list.add(extension);
			}
			return list;
		}

		return list;
	}

	public static void init(Connection con)
	{
		// Later calls skip the query but still parse every module.xml again.
		if (modules.isEmpty())
			try
			{
				String query = "SELECT name, version, pack_server, title FROM installed_modules WHERE type IN ('module', 'plugin') ORDER BY type, name";

				PreparedStatement ps = con.prepareStatement(query);

				try
				{
					ResultSet rs = ps.executeQuery();

					while (rs.next())
					{
						BGModule module = new BGModule();
						module.setName(rs.getString(1));
						module.setVersion(rs.getString(2));
						module.setPackageServer(rs.getString(3));
						module.setTitle(rs.getString("title"));

						modules.add(module);
					}

					// удаление значения настройки с ключом 20
					ServerUtils.removeSetupValue(con, "20");
				}
				finally
				{
					ps.close();
				}

			} catch (Exception ex)
			{
				// Logged, and the partly read rows are dropped so a later call reads the database again.
				log.error("Error loading installed modules " + ex.getMessage(), ex);
				modules.clear();
			}

		for (BGModule module : modules)
		{
			InputStream moduleXml = null;

			try
			{
				// Package a.b.c is looked up as /a/b/c/module.xml; a null package or a failed
				// lookup leaves moduleXml null, so the module is skipped.
				moduleXml = BGModuleManager.class.getResourceAsStream("/" + module.getPackageServer().replace('.', '/') + "/module.xml");
			} catch (Exception e)
			{}

			if (moduleXml != null)
				try
				{
					module.setDocument(XMLUtils.parseDocument(moduleXml));
					modulesMap.put(module.getId(), module);
				} catch (Exception ex)
				{
					log.error("Error module " + module.getId() + " load " + ex.getMessage(), ex);
				}
		}
	}

	public static List<BGModule> getModules()
	{
		return modules;
	}
}
