package seltevo.billing.server.contract.bean.find;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.seltevo.common.Utils;

/**
 * The contract searches of a register load pattern, from its settings "search.N.key=value"
 * (N = 1, 2, ...; see SearchContract). A contract is found when it matches every search whose
 * field the line has.
 */
public class SearchContracts
{
	public List<SearchContract> searchContracts = new ArrayList<SearchContract>();

	/**
	 * params: the settings with the "search." prefix removed, e.g. "1.pos" = "3".
	 */
	public SearchContracts( Map<String, String> params )
	{
		Map<Integer, Map<String, String>> byNumber = new TreeMap<Integer, Map<String, String>>();
		for( Map.Entry<String, String> entry : params.entrySet() )
		{
			String key = entry.getKey();
			int p = key.indexOf( '.' );
			int number = p > 0 ? Utils.parseInt( key.substring( 0, p ), -1 ) : -1;
			if( number < 0 )
			{
				continue;
			}
			Map<String, String> values = byNumber.get( number );
			if( values == null )
			{
				values = new HashMap<String, String>();
				byNumber.put( number, values );
			}
			values.put( key.substring( p + 1 ), entry.getValue() );
		}
		for( Map<String, String> values : byNumber.values() )
		{
			searchContracts.add( new SearchContract( values ) );
		}
	}

	/**
	 * The contracts open on date matched by the line; report gets what was searched and found.
	 */
	public List<Contract> findContract( Connection con, Calendar date, String[] line, StringBuilder report )
		throws SQLException
	{
		Set<Integer> found = null;
		for( SearchContract search : searchContracts )
		{
			String value = search.getValue( line );
			if( value == null )
			{
				continue;
			}
			Set<Integer> cids = search.find( con, date, value );
			report.append( search ).append( " '" ).append( value ).append( "': найдено " ).append( cids.size() ).append( "; " );
			if( found == null )
			{
				found = cids;
			}
			else
			{
				found.retainAll( cids );
			}
		}

		List<Contract> result = new ArrayList<Contract>();
		if( found != null )
		{
			ContractManager manager = new ContractManager( con );
			for( Integer cid : found )
			{
				Contract contract = manager.getContractByID( cid );
				if( contract != null )
				{
					result.add( contract );
				}
			}
		}
		return result;
	}
}
