package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The houses of the address directory and the address parameter values of the contracts held in
 * memory for the address search (setting address.search.cache). Loaded on first use and again
 * when older than five minutes; the values written through ContractParameterManager are changed
 * in it at once.
 */
public class AddressParamCache
{
	private static final Logger log = Logger.getLogger( AddressParamCache.class );

	private static final long RELOAD_PERIOD = 5 * 60 * 1000L;

	private static AddressParamCache cache;

	private static class House
	{
		int id;
		int areaId;
		int quarterId;
		int house;
		String frac;
	}

	private static class Address
	{
		int cid;
		int pid;
		String flat;
		String room;
		int pod;
		int floor;
	}

	private final long loadTime = System.currentTimeMillis();
	/** houses by street id */
	private final Map<Integer, List<House>> streetHouses = new HashMap<Integer, List<House>>();
	/** address values by house id */
	private final Map<Integer, List<Address>> houseAddresses = new HashMap<Integer, List<Address>>();

	private AddressParamCache()
	{
	}

	/**
	 * The cache, loaded (or reloaded when outdated) with con.
	 */
	public static synchronized AddressParamCache getCache( Connection con )
		throws SQLException
	{
		if( cache == null || System.currentTimeMillis() - cache.loadTime > RELOAD_PERIOD )
		{
			AddressParamCache result = new AddressParamCache();
			result.load( con );
			cache = result;
		}
		return cache;
	}

	/**
	 * Ids of the houses of the street; areaId, quarterId and house of 0 or less match any, a
	 * null or empty frac any fraction (a frac with a leading '/' also matches without it).
	 */
	public Set<Integer> findHouse( int streetId, int areaId, int quarterId, int house, String frac )
	{
		Set<Integer> result = new LinkedHashSet<Integer>();
		String frac1 = frac != null && frac.startsWith( "/" ) ? frac.substring( 1 ) : frac;
		synchronized( AddressParamCache.class )
		{
			List<House> houses = streetHouses.get( streetId );
			if( houses == null )
			{
				return result;
			}
			for( House h : houses )
			{
				if( (areaId <= 0 || h.areaId == areaId) && (quarterId <= 0 || h.quarterId == quarterId) &&
					(house <= 0 || h.house == house) &&
					(frac == null || frac.length() == 0 || frac.equals( h.frac ) || frac1.equals( h.frac )) )
				{
					result.add( h.id );
				}
			}
		}
		return result;
	}

	/**
	 * Ids of the contracts with an address value at the house. flat and room (null - any) match
	 * values holding the same digits with any non-digits around, e.g. flat "2" matches "2", "2a"
	 * and "kv2" but not "12"; pod below 0 and floor 0 match any; an empty pids any parameter.
	 */
	public Set<Integer> findContract( int houseId, String flat, String room, int pod, int floor, Set<Integer> pids )
	{
		Set<Integer> result = new LinkedHashSet<Integer>();
		Pattern flatPattern = flat != null ? numberPattern( flat ) : null;
		Pattern roomPattern = room != null ? numberPattern( room ) : null;
		synchronized( AddressParamCache.class )
		{
			List<Address> addresses = houseAddresses.get( houseId );
			if( addresses == null )
			{
				return result;
			}
			for( Address a : addresses )
			{
				if( (pids == null || pids.isEmpty() || pids.contains( a.pid )) && (pod < 0 || a.pod == pod) &&
					(floor == 0 || a.floor == floor) &&
					(flatPattern == null || flatPattern.matcher( a.flat ).matches()) &&
					(roomPattern == null || roomPattern.matcher( a.room ).matches()) )
				{
					result.add( a.cid );
				}
			}
		}
		return result;
	}

	/**
	 * Changes the cached value of the contract's address parameter (null - removed).
	 */
	static void setValue( int cid, int pid, ContractAddressParamValue value )
	{
		synchronized( AddressParamCache.class )
		{
			if( cache == null )
			{
				return;
			}
			for( List<Address> addresses : cache.houseAddresses.values() )
			{
				for( Iterator<Address> it = addresses.iterator(); it.hasNext(); )
				{
					Address a = it.next();
					if( a.cid == cid && a.pid == pid )
					{
						it.remove();
					}
				}
			}
			if( value != null )
			{
				Address a = new Address();
				a.cid = cid;
				a.pid = pid;
				a.flat = value.getFlat() != null ? value.getFlat() : "";
				a.room = value.getRoom() != null ? value.getRoom() : "";
				a.pod = value.getPod();
				a.floor = value.getFloor();
				cache.add( value.getHouseId(), a );
			}
		}
	}

	/**
	 * Drops the cache; the next search loads it again.
	 */
	static void reset()
	{
		synchronized( AddressParamCache.class )
		{
			cache = null;
		}
	}

	private void load( Connection con )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, streetid, areaid, quarterid, house, frac FROM address_house" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				House h = new House();
				h.id = rs.getInt( 1 );
				h.areaId = rs.getInt( 3 );
				h.quarterId = rs.getInt( 4 );
				h.house = rs.getInt( 5 );
				h.frac = rs.getString( 6 ) != null ? rs.getString( 6 ) : "";
				List<House> houses = streetHouses.get( rs.getInt( 2 ) );
				if( houses == null )
				{
					houses = new ArrayList<House>();
					streetHouses.put( rs.getInt( 2 ), houses );
				}
				houses.add( h );
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "SELECT cid, pid, hid, flat, room, pod, floor FROM contract_parameter_type_2" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Address a = new Address();
				a.cid = rs.getInt( 1 );
				a.pid = rs.getInt( 2 );
				a.flat = rs.getString( 4 ) != null ? rs.getString( 4 ) : "";
				a.room = rs.getString( 5 ) != null ? rs.getString( 5 ) : "";
				a.pod = rs.getInt( 6 );
				a.floor = rs.getInt( 7 );
				add( rs.getInt( 3 ), a );
			}
		}
		log.info( "Address cache loaded: " + streetHouses.size() + " streets, " + houseAddresses.size() + " houses with contracts" );
	}

	private void add( int houseId, Address a )
	{
		List<Address> addresses = houseAddresses.get( houseId );
		if( addresses == null )
		{
			addresses = new ArrayList<Address>();
			houseAddresses.put( houseId, addresses );
		}
		addresses.add( a );
	}

	private static Pattern numberPattern( String value )
	{
		return Pattern.compile( "\\D*" + Pattern.quote( value ) + "\\D*", Pattern.CASE_INSENSITIVE );
	}
}
