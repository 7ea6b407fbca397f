package seltevo.billing.server.admin.bean;

import seltevo.billing.server.model.SearchResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Пользователи системы, таблица user.
 */
public class UserManager
{
	private static final Logger log = Logger.getLogger( UserManager.class );

	private Connection con;

	public UserManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Returns null when no user has this login.
	 */
	public User getUserByLogin( String login )
		throws SQLException
	{
		return getUser( "SELECT * FROM user WHERE login=?", login );
	}

	/**
	 * Returns null when no user has this id.
	 */
	public User getUserByID( int id )
		throws SQLException
	{
		return getUser( "SELECT * FROM user WHERE id=?", id );
	}

	/**
	 * All users sorted by name. An SQL error is logged and the users read so far are returned,
	 * as the permission loader that calls this does not handle it.
	 */
	public List<User> getUserList()
	{
		List<User> result = new ArrayList<User>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM user ORDER BY name" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( loadFromRS( rs ) );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * One page of users sorted by login; the page in searchResult gets the total count.
	 */
	public void findSearchResult( SearchResult<User> searchResult )
		throws SQLException
	{
		Page page = searchResult.getPage();
		List<User> list = searchResult.getList();

		StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS * FROM user ORDER BY login" );
		if( page.getPageSize() > 0 )
		{
			query.append( " LIMIT ?, ?" );
		}
		PreparedStatement ps = con.prepareStatement( query.toString() );
		if( page.getPageSize() > 0 )
		{
			ps.setInt( 1, page.getPageFirstRecordNumber() );
			ps.setInt( 2, page.getPageSize() );
		}
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			list.add( loadFromRS( rs ) );
		}
		ps.close();

		page.processFoundRows( con );
	}

	/**
	 * True when no user has this login yet (compared without case, as the logins of the legacy
	 * user editor).
	 */
	public boolean checkLogin( String login )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "SELECT count(*) FROM user WHERE upper(login)=?" );
		ps.setString( 1, login.toUpperCase() );
		ResultSet rs = ps.executeQuery();
		boolean result = !rs.next() || rs.getInt( 1 ) == 0;
		ps.close();
		return result;
	}

	/**
	 * Id 0 inserts a new user and writes the new id back into user; any other id updates that
	 * row. A null password is kept as it is in the table.
	 */
	public void updateUser( int id, User user )
		throws SQLException
	{
		PreparedStatement ps;
		int index = 1;
		if( id <= 0 )
		{
			ps = con.prepareStatement( "INSERT INTO user (login, name, email, descr, laf, status, cgr, cgr_mode, pids, contract_pid, contract_cid, config, pswd, dt)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())", Statement.RETURN_GENERATED_KEYS );
		}
		else
		{
			ps = con.prepareStatement( "UPDATE user SET login=?, name=?, email=?, descr=?, laf=?, status=?, cgr=?, cgr_mode=?, pids=?, contract_pid=?, contract_cid=?, config=?"
				+ ( user.getPassword() != null ? ", pswd=?" : "" ) + " WHERE id=?" );
		}
		ps.setString( index++, user.getLogin() );
		ps.setString( index++, user.getName() );
		ps.setString( index++, Utils.maskNull( user.getEmail() ) );
		ps.setString( index++, Utils.maskNull( user.getDescription() ) );
		ps.setString( index++, Utils.maskNull( user.getLaf() ) );
		ps.setInt( index++, user.getStatus() );
		ps.setLong( index++, user.getContractGroups() );
		ps.setInt( index++, user.getContractGroupsMode() );
		ps.setString( index++, Utils.listToString( user.getPermittedContractPids() ) );
		ps.setInt( index++, user.getContractPid() );
		ps.setInt( index++, user.getContractCid() );
		ps.setString( index++, Utils.maskNull( user.getConfig() ) );
		if( id <= 0 )
		{
			ps.setString( index++, Utils.maskNull( user.getPassword() ) );
			ps.executeUpdate();
			user.setID( ServerUtils.lastInsertId( ps ) );
		}
		else
		{
			if( user.getPassword() != null )
			{
				ps.setString( index++, user.getPassword() );
			}
			ps.setInt( index++, id );
			ps.executeUpdate();
			user.setID( id );
		}
		ps.close();
	}

	public void deleteUser( int id )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM user WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}

	private User getUser( String query, Object value )
		throws SQLException
	{
		User result = null;
		PreparedStatement ps = con.prepareStatement( query );
		ps.setObject( 1, value );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			result = loadFromRS( rs );
		}
		ps.close();
		return result;
	}

	private User loadFromRS( ResultSet rs )
		throws SQLException
	{
		User user = new User();
		user.setID( rs.getInt( "id" ) );
		user.setLogin( rs.getString( "login" ) );
		user.setName( rs.getString( "name" ) );
		user.setEmail( rs.getString( "email" ) );
		user.setDescription( rs.getString( "descr" ) );
		user.setPassword( rs.getString( "pswd" ) );
		user.setLaf( rs.getString( "laf" ) );
		user.setStatus( rs.getInt( "status" ) );
		user.setConfig( rs.getString( "config" ) );
		user.setContractGroups( rs.getLong( "cgr" ) );
		user.setContractGroupsMode( rs.getInt( "cgr_mode" ) );
		user.setPermittedContractPids( Utils.stringToIntegerList( rs.getString( "pids" ) ) );
		user.setContractPid( rs.getInt( "contract_pid" ) );
		user.setContractCid( rs.getInt( "contract_cid" ) );
		return user;
	}
}
