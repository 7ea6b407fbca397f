/*
 * Builds an XML version report for modules, plugins and the server. It writes one module element
 * for each module or plugin name in installed_modules, in name order, with version and build data
 * from VersionInfo. It then writes a server element with the operating system and JVM description
 * and the server's own version data. The finally block closes the statement even if the query or
 * row reading throws.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionAbout
	extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element modules = createElement(rootNode, "modules");
		String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin') ORDER BY name";
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery(query);
			
			while(rs.next())
			{
				String name = rs.getString(1);
				Element moduleElement = createElement(modules, "module");
				moduleElement.setAttribute("name", name);
				// Version data is looked up by the name exactly as it is stored in
				// installed_modules.
				VersionInfo vi = VersionInfo.getVersionInfo( name );
				moduleElement.setAttribute("version", vi.getVersion() );
				moduleElement.setAttribute("build.time", vi.getBuildTime() );
				moduleElement.setAttribute("build.number", vi.getBuildNumber() );
			}
			rs.close();
		}
		finally
		{
			st.close();
		}
		
		Element server = createElement(rootNode, "server");
		server.setAttribute("server",
			"os: " + System.getProperty("os.name") + "; " +
			"java: " + System.getProperty("java.vm.name") + ", v." + System.getProperty("java.version"));
		// A failed Java check does not stop the action: its message is added to the server
		// attribute on a new indented line as a warning.
		try
		{
			Utils.checkJava();
		}
		catch(BGException e)
		{
			server.setAttribute("server", server.getAttribute("server") + "\n    ВНИМАНИЕ: " + e.getMessage());
		}
		
		// The server's version data is read under the fixed key "server", in the same way as the
		// module versions above.
		VersionInfo vi = VersionInfo.getVersionInfo( "server" );
		server.setAttribute("version", vi.getVersion() );
		server.setAttribute("build.time", vi.getBuildTime() );
		server.setAttribute("build.number", vi.getBuildNumber() );
		
		
	}
}
