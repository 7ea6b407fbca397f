package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Scripts bound to contracts (table contract_script).
 */
public class ContractScriptManager
{
	private static final String SELECT_SCRIPT = "SELECT id, cid, script_id, date1, date2, comment FROM contract_script";

	private Connection con;

	public ContractScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Scripts of the contract, by start date.
	 */
	public List<ContractScript> getContractScriptList( int cid )
		throws BGException
	{
		List<ContractScript> result = new ArrayList<ContractScript>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_SCRIPT + " WHERE cid=? ORDER BY date1, id" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readScript( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * The binding, or null when there is none with this id.
	 */
	public ContractScript getContractScriptByID( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_SCRIPT + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readScript( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * A binding of this script to the contract (for any period), or null when there is none.
	 */
	public ContractScript getContractScriptByScriptID( int cid, int scriptId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_SCRIPT + " WHERE cid=? AND script_id=? ORDER BY date1 LIMIT 1" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, scriptId );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readScript( rs ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Stores the binding: id "new" adds it (it gets its new id), any other id changes that row.
	 */
	public void updateContractScript( String id, ContractScript script )
		throws BGException
	{
		try
		{
			if( "new".equals( id ) )
			{
				String query = "INSERT INTO contract_script (cid, script_id, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setFields( ps, script );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						script.setID( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE contract_script SET cid=?, script_id=?, date1=?, date2=?, comment=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setFields( ps, script );
					ps.setInt( 6, Utils.parseInt( id ) );
					ps.executeUpdate();
				}
				script.setID( Utils.parseInt( id ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteContractScript( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private static void setFields( PreparedStatement ps, ContractScript script )
		throws SQLException
	{
		ps.setInt( 1, script.getContractID() );
		ps.setInt( 2, script.getScriptID() );
		ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( script.getDate1() ) );
		ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( script.getDate2() ) );
		ps.setString( 5, script.getComment() != null ? script.getComment() : "" );
	}

	private static ContractScript readScript( ResultSet rs )
		throws SQLException
	{
		ContractScript script = new ContractScript();
		script.setID( rs.getInt( 1 ) );
		script.setContractID( rs.getInt( 2 ) );
		script.setScriptID( rs.getInt( 3 ) );
		script.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( 4 ) ) );
		script.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( 5 ) ) );
		script.setComment( rs.getString( 6 ) );
		return script;
	}
}
