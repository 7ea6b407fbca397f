/*
 * Runs a SQL script taken from an installation zip, executing each statement at most once per
 * history key by remembering digests of statements already run. The script is split into
 * statements, and marker text switches between grouped blocks, unhashed statements and normal
 * hashed ones. The updated digest list is saved back through the shared helpers in
 * InstallerModule, under the key passed to setID before call.
 */
package seltevo.billing.server.installer;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ExecuteSQL implements InstallationCall {
	private String id = "";

	@Override
    @Deprecated
    public boolean call(Setup setup, File zip, String param) {
        return call(zip, param);
    }

	@Override
	public boolean call(File zip, String param) {
		boolean result = false;
		Connection con = null;
		Statement st = null;
		try {
			Map<String, byte[]> map = ServerUtils.getEntriesFromZip(new ZipInputStream(new FileInputStream(zip)), param);
			// When the zip has no entry named param, false is returned before any database
			// connection is opened.
			if (map.containsKey(param)) {
				con = Setup.getSetup().getDBConnection();
				byte[] file = map.get(param);
				String query = new String(file, "Cp1251");
				st = con.createStatement();
				// A statement ends at a semicolon followed by optional whitespace and a newline,
				// so "A;\nB;  \nC" gives A, B and C, while a semicolon in the middle of a line
				// does not split.
				String[] queries = query.split(";\\s*\n");
				int i = 0;
				String line = null;
				List<String> hashes = getQueryHashes(con);
				List<String> blockQueries = new ArrayList<String>();
				boolean blockStarted = false;
				boolean noHash = false;
				while (i < queries.length) {
					line = queries[i++].trim();
					if (line.length() > 0) {

						// A marker is found anywhere in a statement's text, and that statement is
						// then processed under the mode it switches to: queued into the block
						// after #BLOCK#, run unhashed after #NOHASH#, run through the hashed path
						// after #ENDB# or #ENDNO#.
						if (line.indexOf("#BLOCK#") >= 0) {
							blockStarted = true;
						} else if (line.indexOf("#ENDB#") >= 0) {
							blockStarted = false;
							// The whole block is hashed as one unit, so it is skipped only if
							// exactly the same block text ran before.
							tryExecuteBlock(con, blockQueries, hashes, st);
							blockQueries.clear();
						} else if (line.indexOf("#NOHASH#") >= 0) {
							noHash = true;
						} else if (line.indexOf("#ENDNO#") >= 0) {
							noHash = false;
						}

						if (blockStarted) {
							blockQueries.add(line);
						} else if (noHash) {
							try {
								st.executeUpdate(line);
							} catch (Exception ex) {
								System.out.println(ex.getMessage());
							}
						} else {
							String hash = getHash(line);
							if (hashes.indexOf(hash) < 0) {
								try {
									st.executeUpdate(line);
								} catch (Exception ex) {
									System.out.println(ex.getMessage());
								} finally {
									// даже в случаи ошибки запоминаем выполненую строчку, что бы
									// она больше не пыталась выполнятся
									hashes.add(hash);
								}
							}
						}
					}
				}
				// The digests are written back once, after the loop, so an exception thrown
				// earlier leaves the stored history unchanged.
				updateHashes(con, Utils.listToString(hashes));
				System.out.println("Executing database update...OK");
				result = true;
			} else {
				System.out.println("Can't find " + param + " in module zip!!!");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ServerUtils.closeStatement(st);
			ServerUtils.closeConnection(con);
		}
		return result;
	}

	private void tryExecuteBlock(Connection con, List<String> blockQueries, List<String> hashes, Statement st) {
        InstallerModule.tryExecuteBlock(con, blockQueries, hashes, st);
    }

	private void updateHashes(Connection con, String newUpdatedVersions) throws SQLException {
	    InstallerModule.updateHashes(con, newUpdatedVersions, id);
	}

	private List<String> getQueryHashes(Connection con) throws SQLException {
	    return InstallerModule.getQueryHashes(con, id);
	}

	private String getHash(String value) {
		return InstallerModule.getHash(value);
	}

	/**
	 * InstallerModule.executeCalls sets this to the plugin id, or to "0" for types other than
	 * plugin and module.
	 */
	public void setID(String newid) {
		id = newid;
	}
}
