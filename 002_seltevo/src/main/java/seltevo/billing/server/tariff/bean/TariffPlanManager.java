package seltevo.billing.server.tariff.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Tariff plans (table tariff_plan) and the trees linked to them (tariff_tree_link).
 */
public class TariffPlanManager
{
	private static final Logger log = Logger.getLogger( TariffPlanManager.class );

	private static final String SELECT_PLAN = "SELECT id, title, actual, gr, face, pattern FROM tariff_plan";

	private Connection con;

	public TariffPlanManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The plan, or null when there is none with this id.
	 */
	public TariffPlan getTariffPlan( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_PLAN + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readPlan( rs ) : null;
		}
	}

	/**
	 * All plans by title.
	 */
	public List<TariffPlan> getTariffPlanList()
		throws SQLException
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_PLAN + " ORDER BY title, id" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readPlan( rs ) );
			}
		}
		return result;
	}

	/**
	 * The plans with the ids of the comma list ids, by title. Its caller may throw no checked
	 * exception, so a database error comes as an IllegalStateException.
	 */
	public List<TariffPlan> getTariffPlanList( String ids )
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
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
		try( PreparedStatement ps = con.prepareStatement( SELECT_PLAN + " WHERE id IN (" + marks + ") ORDER BY title, id" ) )
		{
			for( int i = 0; i < idList.size(); i++ )
			{
				ps.setInt( i + 1, idList.get( i ) );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readPlan( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
		return result;
	}

	/**
	 * The plans offered to a contract with contract group mask groups, face fc (0 person,
	 * 1 company) and title: a plan's group mask (gr) is 0 or shares a group with groups, its face
	 * is 0 (any), 1 (person) or 2 (company) and its title mask (pattern, a regular expression
	 * found in the title) is blank or matches. The plan defaultID is always in the list.
	 */
	public List<TariffPlan> getTariffPlanList( int defaultID, long groups, int fc, String title )
		throws SQLException
	{
		List<TariffPlan> result = new ArrayList<TariffPlan>();
		for( TariffPlan plan : getTariffPlanList() )
		{
			if( plan.getID() == defaultID ||
				((plan.getGroups() == 0 || (plan.getGroups() & groups) != 0) &&
				(plan.getFace() == 0 || plan.getFace() == fc + 1) &&
				titleMatches( plan.getPattern(), title )) )
			{
				result.add( plan );
			}
		}
		return result;
	}

	/**
	 * All plans by id, in title order.
	 */
	public Map<Integer, TariffPlan> getTariffPlanMap()
		throws SQLException
	{
		Map<Integer, TariffPlan> result = new LinkedHashMap<Integer, TariffPlan>();
		for( TariffPlan plan : getTariffPlanList() )
		{
			result.put( plan.getID(), plan );
		}
		return result;
	}

	/**
	 * Whether the tree of the plan has a subtree of module mid.
	 */
	public boolean usesModule( TariffPlan plan, int mid )
		throws SQLException
	{
		String query = "SELECT 1 FROM tariff_tree_link INNER JOIN module_tariff_tree ON tariff_tree_link.tree_id=module_tariff_tree.tree_id " +
			"WHERE tariff_tree_link.tpid=? AND module_tariff_tree.mid=? LIMIT 1";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, plan.getID() );
			ps.setInt( 2, mid );
			return ps.executeQuery().next();
		}
	}

	/**
	 * The tree of the plan, 0 when it has none.
	 */
	public int getTariffPlanTreeId( int tpid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id FROM tariff_tree_link WHERE tpid=?" ) )
		{
			ps.setInt( 1, tpid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	/**
	 * Adds a plan with the settings of plan, titled "Копия <title>", and returns its id. The tree
	 * is copied by the caller.
	 */
	public int copyTariffPlan( TariffPlan plan )
		throws SQLException
	{
		String query = "INSERT INTO tariff_plan (title, actual, gr, face, pattern) VALUES (?, ?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, "Копия " + plan.getTitle() );
			ps.setInt( 2, plan.isUsed() ? 1 : 0 );
			ps.setLong( 3, plan.getGroups() );
			ps.setInt( 4, plan.getFace() );
			ps.setString( 5, plan.getPattern() );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt( 1 );
		}
	}

	private boolean titleMatches( String pattern, String title )
	{
		if( Utils.isBlankString( pattern ) )
		{
			return true;
		}
		try
		{
			return title != null && Pattern.compile( pattern ).matcher( title ).find();
		}
		catch( PatternSyntaxException e )
		{
			log.error( "Wrong title mask of tariff plan: " + pattern );
			return false;
		}
	}

	private TariffPlan readPlan( ResultSet rs )
		throws SQLException
	{
		TariffPlan plan = new TariffPlan();
		plan.setID( rs.getInt( "id" ) );
		plan.setTitle( rs.getString( "title" ) );
		plan.setUsed( rs.getInt( "actual" ) != 0 );
		plan.setGroups( rs.getLong( "gr" ) );
		plan.setFace( rs.getInt( "face" ) );
		plan.setPattern( Utils.maskNull( rs.getString( "pattern" ) ) );
		return plan;
	}
}
