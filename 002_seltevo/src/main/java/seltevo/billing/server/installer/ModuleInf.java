/*
 * Parses the text of a module descriptor made of key=value lines, checks that the required keys
 * are present and that the declared module.version matches the supported one, and only when
 * parsing succeeded asks the database whether a module with the same name and server package is
 * already installed. The constructor runs both steps, so callers read the outcome through
 * hasErrors and needInstall right after construction. pluginId is never parsed and is only set
 * from outside.
 */
package seltevo.billing.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleInf
{
	/**
	 * Exact string a module.version value must equal, so "3.50" or "3.5.0" are rejected.
	 */
	private static final String supportedModuleVersion = "3.5";
	private boolean needInstall = false;
	private boolean errors = false;	
	private String inf;	

	private String name;
	private String packServer;
	private String packClient;
	private String moduleVersion;
	private String title;
	private String type;
	private int pluginId;
	private List<String[]> calls = new ArrayList<String[]>();
	
	public ModuleInf(String moduleInf)
	{
		this.inf = moduleInf;
		parseInf();
		if(!errors)
		{
			compareModules();	
		} else
		{
			System.out.println("Error: not all params was found in module.properties");
		}
	}
	
	/**
	 * Splits on newlines and then on '='. A line is used only if it yields exactly two tokens, so
	 * "name=dialup" sets name while "a=b=c" or a bare "name" is skipped. A repeated key overwrites
	 * the earlier value, except call, which accumulates.
	 */
	private void parseInf()
	{
		StringTokenizer st = new StringTokenizer(inf, "\n");
		while (st.hasMoreTokens())
		{
			String line = st.nextToken().trim();
			StringTokenizer pair = new StringTokenizer(line, "=");
			if (pair.countTokens() != 2)
			{
				continue;
			}

			String key = pair.nextToken();
			String value = pair.nextToken();
			
			if (key.equals("name"))
			{
				name = value;
				continue;
			}
			
			if (key.equals("pack_server"))
			{
				packServer = value;
				continue;
			}
			
			if (key.equals("pack_client"))
			{
				packClient = value;
				continue;
			}
			
			if (key.equals("title"))
			{
				title = value;
				continue;
			}
			
			if (key.equals("type"))
			{
				type = value;		
				continue;
			}
			
			if (key.equals("call"))
			{
				// Kept only when the value splits into exactly two parts, class and parameter,
				// such as "PutFile;lib:/opt/app". Trailing empty parts are dropped by split, so
				// "PutFile;" is discarded.
				String classAndParam[] = value.split(";");
				if (classAndParam.length == 2)
				{
					calls.add(classAndParam);
				}
			}
			
			if (key.equals("module.version"))
			{
				if (!value.equals(supportedModuleVersion))
				{
					System.out.println("Error: modules version " + value + " is not supported.");
					errors = true;
				} else
				{
					moduleVersion = value;
				}
				continue;
			}			
		}
		// Recomputed here, so errors reflects only whether name, module.version, pack_server,
		// pack_client and type were all set. A rejected version leaves moduleVersion null and so
		// still counts as an error, while title is optional.
		errors = name == null || moduleVersion == null || packServer == null || packClient == null || type == null;
	}
	
	/**
	 * Any matching row in installed_modules means the module is installed, and no row sets
	 * needInstall. If the connection is null or the query throws, needInstall keeps its false
	 * default and the exception message is printed.
	 */
	private void compareModules()
	{
		if(packServer != null)
		{
			try
			{
				Setup setup = Setup.getSetup();
				Connection con = setup.getDBConnectionFromPool();
				try
				{
				if(con != null)
				{						
					String query = "select version FROM installed_modules where name=? and pack_server=?";
					PreparedStatement ps = con.prepareStatement(query);
					try
					{
					ps.setString(1, name);
					ps.setString(2, packServer);
					ResultSet rs = ps.executeQuery();		
					if(rs.next())
					{
						needInstall = false;
					} else
					{
						needInstall = true;
					}				
					rs.close();
					}
					finally
					{
						ps.close();
					}
				}
				if(needInstall)
				{
					System.out.println("Installing module: "+name+"...");
				} else
				{
					System.out.println("Module: "+name+" already installed.");
				}
				}
				finally
				{
					// Returns the pooled connection even when the query throws.
					ServerUtils.closeConnection(con);
				}
			} catch (Exception ex)
			{
				System.out.println(ex.getLocalizedMessage());
			}			
		}
	}

	public boolean needInstall()
	{
		return needInstall;
	}
	
	public boolean hasErrors()
	{
		return errors;
	}	
	
	public String getPackageServer()
	{
		return packServer;
	}
	
	public String getPackageClient()
	{
		return packClient;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getType()
	{
		return type;
	}
	
	public List<String[]> getCalls()
	{
		return calls;
	}
	
	public int getPluginId()
	{
		return pluginId;
	}
	
	public void setPluginId(int pluginId)
	{
		this.pluginId = pluginId;
	}
	
}
