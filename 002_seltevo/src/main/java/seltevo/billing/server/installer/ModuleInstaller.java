/*
 * Command-line entry point for the installer. With one or two arguments it runs a system update,
 * clears stored query hashes for a given id, or installs a module zip, and any other argument
 * count prints usage.
 */
package seltevo.billing.server.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ModuleInstaller
{

	public static void main(String[] args)
	{
		// Registers the global Setup before anything else, since ModuleInf fetches it through
		// Setup.getSetup().
		Setup.setSetup(new Setup("data.data"));

		if (args != null && (args.length == 1 || args.length == 2))
		{

			String zipPath = args[0];
			if (zipPath.equals("update"))
			{
				
				new Update();
				
			}
			else if (zipPath.equals("killhash"))
			{
				// The id is the second argument, so "killhash" alone prints usage instead of
				// clearing anything.
				String hashid = args.length == 2 ? args[1] : null;
				
				if (hashid == null || Utils.isEmptyString(hashid))
				{
					System.out.println(getHelp());
					return;
				}
				
				InstallerModule.clearHashByID(hashid);
				System.out.println("Hash for "+hashid+" successfully killed!");
			}
			else
			{
				// A trailing '!' marks a mandatory install and is stripped, so
				// "/tmp/dialup_1.2.zip!" gives mandatory=true with path "/tmp/dialup_1.2.zip".
				boolean mandatory = zipPath.endsWith("!");
				if (mandatory)
				{
					zipPath = zipPath.substring(0, zipPath.length() - 1);
				}
						
				File zipFile = new File(zipPath);
				if (zipFile.exists())
				{
					// Passed to the InstallerModule constructor and then handed to replacedReport.
					List<String> replacedFiles = new ArrayList<String>(); 
					new InstallerModule(zipFile, mandatory, replacedFiles);
					InstallerModule.replacedReport(replacedFiles);
				}
				else
				{
					System.out.println("Can't find " + zipPath + "!!!");
				}
			}
		}
		else
		{
			System.out.println(getHelp());
		}
	}

	private static String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: <module's zip> | update | killhash <id>");
		sb.append("\nParametrs:");
		sb.append("\n\t <module's zip>\t path to the modules's zip file");
		sb.append("\n\t update\t performs an update for whole system");	
		sb.append("\n\t killhash <id>\t drops hashes of queries for module or plugin with id = <id>. <id> should start with 'm' for module.");
		sb.append("\n\nExamples: ");
		sb.append("\n\t bg_installer.sh /tmp/dialup_1.2.zip");
		sb.append("\n\t bg_installer.sh update");
		sb.append("\n\t bg_installer.sh killhash m1\t- drops hashes of queries for module with id=1");
		sb.append("\n\t bg_installer.sh killhash 1\t- drops hashes of queries for plugin with id=1");
		return sb.toString();
	}
}
