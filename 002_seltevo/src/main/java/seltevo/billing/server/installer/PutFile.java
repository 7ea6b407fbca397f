/*
 * Installation step that extracts zip entries under a named top-level folder into a target
 * directory on disk. Before overwriting a file whose content differs, it keeps a timestamped .bak
 * copy and records the path in the list supplied by setReplacedList. If a .orig copy already
 * matches the new content, the local file is left alone. Entries whose resolved path would leave
 * the target directory are skipped.
 */
package seltevo.billing.server.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class PutFile
	implements InstallationCall
{
	private List<String> replacedFiles;
	
	/**
	 * Must be called before call whenever an existing file may be replaced, since replaced paths
	 * are added to this list.
	 */
	public void setReplacedList(List<String> replacedList)
	{
		replacedFiles = replacedList;
	}
	
	@Deprecated
	@Override
	public boolean call(Setup setup, File zip, String param)
	{
		return call(zip, param);
	}
	
	@Override
	public boolean call(File zip, String param)
	{
		boolean result = false;
		try
		{
			// <catalog_name>:<root_path>
			String[] prefixAndPath = param.split(":");
			// For "lib:/opt/app" the prefix is "lib" and the target is /opt/app. Any other number
			// of ':'-separated parts is rejected and returns false.
			if (prefixAndPath.length == 2)
			{
				String prefix = prefixAndPath[0];

				File dir = new File(prefixAndPath[1]);
				dir.mkdirs();
				
				if (dir.exists() && dir.isDirectory())
				{
					Map<String, byte[]> map = ServerUtils
							.getFileEntriesFromZipByPrefix(
									new ZipInputStream(new FileInputStream(zip)),
									prefix);

					for (String key : map.keySet())
					{
						byte[] value = map.get(key);

						// The top folder is the part before the first '/', so "lib/a/b.jar" gives
						// "lib". A name with no '/' or a leading '/' is compared whole.
						String fileOrTopFolder = key;
						int pos = key.indexOf('/');
						if (pos > 0)
						{
							fileOrTopFolder = key.substring(0, pos);
						}
						
						if (	prefix.equals(fileOrTopFolder)	)
						{
							// Canonical paths resolve ".." and links, so "lib/../../etc/x"
							// resolves outside /opt/app and is skipped.
							if (!isInsideDir(dir, dir.getAbsolutePath() + "/" + key))
							{
								System.out.println("Wrong entry " + key);
								continue;
							}
							
							pos = key.lastIndexOf('/');
							if (pos > 0)
							{
								String folder = key.substring(0, pos + 1);
	
								new File(dir.getAbsolutePath() + "/" + folder).mkdirs();
							}
							
							String filePath = dir.getAbsolutePath() + "/" + key;
							File existFile = new File(filePath);
							
							// Identical existing files are simply rewritten; only differing ones
							// get a backup.
							if(existFile.exists() && (!equalFiles(value, existFile)))
							{
								File origFile = new File(filePath + ".orig");
								
								//is copy of original file
								if(origFile.exists() && equalFiles(value, origFile))
								{
									System.out.println("File doesn't changed "+filePath);
									continue;
								}
								
								replacedFiles.add(filePath);
								
								byte bytes[];
								FileInputStream existFis = new FileInputStream(existFile);
								try
								{
									bytes = Utils.readByBlock(existFis);
								}
								finally
								{
									existFis.close();
								}
								// The millisecond suffix keeps earlier backups from being
								// overwritten on repeated installs.
								FileOutputStream backupFos = new FileOutputStream(filePath+".bak."+System.currentTimeMillis());
								try
								{
									backupFos.write(bytes);
								}
								finally
								{
									backupFos.close();
								}
							}
							
							FileOutputStream fos = new FileOutputStream(filePath);
							try
							{
								fos.write(value);
							}
							finally
							{
								fos.close();
							}
						}
					}
				}
				else
				{
					System.out.println("Can't find " + prefixAndPath[1] + "dir");
				}
				// Set once the parameter was well formed, even if the directory could not be
				// created.
				result = true;
			}
			else
			{
				System.out.println("Wrong param " + param);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	private boolean isInsideDir(File dir, String path)
		throws IOException
	{
		// The trailing separator keeps a sibling such as /opt/app2 from passing as inside
		// /opt/app.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	private boolean equalFiles(byte newFile[], File existFile)
	{
		// Lengths are compared first, so the file is read only when a match is possible. The loop
		// returns at the first differing byte.
		boolean result = (newFile.length == existFile.length());
		if(result)
		{
			try
			{
				FileInputStream fileInputStream = new FileInputStream(existFile);
				byte[] existFileData = Utils.readByBlock(fileInputStream);
				fileInputStream.close();

				int size = newFile.length;
				for(int i=0;i<size;i++)
				{
					result = result && (newFile[i] == existFileData[i]);
					if(!result)
					{
						return result;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
}
