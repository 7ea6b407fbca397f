package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * The contract parameters (contract_parameters_pref), in their order (sort, which MoveUp and
 * MoveDown swap).
 */
public class ContractParameterPrefManager
{
	private static final String COLUMNS = "id, pt, title, script, history";

	private Connection con;

	public ContractParameterPrefManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The parameters of type pt = type in their order; a type of 0 or less gives all of them.
	 */
	public List<ContractParameterPref> getContractParameterPrefList( int type )
		throws SQLException
	{
		List<ContractParameterPref> result = new ArrayList<ContractParameterPref>();
		String query = "SELECT " + COLUMNS + " FROM contract_parameters_pref" + (type > 0 ? " WHERE pt=?" : "") + " ORDER BY sort, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( type > 0 )
			{
				ps.setInt( 1, type );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getPref( rs ) );
			}
		}
		return result;
	}

	/**
	 * The parameter, or null when there is none with this id.
	 */
	public ContractParameterPref getContractParameterPref( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT " + COLUMNS + " FROM contract_parameters_pref WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? getPref( rs ) : null;
		}
	}

	/**
	 * Saves the parameter: one with an id of 0 or less is added after the others and gets its
	 * new id.
	 */
	public void updateContractParameterPref( ContractParameterPref pref )
		throws SQLException
	{
		if( pref.getId() <= 0 )
		{
			// sort must be positive and unique for MoveUp / MoveDown
			String query = "INSERT INTO contract_parameters_pref (pt, title, script, history, sort) " +
				"SELECT ?, ?, ?, ?, IFNULL(MAX(sort), 0) + 1 FROM contract_parameters_pref";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				setValues( ps, pref );
				ps.executeUpdate();
				pref.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		else
		{
			String query = "UPDATE contract_parameters_pref SET pt=?, title=?, script=?, history=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				setValues( ps, pref );
				ps.setInt( 5, pref.getId() );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Removes the parameter with its places in the parameter groups and, for a list parameter,
	 * its list values. The values of the contracts are removed by ContractParameterManager.
	 */
	public void deleteContractParameterPref( int id )
		throws SQLException
	{
		execute( "DELETE FROM contract_parameter_group WHERE pid=?", id );
		execute( "DELETE FROM contract_parameter_type_7_values WHERE pid=?", id );
		execute( "DELETE FROM contract_parameters_pref WHERE id=?", id );
	}

	private void setValues( PreparedStatement ps, ContractParameterPref pref )
		throws SQLException
	{
		ps.setInt( 1, pref.getType() );
		ps.setString( 2, Utils.maskNull( pref.getTitle() ) );
		ps.setString( 3, Utils.maskNull( pref.getScript() ) );
		ps.setInt( 4, pref.isHistory() ? 1 : 0 );
	}

	private void execute( String query, int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	private static ContractParameterPref getPref( ResultSet rs )
		throws SQLException
	{
		ContractParameterPref pref = new ContractParameterPref();
		pref.setId( rs.getInt( "id" ) );
		pref.setType( rs.getInt( "pt" ) );
		pref.setTitle( rs.getString( "title" ) );
		pref.setScript( Utils.maskNull( rs.getString( "script" ) ) );
		pref.setHistory( rs.getInt( "history" ) > 0 );
		return pref;
	}
}
