/*
 * Lists the module versions bundled in the client zips stored in the installed_modules table.
 * getModulesInfo reads each stored zip, optionally for one module name only. scanStream walks the
 * entries of each zip, descending into nested jars, and turns each properties file under
 * seltevo/billing/properties/ into a ModuleInfo tagged with the row's name. The connection is
 * supplied by the caller and never closed here.
 */
package seltevo.billing.server.installer;

import seltevo.billing.common.VersionInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ScanUtils
{
	private Connection con;

	public ScanUtils(Connection con)
	{
		this.con = con;
	}
	
	public List<ModuleInfo> getModulesInfo(String packetName)
	{
		List<ModuleInfo> result = new ArrayList<ModuleInfo>();
		
		try
		{
			String query = "SELECT name, client_zip FROM installed_modules";
			if(packetName != null)
			{
				query += " WHERE name=?";
			}
			
			PreparedStatement ps = con.prepareStatement(query);
			if(packetName != null)
			{
				ps.setString(1, packetName);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				// A broken zip in one row is printed and skipped, so the other rows are still
				// scanned. A failure of the query itself is rethrown unchecked.
				try
				{
					ZipInputStream zis = new ZipInputStream(rs.getBinaryStream(2));
					scanStream(rs.getString(1), result, zis);
					zis.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			ps.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return result;
	}
	
	private void scanStream(String packetName, List<ModuleInfo> result, ZipInputStream zis) throws IOException
	{
		ZipEntry entry = null;
		while ((entry = zis.getNextEntry()) != null)				
		{
			String entryName = entry.getName();
			
			if (entryName.endsWith(".jar"))
			{
				// если встретили jar файл, то вызываем рекурсию
				ZipInputStream subStream = new ZipInputStream(zis);
				scanStream(packetName, result, subStream);
				continue;
			}

			if (entryName.startsWith("seltevo/billing/properties/")
					&& entryName.endsWith(".properties"))
			{
				Properties props = new Properties();
				props.load(zis);
				// VersionInfo supplies the module name, version and build number from the loaded
				// properties.
				VersionInfo vi = new VersionInfo();
				vi.setProperties(props);
				
				ModuleInfo inf = new ModuleInfo();
				inf.name = vi.getModuleName();
				inf.version = vi.getVersion();
				inf.build = vi.getBuildNumber();
				inf.packetName = packetName;
				
				result.add(inf);
			}
		}		
	}
	
	public static class ModuleInfo
	{
		public String name;
		public String version;
		public String build;
		public String packetName;
		
	}
	
}
