/*
 * Installs a module package from a zip: the constructor reads module.properties and, when the
 * module has no errors and is mandatory or reports that it needs installing, runs extraction,
 * database registration, instance init, listed installation calls and file copying in that order,
 * each step only after the previous ones succeeded. The byte fields carry the extracted
 * client.zip, init and uninstall entries from extraction into the database step. updateBase stores
 * the record id in ModuleInf for the later init and call steps. The static helpers implement
 * hash-tracked SQL execution shared with ExecuteSQL, keeping digests of executed statements per
 * key in sql_patches_history.
 */
package seltevo.billing.server.installer;

import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class InstallerModule extends InstallerBase {

	/**
	 * Raw module.properties bytes, filled by getModuleInf.
	 */
	private byte[] infFile;
	/**
	 * Each of these stays null when the zip lacks the matching entry, and is passed as it is to
	 * updateBase.
	 */
	private byte[] clientZip;
	private byte[] init;
	private byte[] uninstall;

	/**
	 * @param mandatory если true, установка производится независимо от версии
	 * @param replacedFiles список замененных файлов
	 */
	public InstallerModule(File zip, boolean mandatory, List<String> replacedFiles) {
		ModuleInf mi = getModuleInf(zip);
		if (mi != null && !mi.hasErrors() && (mandatory || mi.needInstall()) ) {
			boolean result = true;
			if (result) {
				result = takeClientZipAndInit(zip);
				System.out.println("Extract data => " + (result ? "OK" : "ERROR"));
			}
			if (result) {
				result = updateBase(mi);
				System.out.println("Base update => " + (result ? "OK" : "ERROR"));
			}
			if (result) {
				result = initModules(mi);
				System.out.println("Module Instance init => " + (result ? "OK" : "ERROR"));
			}
			if (result) {
				// executeCalls reports its outcome only by printing, so result is unchanged here
				// and file copying follows even when a call fails.
				executeCalls(mi, Setup.getSetup(), zip, replacedFiles);
				System.out.println("Execute calls => " + (result ? "OK" : "ERROR"));
			}
			if (result) {
				result = copyFiles(zip, replacedFiles);
				System.out.println("File copy => " + (result ? "OK" : "ERROR"));
			}
			if (!result) {
				System.out.println("Module was not installed.");
			} else {
				System.out.println("Module " + mi.getName() + " was successfull installed!");
				System.out.println("Please, restart BGBilling server.");
			}
		}
	}


	/**
	 * Читает из zip и распаковывает module.properties
	 */
	private ModuleInf getModuleInf(File zip) {
		ModuleInf mi = null;
		// The scan stops at module.properties so the stream is left positioned on that entry for
		// readByBlock; null is returned when the entry is missing or reading fails, and the
		// constructor then does nothing.
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream( zip ))) {
			ZipEntry ze = null;
			boolean infFound = false;
			while ( (ze = zis.getNextEntry()) != null ) {
				if ( ze.getName().equals("module.properties") ) {
					infFound = true;
					break;
				}
			}
			if (infFound) {
				infFile = Utils.readByBlock( zis );
				mi = new ModuleInf(new String( infFile, "Cp1251"));
			} else {
				System.out.println("Error: module.properties not found in zip");
			}
		} catch (Exception ex) {
			System.out.println(ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return mi;
	}


	/**
	 * Читает из zip и распаковывает client.zip, init и uninstall.
	 */
	private boolean takeClientZipAndInit(File zip) {
		boolean result = false;
		String clientZip = "client.zip";
		String init = "init";
		String uninstall = "uninstall";
		try (ZipInputStream zis = new ZipInputStream( new FileInputStream( zip ))) {
			ZipEntry ze = null;
			// One pass collects all three entries; a later entry with the same name overwrites an
			// earlier one, and success is reported even if none is found.
			while ( (ze = zis.getNextEntry()) != null ) {
				if ( ze.getName().equals( clientZip )) {
					this.clientZip = Utils.readByBlock( zis );
				} else if ( ze.getName().equals( init )) {
					this.init = Utils.readByBlock( zis );
				} else if ( ze.getName().equals( uninstall )) {
					this.uninstall = Utils.readByBlock( zis );
				}
			}
			System.out.println("Data extract finished...");
			result = true;
		} catch (Exception ex) {
			System.out.println("Data extract error.. ");
			ex.printStackTrace();
		}
		return result;

	}

	private boolean copyFiles(File zip, List<String> replacedFiles) {
		boolean result = false;
		String serverZip = "server.zip";
		File libDir = new File("lib");
		File xslDir = new File("webroot/xsl");
		// Both directories are resolved against the working directory; if either is missing
		// nothing is copied and false is returned.
		if (libDir.exists() && libDir.isDirectory() && xslDir.exists() && xslDir.isDirectory()) {
			try {
				String libPath = libDir.getAbsolutePath();
				// The trailing separator stops a sibling directory whose name merely starts with
				// lib from passing the prefix check below.
				String libCanonicalPath = libDir.getCanonicalPath() + File.separator;
				ZipInputStream zis = new ZipInputStream( new FileInputStream( zip ));
				ZipEntry ze = null;
				while ( (ze = zis.getNextEntry()) != null ) {
					if ( ze.getName().equals( serverZip )) {
						byte[] servZip = Utils.readByBlock( zis );
						// server.zip is a nested archive read fully into memory; each of its
						// entries is written under lib using its path inside that archive.
						ZipInputStream jarsZip = new ZipInputStream( new ByteArrayInputStream( servZip ));
						ZipEntry jarE = null;
						while ( (jarE = jarsZip.getNextEntry()) != null ) {
							File target = new File( libPath + "/" + jarE.getName() );
							// An entry name such as ../x.jar resolves outside lib and is skipped.
							if ( !target.getCanonicalPath().startsWith( libCanonicalPath ) ) {
								System.out.println( "Skip entry outside lib path: " + jarE.getName() );
								continue;
							}
							try (FileOutputStream fos = new FileOutputStream( target )) {
								byte[] jarFile = Utils.readByBlock( jarsZip );
								fos.write( jarFile );
							}
						}
						jarsZip.close();
					} else if ( ze.getName().endsWith( ".xsl" ) && !ze.getName().contains("/")) {
						PutFile putFile = new PutFile();
						putFile.setReplacedList(replacedFiles);
						putFile.call(zip, ze.getName() + ":webroot/xsl");
					}
				}
				zis.close();
				System.out.println("File's copy finished...");
				result = true;
			} catch (Exception ex) {
				System.out.println("File's copy error.. ");
				ex.printStackTrace();
			}
		} else {
			System.out.println("Can't find xsl and lib path!");
		}
		return result;
	}


	private boolean initModules(ModuleInf mi) {
		boolean result = false;

		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try {
			// For a module, every existing instance with this name is re-initialised with its own
			// id; a plugin is initialised once with the record id from updateBase; any other type
			// does nothing and still succeeds.
			if( mi.getType().equals("module") ) {
				System.out.println( "Reinit module instanses" );
				for( BGModule module : (ArrayList<BGModule>) (ArrayList<?>) new ModuleAndServiceManager( con ).getModules(mi.getName()) ){
					System.out.println( "REINIT module => " + module.getId() );
					InstallerModule.initModule(con, mi.getName(), module.getId());
				}
			} else if( mi.getType().equals("plugin") ) {
				System.out.println( "Reinit plugin id=" + mi.getPluginId() );
				InstallerModule.initModule( con, mi.getName(), mi.getPluginId() );
			}
			result = true;
		} catch (Exception e) {
			System.err.println("Error of module reinit...");
			e.printStackTrace();
			return result;
		}
		finally {
			ServerUtils.closeConnection( con );
		}
		return result;
	}



	private boolean updateBase(ModuleInf mi) {
		boolean result = false;
		Connection con = null;
		try {
			con = Setup.getSetup().getDBConnection();
			String query = null;
			PreparedStatement ps = null;
			// Проверка на предыдущую установку
			int recordId = 0;
			query = "SELECT id FROM installed_modules WHERE name=?";
			ps = con.prepareStatement(query);
			ps.setString(1, mi.getName());
			ResultSet rs = ps.executeQuery();
			// recordId stays 0 when no row matches, which selects the insert branch below.
			if (rs.next()) {
				recordId = rs.getInt(1);
			}
			ps.close();
			// если больше 0то уже надо обновлять
			if (recordId > 0) {
				query = "UPDATE installed_modules SET version=?, " +
						"title=?, client_zip=?, init=?, uninstall=?, pack_server=?, pack_client=? WHERE name=?";
				ps = con.prepareStatement(query);
				ps.setString(1, "");
				ps.setString(2, mi.getTitle());
				ps.setBytes ( 3, clientZip );
				ps.setBytes(4, init);
				ps.setBytes(5, uninstall);
				ps.setString(6, mi.getPackageServer());
				ps.setString(7, mi.getPackageClient());
				ps.setString(8, mi.getName());
				ps.executeUpdate();
				ps.close();
			} else {
				query = "INSERT INTO installed_modules(name, title, version, " +
						"pack_server, pack_client, type, client_zip, init, uninstall ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// Generated keys are requested so the new row id can serve as the plugin id.
				ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
				ps.setString(1, mi.getName() );
				ps.setString(2, mi.getTitle() );
				ps.setString(3, "" );
				ps.setString(4, mi.getPackageServer() );
				ps.setString(5, mi.getPackageClient() );
				ps.setString(6, mi.getType() );
				ps.setBytes ( 7, clientZip );
				ps.setBytes ( 8, init );
				ps.setBytes ( 9, uninstall );
				ps.executeUpdate();
				recordId = ServerUtils.lastInsertId(ps);
				ps.close();
			}
			// Later steps depend on this value: initModules uses it for plugins, and executeCalls
			// passes it to ExecuteSQL.
			mi.setPluginId(recordId);

			System.out.println("Database updated...");

			// The setup value with id 20 is removed before being inserted again with value 1.
			ServerUtils.removeSetupValue(con, "20");
			query = "INSERT INTO setup ( id, value ) VALUES ( 20, 1 )";
			con.prepareStatement(query).executeUpdate();
			System.out.println("Install ticket inserted..");
			result = true;
		} catch (Exception ex) {
			System.out.println("Error of updating database.");
			ex.printStackTrace();
		} finally {
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	private void executeCalls(ModuleInf mi, Setup setup, File zip, List<String> replacedFiles) {
		List<String[]> calls = mi.getCalls();
		// Each entry holds a simple class name and its parameter; a call named ExecuteSQL is
		// loaded as seltevo.billing.server.installer.ExecuteSQL.
		for (String[] classParam: calls) {
			String callClass = classParam[0];
			String param = classParam[1];
			System.out.println("Executing call " + callClass + "; param: " + param);
			boolean result = false;
			try {
				StringBuffer fullClassName = new StringBuffer("seltevo.billing.server.installer.");
				fullClassName.append(callClass);
				// The class must live in this package, implement InstallationCall and have a
				// public no-argument constructor, otherwise the exception is printed and this call
				// reports false.
				InstallationCall call = (InstallationCall) Class.forName(fullClassName.toString()).newInstance();
				if(call instanceof PutFile) {
					((PutFile)call).setReplacedList(replacedFiles);
				} else if( call instanceof ExecuteSQL) {
					int id = 0;
					// Types other than plugin and module give ExecuteSQL the key "0".
					if("plugin".equals(mi.getType()) || "module".equals(mi.getType())) {
						id = mi.getPluginId();
					}
					((ExecuteSQL)call).setID(String.valueOf(id));
				}
				// The boolean returned by the call is ignored; Result prints true whenever no
				// exception escaped.
				call.call(zip, param);
				result = true;
			} catch (Exception ex) {
				System.out.println( ex.getMessage() );
			}
			System.out.println("Result => " + result);
		}
	}


	public static void uninstallModuleInstance( Connection con, String name, int mid ) {
		try {
			String query = "SELECT uninstall FROM installed_modules WHERE name=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			String uninstall = null;
			// Nothing runs when there is no row or the uninstall column is null.
			if( rs.next() && (uninstall = rs.getString(1)) != null ) {
				// The pattern matches every semicolon together with any following carriage returns
				// and newlines, so "DELETE FROM t_$mid;\r\nDROP ..." splits into two statements,
				// and with mid 5 the first becomes "DELETE FROM t_5".
				String[] queries = uninstall.split(";\r*\n*");
				int size = queries.length;
				Statement st = con.createStatement();
				for( int i=0;i<size;i++ ) {
					queries[i] = queries[i].trim();
					if( queries[i].length() > 0 ) {
						query = queries[i].replaceAll( "\\$mid", String.valueOf(mid) );
						try {
							// A failing statement is printed and the remaining ones still run.
							st.executeUpdate( query );
						} catch( Exception ex ) {
							System.out.println( ex.getMessage() );
						}
					}
				}
				st.close();
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void initModule ( Connection con, String name, int mid ) {
		try {
			String query = "SELECT init, type FROM installed_modules WHERE name=? ";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// If there is no row or init is null, nothing is executed.
			if ( rs.next() && rs.getString(1) != null ) {
				// Module instances keep their history under "m" plus the id and other types under
				// the bare id: a module with mid 3 uses "m3", a plugin with id 7 uses "7".
				boolean isModule = "module".equals(rs.getString(2));
				String[] lines = rs.getString(1).split(";\r*\n*");
				int size = lines.length;
				String line = null;
				Statement st = con.createStatement();
				List<String> hashes = getQueryHashes(con, (isModule ? "m":"") + mid);
				List<String> blockQueries = new ArrayList<String>();
				boolean blockStarted = false;
				boolean noHash = false;

				for ( int i = 0; i < size; i++ ) {
					lines[i] = lines[i].trim();
					if ( lines[i].length() > 0 ) {
						// $mid is replaced before hashing, so digests are computed on the text
						// actually executed for this instance.
						line= lines[i].replaceAll( "\\$mid", String.valueOf(mid) );

						// The statement carrying a marker is then processed under the mode that
						// marker switches to, the same way as in ExecuteSQL.call.
						if (line.indexOf("#BLOCK#") >= 0) {
							blockStarted = true;
						} else if (line.indexOf("#ENDB#") >= 0) {
							blockStarted = false;
							tryExecuteBlock(con, blockQueries, hashes, st);
							blockQueries.clear();
						} else if (line.indexOf("#NOHASH#") >= 0) {
							noHash = true;
						} else if (line.indexOf("#ENDNO#") >= 0) {
							noHash = false;
						}

						if (blockStarted)
							blockQueries.add(line);
						else if (noHash)
							try {
								st.executeUpdate( line );
							} catch( Exception ex ) {
								System.out.println( ex.getMessage() );
							}
						else {
							String hash = getHash(line);
							if(hashes.indexOf(hash) < 0) {
								try {
									st.executeUpdate( line );
								} catch( Exception ex ) {
									System.out.println( ex.getMessage() );
								} finally {
									// даже в случаи ошибки запоминаем выполненую строчку, что бы она больше не пытался выполнятся
									hashes.add(hash);
								}
							}
						}
					}
				}
				// Saved after all statements, under the same key used for the lookup above.
				updateHashes(con, Utils.listToString(hashes), (isModule ? "m":"") + mid);
				st.close();
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void tryExecuteBlock(Connection con, List<String> linesBlock, List<String> hashes, Statement st) {
        // The block is identified by the digest of all its statements joined together, so changing
        // any one of them makes the whole block run again.
        String hash = getHash(Utils.listToString(linesBlock));
        if(hashes.indexOf(hash) >= 0) {
            return;
        }

        //т.к. была продпытка выполнения - записываем это событие
        for (String line : linesBlock) {
			// A failing statement is printed and the later ones in the block still run; the block
			// digest is recorded either way.
			try {
				st.executeUpdate( line );
			} catch( Exception ex ) {
				System.out.println( ex.getMessage() );
			}
		}
        hashes.add(hash);
    }

	public static String getHash(String value) {
		return Utils.getDigest(value);
	}


	/**
	 * Returns a mutable list that callers extend and later save with updateHashes; it is empty
	 * when the table had to be created or no row exists for the key.
	 */
	public static List<String> getQueryHashes(Connection con, String mid) throws SQLException {
		List<String> result = new ArrayList<String>();
		if (!ServerUtils.tableExists(con, "sql_patches_history")) {
		    //на случай, если таблица отсутствует
		    createSQLPatchesHistoryTable(con);
		    return result;
		}
		String query = "SELECT versions FROM sql_patches_history WHERE mid=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setString(1, mid);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			result = Utils.stringToList(rs.getString(1));
		}
		ps.close();
		rs.close();
		return result;

	}

	private static void createSQLPatchesHistoryTable(Connection con) throws SQLException {
	    // Backtick quoting is MySQL syntax; mid holds the history key and versions the serialized
	    // digest list.
	    String sql = "CREATE TABLE  `sql_patches_history` ("+
              		  "  `mid` varchar(10) NOT NULL,"+
              		  "  `versions` text,"+
            		  "  PRIMARY KEY  (`mid`)"+
            		" )";
	    PreparedStatement ps = con.prepareStatement(sql);
	    ps.executeUpdate();
    }

	public static void updateHashes(Connection con, String versions, String mid) throws SQLException {
		String query = "UPDATE sql_patches_history SET versions=? WHERE mid=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setString(1, versions);
		ps.setString(2, mid);
		// An update touching no row means the key has no history yet, so a row is inserted
		// instead.
		if (ps.executeUpdate() == 0) {
			ps.close();
			query = "INSERT INTO sql_patches_history(versions, mid) VALUES (?,?)";
			ps = con.prepareStatement(query);
			ps.setString(1, versions);
			ps.setString(2, mid);
			ps.executeUpdate();
			ps.close();
		}
	}

	/**
	 * Prints the header and the paths only when at least one file was replaced.
	 */
	public static void replacedReport(List<String> replacedFiles) {
		if(replacedFiles.size() > 0) {
			System.out.println("REPLACED FILES:");
			for(String file : replacedFiles) {
				System.out.println(file);
			}
		}
	}

	/**
	 * Deleting a key's row empties its history, so on the next run every hashed statement and
	 * block for that key executes again.
	 */
	public static void clearHashByID(String hashid) {
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try {
			// A missing table is created and the method returns, since there is no history to
			// clear.
			if (!ServerUtils.tableExists(con, "sql_patches_history")) {
			    //на случай, если таблица отсутствует
			    createSQLPatchesHistoryTable(con);
			    return;
			}
			String sql = "DELETE FROM sql_patches_history WHERE mid=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, hashid);
			ps.executeUpdate();
		} catch(SQLException ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeConnection( con );
		}
	}
}
