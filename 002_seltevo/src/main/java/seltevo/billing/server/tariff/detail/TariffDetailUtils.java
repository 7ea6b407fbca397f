package seltevo.billing.server.tariff.detail;

import seltevo.billing.server.tariff.TariffRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Tariff detail: the amounts and costs of a module's services per contract split by cost type
 * (the directory tariff_detail_cost_type_<mid> or the module settings tariff_detail.cost_type.<id>),
 * written per month into table tariff_detail_<mid>_<yyyyMM>. The cost type of a cost is the
 * response parameter "costType" the tariff node gives.
 */
public class TariffDetailUtils
{
	/** module setting: comma list of cost types whose range takes all the amount of the service */
	public static final String RANGE_TAKE_ALL_KEY = "tariff_detail.cost_type.range_take_all";

	private static final String TABLE_PREFIX = "tariff_detail";

	/**
	 * Cost types of ranges that take all the amount of the service: when a contract's service got
	 * such a cost type, the whole amount and cost of the service are written under it.
	 */
	public static Set<Integer> getCostTypeRangeTakeAllIdSet( ModuleSetup moduleSetup )
	{
		return Utils.stringToIntegerSet( moduleSetup.get( RANGE_TAKE_ALL_KEY, "" ) );
	}

	/**
	 * Adds amount and cost of an accepted request to the detail; a negative cost (none was
	 * calculated) adds nothing.
	 */
	public static void putTariffDetail( Map<TariffDetailKey, TariffDetailValue> tariffDetailMap, TariffRequest request,
		int cid, int sid, double cost, long amount )
	{
		if( cost < 0 )
		{
			return;
		}
		Object costType = request.getResponseParam( "costType" );
		TariffDetailKey key = new TariffDetailKey( cid, sid, costType != null ? Utils.parseInt( String.valueOf( costType ), 0 ) : 0 );
		TariffDetailValue value = tariffDetailMap.get( key );
		if( value == null )
		{
			value = new TariffDetailValue();
			tariffDetailMap.put( key, value );
		}
		value.add( amount, BigDecimal.valueOf( cost ) );
	}

	/**
	 * Writes the detail into the table of the month of startMonth: the month's rows of the
	 * detail's services are replaced, for the contracts cids (comma list; blank - all) and, when
	 * groups is not 0, only for contracts in one of these groups (bit mask as contract.gr). Costs
	 * are rounded to scale digits.
	 */
	public static void flushTariffDetail( Logger log, String module, Setup setup, ModuleSetup moduleSetup, Connection con,
		int mid, Calendar startMonth, Calendar endMonth, String cids, long groups,
		Map<TariffDetailKey, TariffDetailValue> tariffDetailMap, Set<Integer> rangeTakeAllSet, int scale )
		throws SQLException
	{
		if( tariffDetailMap.isEmpty() )
		{
			return;
		}

		// the range taking all: the service's rows of a contract go under its cost type
		Map<TariffDetailKey, TariffDetailKey> takeAllKeys = new HashMap<TariffDetailKey, TariffDetailKey>();
		for( TariffDetailKey key : tariffDetailMap.keySet() )
		{
			if( rangeTakeAllSet.contains( key.getCostType() ) )
			{
				takeAllKeys.put( new TariffDetailKey( key.getContractId(), key.getServiceId(), 0 ), key );
			}
		}
		Map<TariffDetailKey, TariffDetailValue> rows = new LinkedHashMap<TariffDetailKey, TariffDetailValue>();
		Set<Integer> sids = new LinkedHashSet<Integer>();
		for( Map.Entry<TariffDetailKey, TariffDetailValue> entry : tariffDetailMap.entrySet() )
		{
			TariffDetailKey key = entry.getKey();
			TariffDetailKey target = takeAllKeys.get( new TariffDetailKey( key.getContractId(), key.getServiceId(), 0 ) );
			if( target == null )
			{
				target = key;
			}
			TariffDetailValue value = rows.get( target );
			if( value == null )
			{
				value = new TariffDetailValue();
				rows.put( target, value );
			}
			value.add( entry.getValue().getAmount(), entry.getValue().getSumma() );
			sids.add( key.getServiceId() );
		}

		String table = ServerUtils.getModuleMonthTableName( TABLE_PREFIX, startMonth.getTime(), mid );
		try( PreparedStatement ps = con.prepareStatement( "CREATE TABLE IF NOT EXISTS " + table + " (" +
			"cid INT NOT NULL, sid INT NOT NULL, cost_type INT NOT NULL DEFAULT 0, amount BIGINT NOT NULL DEFAULT 0, " +
			"summa DECIMAL(15,5) NOT NULL DEFAULT 0, KEY cid (cid), KEY sid (sid))" ) )
		{
			ps.executeUpdate();
		}

		List<Integer> params = new ArrayList<Integer>( sids );
		StringBuilder query = new StringBuilder( "DELETE FROM " + table + " WHERE sid IN (" + marks( sids.size() ) + ")" );
		List<Integer> cidList = Utils.stringToIntegerList( cids );
		if( !cidList.isEmpty() )
		{
			query.append( " AND cid IN (" ).append( marks( cidList.size() ) ).append( ")" );
			params.addAll( cidList );
		}
		if( groups != 0 )
		{
			query.append( " AND cid IN (SELECT id FROM contract WHERE (gr & ?) > 0)" );
		}
		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			int index = 1;
			for( int param : params )
			{
				ps.setInt( index++, param );
			}
			if( groups != 0 )
			{
				ps.setLong( index, groups );
			}
			ps.executeUpdate();
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (cid, sid, cost_type, amount, summa) VALUES (?, ?, ?, ?, ?)" ) )
		{
			for( Map.Entry<TariffDetailKey, TariffDetailValue> row : rows.entrySet() )
			{
				ps.setInt( 1, row.getKey().getContractId() );
				ps.setInt( 2, row.getKey().getServiceId() );
				ps.setInt( 3, row.getKey().getCostType() );
				ps.setLong( 4, row.getValue().getAmount() );
				ps.setBigDecimal( 5, row.getValue().getSumma().setScale( scale, RoundingMode.HALF_UP ) );
				ps.addBatch();
			}
			ps.executeBatch();
		}

		log.info( "Module " + module + " (" + mid + "): tariff detail rows written to " + table + ": " + rows.size() );
	}

	private static String marks( int count )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < count; i++ )
		{
			result.append( i > 0 ? ",?" : "?" );
		}
		return result.toString();
	}
}
