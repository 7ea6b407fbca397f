package seltevo.billing.server.service.bean;

import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Module instances (table module), the installed modules they are made of (installed_modules),
 * their services (service) and the modules of contracts (contract_module).
 * Read errors are logged and give what was read so far.
 */
public class ModuleAndServiceManager
	extends CommonManager
{
	private static final Logger log = Logger.getLogger( ModuleAndServiceManager.class );

	/**
	 * Module instances with their installed module; an instance whose installed module is gone is
	 * left out.
	 */
	private static final String MODULE_SELECT =
		"SELECT m.id, m.title, m.name, im.title, im.pack_server, im.pack_client" +
		" FROM module AS m INNER JOIN installed_modules AS im ON im.name=m.name AND im.type='module'";

	public ModuleAndServiceManager( Connection con )
	{
		super( con );
	}

	/**
	 * All module instances, by id.
	 */
	public List<BGModule> getModules()
	{
		return getModules( null );
	}

	/**
	 * Instances of the installed module with this name, or all instances for null, by id. The list
	 * is an ArrayList (InstallerModule casts it).
	 */
	public List<BGModule> getModules( String name )
	{
		ArrayList<BGModule> result = new ArrayList<BGModule>();

		String query = MODULE_SELECT + (name != null ? " WHERE m.name=?" : "") + " ORDER BY m.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( name != null )
			{
				ps.setString( 1, name );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getModule( rs ) );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * The instance with this mid, or null.
	 */
	public BGModule getModule( int id )
	{
		BGModule result = null;

		try( PreparedStatement ps = con.prepareStatement( MODULE_SELECT + " WHERE m.id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = getModule( rs );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * Instances added to the contract, by id.
	 */
	public List<BGModule> getContractModules( int cid )
	{
		List<BGModule> result = new ArrayList<BGModule>();

		String query = MODULE_SELECT + " INNER JOIN contract_module AS cm ON cm.mid=m.id WHERE cm.cid=? ORDER BY m.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getModule( rs ) );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * Instances added to the contract, keyed by mid.
	 */
	public Map<Integer, BGModule> getContractModulesMap( int cid )
	{
		Map<Integer, BGModule> result = new LinkedHashMap<Integer, BGModule>();
		for( BGModule module : getContractModules( cid ) )
		{
			result.put( module.getId(), module );
		}
		return result;
	}

	/**
	 * Ids of the instances added to the contract.
	 */
	public Set<Integer> getContractModuleSet( int cid )
	{
		Set<Integer> result = new HashSet<Integer>();

		try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * Adds the instance to the contract; nothing changes when it is there already.
	 */
	public void addContractModule( int cid, int mid )
	{
		try
		{
			if( !getContractModuleSet( cid ).contains( mid ) )
			{
				try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_module (cid, mid) VALUES (?, ?)" ) )
				{
					ps.setInt( 1, cid );
					ps.setInt( 2, mid );
					ps.executeUpdate();
				}
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Removes the instance from the contract; the user is written to the log.
	 */
	public void deleteContractModule( int userId, int cid, int mid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_module WHERE cid=? AND mid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, mid );
			if( ps.executeUpdate() > 0 )
			{
				log.info( "User " + userId + " removed module " + mid + " from contract " + cid );
			}
		}
	}

	/**
	 * Services of the instance, by title.
	 */
	public List<Service> getServices( int mid )
	{
		List<Service> result = new ArrayList<Service>();

		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM service WHERE mid=? ORDER BY title" ) )
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new Service( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * Installed modules of the given types ("module", "plugin"), by title.
	 */
	public List<BGInstalledModule> getInstalledModules( String[] types )
	{
		List<BGInstalledModule> result = new ArrayList<BGInstalledModule>();

		StringBuilder query = new StringBuilder( "SELECT name, title, pack_server, pack_client FROM installed_modules WHERE type IN (" );
		for( int i = 0; i < types.length; i++ )
		{
			query.append( i > 0 ? ", ?" : "?" );
		}
		query.append( ") ORDER BY title" );

		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			for( int i = 0; i < types.length; i++ )
			{
				ps.setString( i + 1, types[i] );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new BGInstalledModule( rs.getString( 1 ), rs.getString( 2 ), rs.getString( 3 ), rs.getString( 4 ) ) );
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}

		return result;
	}

	/**
	 * Deletes the instance and its configurations.
	 */
	public void deleteModule( int mid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM module_config WHERE mid=?" ) )
		{
			ps.setInt( 1, mid );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM module WHERE id=?" ) )
		{
			ps.setInt( 1, mid );
			ps.executeUpdate();
		}
	}

	/**
	 * Deletes the script event types the instance registered (their module id is the mid as
	 * text).
	 */
	public void deleteModuleEventTypes( int mid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM script_event_type WHERE mid=?" ) )
		{
			ps.setString( 1, String.valueOf( mid ) );
			ps.executeUpdate();
		}
	}

	private BGModule getModule( ResultSet rs )
		throws SQLException
	{
		BGInstalledModule baseModule = new BGInstalledModule( rs.getString( 3 ), rs.getString( 4 ), rs.getString( 5 ), rs.getString( 6 ) );
		return new BGModule( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ), baseModule );
	}
}
