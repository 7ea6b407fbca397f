package seltevo.billing.server.contract;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Deletes contracts with everything the kernel keeps for them, and keeps the archive of deleted
 * contracts: text files in a folder under the archive root (setting contract.archive.dir,
 * "archive" by default). An archive holds one line per deleted row,
 * "table&lt;TAB&gt;column=value&lt;TAB&gt;..." (tab, line feed, carriage return and backslash
 * escaped as \t, \n, \r, \\; NULL written as \N), lines starting with '#' are comments. From it
 * the contract can be restored as it was, or as a clone with new ids.
 */
public class ContractRemover
{
	private static final Logger log = Logger.getLogger( ContractRemover.class );

	private static final String ARCHIVE_EXTENSION = ".arc";

	/** tables with the rows of a contract (column cid), in the order they are archived */
	private static final String[] CONTRACT_TABLES = { "contract_module", "contract_service", "contract_tariff",
		"contract_tariff_group", "contract_status", "contract_status_log", "contract_status_balance_dump", "contract_script",
		"contract_comment", "contract_balance", "contract_account", "contract_payment", "contract_charge",
		"contract_limit_period", "contract_limit_manage_mode", "contract_logon_last", "contract_logon_ok",
		"contract_logon_error", "web_request_limit", "web_request_count", "user_dispatch", "log_contract_mode",
		"log_contract_face", "log_contract_pswd", "log_contract_limit", "log_contract_limit_manage_mode",
		"contract_parameter_type_1", "contract_parameter_type_2", "contract_parameter_type_3", "contract_parameter_type_4",
		"contract_parameter_type_5", "contract_parameter_type_6", "contract_parameter_type_7", "contract_parameter_type_8",
		"contract_parameter_type_phone", "contract_parameter_type_phone_item", "contract_parameter_log", "object",
		"contract_tree_link" };

	/** rows that belong to the contract through another row: {table, column, table of the referenced id} */
	private static final String[][] DEPENDENT_TABLES = { { "contract_parameter_type_3_mail", "eid", "contract_parameter_type_3" },
		{ "object_param_value_text", "object_id", "object" }, { "object_param_value_list", "object_id", "object" },
		{ "object_param_value_date", "object_id", "object" }, { "object_param_value_address", "object_id", "object" },
		{ "tariff_tree", "id", "contract_tree_link.tree_id" }, { "module_tariff_tree", "tree_id", "tariff_tree" },
		{ "mtree_node", "mtree_id", "module_tariff_tree" } };

	/** references remapped when a clone is restored: {table, column, referenced table} */
	private static final String[][] REFERENCES = { { "contract_parameter_type_3_mail", "eid", "contract_parameter_type_3" },
		{ "object_param_value_text", "object_id", "object" }, { "object_param_value_list", "object_id", "object" },
		{ "object_param_value_date", "object_id", "object" }, { "object_param_value_address", "object_id", "object" },
		{ "contract_tree_link", "tree_id", "tariff_tree" }, { "module_tariff_tree", "tree_id", "tariff_tree" },
		{ "mtree_node", "mtree_id", "module_tariff_tree" }, { "mtree_node", "parent_node", "mtree_node" } };

	private static class Row
	{
		String table;
		Map<String, String> values = new LinkedHashMap<String, String>();
	}

	private Connection con;
	private File root;
	private File folder;

	/**
	 * folder: the archive folder, relative to the archive root ("/" - the root itself).
	 */
	public ContractRemover( Setup setup, Connection con, String folder )
	{
		this.con = con;
		this.root = new File( setup.get( "contract.archive.dir", "archive" ) ).getAbsoluteFile();
		this.folder = new File( root, folder != null ? folder : "/" ).toPath().normalize().toFile();
		if( !inside( this.folder, root ) )
		{
			throw new IllegalArgumentException( "Папка вне архива: " + folder );
		}
	}

	// ---------------------------------------------------------------- archive

	/**
	 * The archive folders: "/" and every folder below the root as "/a", "/a/b".
	 */
	public List<String> getFolders()
	{
		List<String> result = new ArrayList<String>();
		result.add( "/" );
		root.mkdirs();
		addFolders( root, "", result );
		Collections.sort( result );
		return result;
	}

	/**
	 * The archive files of the folder, newest first; mask (null - all) is a file name pattern
	 * with * and ?, or a part of the name when it has neither.
	 */
	public List<File> getContractsFromArchive( String mask )
	{
		Pattern pattern = null;
		if( mask != null )
		{
			String regexp = mask.indexOf( '*' ) < 0 && mask.indexOf( '?' ) < 0 ? "*" + mask + "*" : mask;
			StringBuilder sb = new StringBuilder();
			for( char c : regexp.toCharArray() )
			{
				sb.append( c == '*' ? ".*" : c == '?' ? "." : Pattern.quote( String.valueOf( c ) ) );
			}
			pattern = Pattern.compile( sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
		}

		List<File> result = new ArrayList<File>();
		File[] files = folder.listFiles();
		if( files != null )
		{
			for( File file : files )
			{
				if( file.isFile() && (pattern == null || pattern.matcher( file.getName() ).matches()) )
				{
					result.add( file );
				}
			}
		}
		Collections.sort( result, ( a, b ) -> Long.compare( b.lastModified(), a.lastModified() ) );
		return result;
	}

	/**
	 * The text of the archive file of the folder.
	 */
	public String getArchiveContent( String file )
		throws BGException
	{
		StringBuilder result = new StringBuilder();
		for( String line : readArchive( file ) )
		{
			result.append( line ).append( '\n' );
		}
		return result.toString();
	}

	// ---------------------------------------------------------------- removal

	/**
	 * Deletes the contracts, with save first writing each to an archive file of the folder; a
	 * contract whose archive can't be written is not deleted. Returns the errors, one a line
	 * ("" when every contract was deleted).
	 */
	public String removeContracts( Vector<Integer> cids, boolean save )
	{
		StringBuilder errors = new StringBuilder();
		for( Integer cid : cids )
		{
			try
			{
				removeContract( cid, save );
			}
			catch( Exception e )
			{
				log.error( "Contract cid=" + cid + " not removed: " + e.getMessage(), e );
				errors.append( "Договор " ).append( cid ).append( " не удален: " ).append( e.getMessage() ).append( '\n' );
			}
		}
		return errors.toString();
	}

	private void removeContract( int cid, boolean save )
		throws SQLException, IOException, BGException
	{
		Map<String, List<String>> ids = new HashMap<String, List<String>>();
		List<Row> rows = new ArrayList<Row>();

		readRows( "contract", "id", Collections.singletonList( String.valueOf( cid ) ), rows, ids );
		if( rows.isEmpty() )
		{
			throw new BGException( "договор не найден" );
		}
		String title = rows.get( 0 ).values.get( "title" );

		List<String> cidList = Collections.singletonList( String.valueOf( cid ) );
		for( String table : CONTRACT_TABLES )
		{
			readRows( table, "cid", cidList, rows, ids );
		}
		for( String[] dependent : DEPENDENT_TABLES )
		{
			List<String> parentIds = ids.get( dependent[2] );
			if( parentIds != null && !parentIds.isEmpty() )
			{
				readRows( dependent[0], dependent[1], parentIds, rows, ids );
			}
		}

		if( save )
		{
			writeArchive( cid, title, rows );
		}

		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit( false );
		try
		{
			for( int i = DEPENDENT_TABLES.length - 1; i >= 0; i-- )
			{
				List<String> parentIds = ids.get( DEPENDENT_TABLES[i][2] );
				if( parentIds != null && !parentIds.isEmpty() )
				{
					deleteRows( DEPENDENT_TABLES[i][0], DEPENDENT_TABLES[i][1], parentIds );
				}
			}
			for( String table : CONTRACT_TABLES )
			{
				if( ids.containsKey( table + ".cid" ) )
				{
					deleteRows( table, "cid", cidList );
				}
			}
			deleteRows( "contract", "id", cidList );
			con.commit();
		}
		catch( SQLException e )
		{
			con.rollback();
			throw e;
		}
		finally
		{
			con.setAutoCommit( autoCommit );
		}
		log.info( "Contract cid=" + cid + " (" + title + ") removed" + (save ? " to the archive " + folder : "") );
	}

	/**
	 * Adds the rows of table whose column is one of values; ids gets the table's ids (under the
	 * table name), the values of its tree_id (under "table.tree_id") and marks that the table was
	 * read (under "table.column"). A missing table is skipped.
	 */
	private void readRows( String table, String column, List<String> values, List<Row> rows, Map<String, List<String>> ids )
		throws SQLException
	{
		if( !ServerUtils.tableExists( con, table ) || !ServerUtils.columnExist( con, table, column ) )
		{
			return;
		}
		ids.put( table + "." + column, new ArrayList<String>() );

		String query = "SELECT * FROM " + table + " WHERE `" + column + "` IN (" + marks( values.size() ) + ")";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < values.size(); i++ )
			{
				ps.setString( i + 1, values.get( i ) );
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while( rs.next() )
			{
				Row row = new Row();
				row.table = table;
				for( int i = 1; i <= md.getColumnCount(); i++ )
				{
					row.values.put( md.getColumnName( i ), toText( rs.getObject( i ) ) );
				}
				rows.add( row );
				collect( ids, table, row.values.get( "id" ) );
				collect( ids, table + ".tree_id", row.values.get( "tree_id" ) );
			}
		}
	}

	private void deleteRows( String table, String column, List<String> values )
		throws SQLException
	{
		if( !ServerUtils.tableExists( con, table ) )
		{
			return;
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE `" + column + "` IN (" + marks( values.size() ) + ")" ) )
		{
			for( int i = 0; i < values.size(); i++ )
			{
				ps.setString( i + 1, values.get( i ) );
			}
			ps.executeUpdate();
		}
	}

	private void writeArchive( int cid, String title, List<Row> rows )
		throws IOException
	{
		if( !folder.isDirectory() && !folder.mkdirs() )
		{
			throw new IOException( "не удалось создать папку архива " + folder );
		}
		String name = Utils.maskNull( title ).replaceAll( "[^\\p{L}\\p{N}._-]+", "_" ) + "_" + cid + "_" +
			TimeUtils.format( new Date(), "yyyyMMdd_HHmmss" ) + ARCHIVE_EXTENSION;
		File file = new File( folder, name );

		try( Writer writer = new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 ) )
		{
			writer.write( "# Договор " + cid + " \"" + Utils.maskNull( title ).replaceAll( "[\r\n]", " " ) + "\", удален " +
				TimeUtils.format( new Date(), "dd.MM.yyyy HH:mm:ss" ) + "\n" );
			for( Row row : rows )
			{
				StringBuilder line = new StringBuilder( row.table );
				for( Map.Entry<String, String> value : row.values.entrySet() )
				{
					line.append( '\t' ).append( value.getKey() ).append( '=' ).append( escape( value.getValue() ) );
				}
				writer.write( line.append( '\n' ).toString() );
			}
		}
	}

	// ---------------------------------------------------------------- restore

	/**
	 * Restores the contract of the archive file with its old ids. Returns the error, or null.
	 */
	public String restoreContract( String file )
	{
		return restore( file, false );
	}

	/**
	 * Restores the contract of the archive file as a new contract: every row gets a new id and
	 * the references between the rows follow. Returns the error, or null.
	 */
	public String restoreContractClone( String file )
	{
		return restore( file, true );
	}

	private String restore( String file, boolean clone )
	{
		List<Row> rows = new ArrayList<Row>();
		try
		{
			for( String line : readArchive( file ) )
			{
				if( line.length() > 0 && !line.startsWith( "#" ) )
				{
					rows.add( parseLine( line ) );
				}
			}
			if( rows.isEmpty() || !"contract".equals( rows.get( 0 ).table ) )
			{
				return "Файл " + file + " не является архивом договора";
			}

			String cid = rows.get( 0 ).values.get( "id" );
			if( !clone )
			{
				try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM contract WHERE id=?" ) )
				{
					ps.setString( 1, cid );
					ResultSet rs = ps.executeQuery();
					if( rs.next() && rs.getInt( 1 ) > 0 )
					{
						return "Договор с кодом " + cid + " уже существует";
					}
				}
			}

			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit( false );
			try
			{
				if( clone )
				{
					insertClone( rows );
				}
				else
				{
					for( Row row : rows )
					{
						insertRow( row.table, row.values );
					}
				}
				con.commit();
			}
			catch( SQLException e )
			{
				con.rollback();
				throw e;
			}
			finally
			{
				con.setAutoCommit( autoCommit );
			}
			log.info( "Contract restored" + (clone ? " as a clone" : "") + " from " + new File( folder, file ) );
			return null;
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			return "Ошибка восстановления договора из " + file + ": " + e.getMessage();
		}
	}

	/**
	 * Inserts the rows with new auto-increment ids, changing the cid of the rows and the
	 * references of REFERENCES to the new ids.
	 */
	private void insertClone( List<Row> rows )
		throws SQLException
	{
		Map<String, Map<String, String>> newIds = new HashMap<String, Map<String, String>>();
		Map<String, String> autoColumns = new HashMap<String, String>();
		// references to rows not inserted yet: {table, column, new row id, old referenced id, referenced table}
		List<String[]> pending = new ArrayList<String[]>();

		for( Row row : rows )
		{
			if( !autoColumns.containsKey( row.table ) )
			{
				autoColumns.put( row.table, getAutoIncrementColumn( row.table ) );
			}
			String autoColumn = autoColumns.get( row.table );

			Map<String, String> values = new LinkedHashMap<String, String>( row.values );
			String oldId = autoColumn != null ? values.remove( autoColumn ) : null;

			if( !"contract".equals( row.table ) && values.containsKey( "cid" ) )
			{
				values.put( "cid", newIds.get( "contract" ).values().iterator().next() );
			}
			List<String[]> laterRefs = new ArrayList<String[]>();
			for( String[] ref : REFERENCES )
			{
				if( ref[0].equals( row.table ) && values.get( ref[1] ) != null )
				{
					Map<String, String> map = newIds.get( ref[2] );
					String newRef = map != null ? map.get( values.get( ref[1] ) ) : null;
					if( newRef != null )
					{
						values.put( ref[1], newRef );
					}
					else
					{
						laterRefs.add( new String[] { ref[1], values.get( ref[1] ), ref[2] } );
					}
				}
			}

			String newId = insertRow( row.table, values );
			if( oldId != null && newId != null )
			{
				Map<String, String> map = newIds.get( row.table );
				if( map == null )
				{
					map = new HashMap<String, String>();
					newIds.put( row.table, map );
				}
				map.put( oldId, newId );
				for( String[] ref : laterRefs )
				{
					pending.add( new String[] { row.table, ref[0], newId, ref[1], ref[2] } );
				}
			}
		}

		for( String[] ref : pending )
		{
			Map<String, String> map = newIds.get( ref[4] );
			String newRef = map != null ? map.get( ref[3] ) : null;
			if( newRef != null )
			{
				try( PreparedStatement ps = con.prepareStatement( "UPDATE " + ref[0] + " SET `" + ref[1] + "`=? WHERE `" +
					autoColumns.get( ref[0] ) + "`=?" ) )
				{
					ps.setString( 1, newRef );
					ps.setString( 2, ref[2] );
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * Inserts a row; returns its generated id (null when none).
	 */
	private String insertRow( String table, Map<String, String> values )
		throws SQLException
	{
		if( !table.matches( "\\w+" ) )
		{
			throw new SQLException( "Неверное имя таблицы " + table );
		}
		StringBuilder names = new StringBuilder();
		for( String column : values.keySet() )
		{
			if( !column.matches( "\\w+" ) )
			{
				throw new SQLException( "Неверное имя столбца " + column );
			}
			names.append( names.length() > 0 ? ", `" : "`" ).append( column ).append( '`' );
		}
		String query = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks( values.size() ) + ")";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			int index = 1;
			for( String value : values.values() )
			{
				if( value == null )
				{
					ps.setNull( index++, Types.VARCHAR );
				}
				else
				{
					ps.setString( index++, value );
				}
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	private String getAutoIncrementColumn( String table )
		throws SQLException
	{
		try( Statement st = con.createStatement() )
		{
			ResultSetMetaData md = st.executeQuery( "SELECT * FROM " + table + " LIMIT 0" ).getMetaData();
			for( int i = 1; i <= md.getColumnCount(); i++ )
			{
				if( md.isAutoIncrement( i ) )
				{
					return md.getColumnName( i );
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- files and text

	private List<String> readArchive( String file )
		throws BGException
	{
		File archive = new File( folder, file );
		if( file.indexOf( '/' ) >= 0 || file.indexOf( '\\' ) >= 0 || !inside( archive, folder ) || !archive.isFile() )
		{
			throw new BGException( "Файл архива " + file + " не найден" );
		}
		List<String> result = new ArrayList<String>();
		try( BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( archive ), StandardCharsets.UTF_8 ) ) )
		{
			String line;
			while( (line = reader.readLine()) != null )
			{
				result.add( line );
			}
		}
		catch( IOException e )
		{
			throw new BGException( "Ошибка чтения файла архива " + file + ": " + e.getMessage(), e );
		}
		return result;
	}

	private static Row parseLine( String line )
	{
		String[] parts = line.split( "\t", -1 );
		Row row = new Row();
		row.table = parts[0];
		for( int i = 1; i < parts.length; i++ )
		{
			int p = parts[i].indexOf( '=' );
			if( p > 0 )
			{
				row.values.put( parts[i].substring( 0, p ), unescape( parts[i].substring( p + 1 ) ) );
			}
		}
		return row;
	}

	private static String toText( Object value )
	{
		if( value == null )
		{
			return null;
		}
		if( value instanceof Timestamp )
		{
			return TimeUtils.format( (Timestamp)value, "yyyy-MM-dd HH:mm:ss" );
		}
		if( value instanceof java.math.BigDecimal )
		{
			return ((java.math.BigDecimal)value).toPlainString();
		}
		if( value instanceof Boolean )
		{
			return ((Boolean)value) ? "1" : "0";
		}
		if( value instanceof byte[] )
		{
			return new String( (byte[])value, StandardCharsets.UTF_8 );
		}
		return value.toString();
	}

	private static String escape( String value )
	{
		if( value == null )
		{
			return "\\N";
		}
		return value.replace( "\\", "\\\\" ).replace( "\t", "\\t" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
	}

	private static String unescape( String value )
	{
		if( "\\N".equals( value ) )
		{
			return null;
		}
		StringBuilder result = new StringBuilder( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			if( c == '\\' && i + 1 < value.length() )
			{
				char next = value.charAt( ++i );
				result.append( next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next );
			}
			else
			{
				result.append( c );
			}
		}
		return result.toString();
	}

	private static void collect( Map<String, List<String>> ids, String key, String value )
	{
		if( value == null )
		{
			return;
		}
		List<String> list = ids.get( key );
		if( list == null )
		{
			list = new ArrayList<String>();
			ids.put( key, list );
		}
		if( !list.contains( value ) )
		{
			list.add( value );
		}
	}

	private static String marks( int count )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			result.append( i > 0 ? ", ?" : "?" );
		}
		return result.toString();
	}

	private void addFolders( File dir, String path, List<String> result )
	{
		File[] files = dir.listFiles();
		if( files == null )
		{
			return;
		}
		for( File file : files )
		{
			if( file.isDirectory() )
			{
				String name = path + "/" + file.getName();
				result.add( name );
				addFolders( file, name, result );
			}
		}
	}

	private static boolean inside( File file, File dir )
	{
		try
		{
			String path = file.getCanonicalPath();
			String dirPath = dir.getCanonicalPath();
			return path.equals( dirPath ) || path.startsWith( dirPath + File.separator );
		}
		catch( IOException e )
		{
			return false;
		}
	}
}
