/*
 * Adds scheduled task classes to the scheduled_class table from a tab-separated list stored as an
 * entry inside an installation zip. The entry named by param is decoded as Cp1251 and read line by
 * line, and each usable line gives a class name followed by a title. A class already in the table
 * is skipped instead of being inserted again.
 */
package seltevo.billing.server.installer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class AddSchedulerTasks implements InstallationCall {
	
	@Override
    @Deprecated
    public boolean call(Setup setup, File zip, String param) {
	    // The Setup argument is ignored, and this overload only forwards to the two-argument form.
	    return call(zip, param);
	}

	@Override
	public boolean call(File zip, String param) {
		boolean result = false;
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		String query = null;
		PreparedStatement psSelect = null;
		PreparedStatement psInsert = null;
		ZipInputStream zis = null;
		try {
			query = "SELECT class FROM scheduled_class WHERE class=?";
			psSelect = con.prepareStatement(query);
			query = "INSERT INTO scheduled_class( title, class ) VALUES(?, ?)";
			psInsert = con.prepareStatement(query);
			zis = new ZipInputStream(new FileInputStream( zip ));
			ZipEntry ze = null;
			while ( (ze = zis.getNextEntry()) != null ) {
				if ( ze.getName().equals( param )) {
					BufferedReader br = new BufferedReader( new InputStreamReader( zis, "Cp1251") );
					String line = null;
					while( (line = br.readLine()) != null ) {
						StringTokenizer st = new StringTokenizer( line, "\t" );
						// StringTokenizer merges consecutive tabs, so "a.B\t\tNightly" still
						// yields two tokens, class a.B and title Nightly; lines with one or three
						// tokens are ignored.
						if( st.countTokens() == 2 ) {
							String className = st.nextToken();
							String title = st.nextToken();
							psSelect.setString(1, className);
							if( psSelect.executeQuery().next() ) {
								System.out.println( "Scheduled class " + className + " already exists!");
								continue;
							}
							psInsert.setString(1, title);
							psInsert.setString(2, className);
							if( psInsert.executeUpdate() > 0) {
								System.out.println( "Scheduled class " + className + " inserted into database.");
							}
						}
					}
				}
			}
			// True is returned even when no entry matches param, since only an exception keeps
			// control from reaching this line.
			result = true;

		} catch (Exception ex) {
			System.out.println("Error in call: " + ex.getMessage());
		} finally {
			closeQuietly(zis);
			ServerUtils.closeStatement(psSelect, psInsert);
			ServerUtils.closeConnection(con);
		}
		return result;

	}

	/**
	 * Close errors are swallowed so they cannot replace the result or stop the statements and
	 * connection from being released afterwards.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

}
