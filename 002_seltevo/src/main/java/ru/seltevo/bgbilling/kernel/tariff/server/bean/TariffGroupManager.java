package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.Utils;

/**
 * Tariff groups (table tariff_group). The plans of a group are kept in column tariff_list in the
 * string form of TariffGroupTariff.tariffsToString.
 */
public class TariffGroupManager
{
	private static final String SELECT_GROUP = "SELECT id, title, tm, pos, days_forward, tariff_list FROM tariff_group";

	private Connection con;

	public TariffGroupManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * All groups by title.
	 */
	public List<TariffGroup> getTariffGroupList()
		throws SQLException
	{
		List<TariffGroup> result = new ArrayList<TariffGroup>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_GROUP + " ORDER BY title, id" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readGroup( rs ) );
			}
		}
		setPlanTitles( result );
		return result;
	}

	/**
	 * All groups by id, in title order.
	 */
	public Map<Integer, TariffGroup> getTariffGroupMap()
		throws SQLException
	{
		Map<Integer, TariffGroup> result = new LinkedHashMap<Integer, TariffGroup>();
		for( TariffGroup group : getTariffGroupList() )
		{
			result.put( group.getId(), group );
		}
		return result;
	}

	/**
	 * The groups with the ids of the comma list ids, by id.
	 */
	public Map<Integer, TariffGroup> getTariffGroupMap( String ids )
		throws SQLException
	{
		Map<Integer, TariffGroup> result = new LinkedHashMap<Integer, TariffGroup>();
		List<Integer> idList = Utils.stringToIntegerList( ids );
		if( idList.isEmpty() )
		{
			return result;
		}

		StringBuilder marks = new StringBuilder();
		for( int i = 0; i < idList.size(); i++ )
		{
			marks.append( i > 0 ? ",?" : "?" );
		}
		try( PreparedStatement ps = con.prepareStatement( SELECT_GROUP + " WHERE id IN (" + marks + ") ORDER BY title, id" ) )
		{
			for( int i = 0; i < idList.size(); i++ )
			{
				ps.setInt( i + 1, idList.get( i ) );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				TariffGroup group = readGroup( rs );
				result.put( group.getId(), group );
			}
		}
		setPlanTitles( result.values() );
		return result;
	}

	/**
	 * Stores the group: a new one (id 0 or below) is added and gets its id.
	 */
	public void updateTariffGroup( TariffGroup group )
		throws SQLException
	{
		String tariffList = TariffGroupTariff.tariffsToString( group.getPlanList() != null ? group.getPlanList() : new ArrayList<TariffGroupTariff>() );
		if( group.getId() <= 0 )
		{
			String query = "INSERT INTO tariff_group (title, tm, pos, days_forward, tariff_list) VALUES (?, ?, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, group.getTitle() );
				ps.setInt( 2, group.getTransferMode() );
				ps.setInt( 3, group.getPos() );
				ps.setInt( 4, group.getDaysForward() );
				ps.setString( 5, tariffList );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					group.setId( rs.getInt( 1 ) );
				}
			}
		}
		else
		{
			String query = "UPDATE tariff_group SET title=?, tm=?, pos=?, days_forward=?, tariff_list=? WHERE id=?";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setString( 1, group.getTitle() );
				ps.setInt( 2, group.getTransferMode() );
				ps.setInt( 3, group.getPos() );
				ps.setInt( 4, group.getDaysForward() );
				ps.setString( 5, tariffList );
				ps.setInt( 6, group.getId() );
				ps.executeUpdate();
			}
		}
	}

	public void deleteTariffGroup( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_group WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Gives the plans of the groups the titles of their tariff plans.
	 */
	private void setPlanTitles( Collection<TariffGroup> groups )
		throws SQLException
	{
		Map<Integer, String> titles = new HashMap<Integer, String>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM tariff_plan" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				titles.put( rs.getInt( 1 ), rs.getString( 2 ) );
			}
		}
		for( TariffGroup group : groups )
		{
			for( TariffGroupTariff tariff : group.getPlanList() )
			{
				tariff.setTitle( titles.get( tariff.getId() ) );
			}
		}
	}

	private TariffGroup readGroup( ResultSet rs )
		throws SQLException
	{
		TariffGroup group = new TariffGroup();
		group.setId( rs.getInt( "id" ) );
		group.setTitle( rs.getString( "title" ) );
		group.setTransferMode( rs.getInt( "tm" ) );
		group.setPos( rs.getInt( "pos" ) );
		group.setDaysForward( rs.getInt( "days_forward" ) );
		group.setPlanList( TariffGroupTariff.stringToTariffs( rs.getString( "tariff_list" ) ) );
		return group;
	}
}
