package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Contracts' settings of a module from table contract_module_config (endpoint
 * ContractModuleConfigService in the kernel's module.xml).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.ContractModuleConfigService" )
public class ContractModuleConfigServiceImpl
	extends AbstractService
	implements ContractModuleConfigService
{
	/** table column property -> SQL column */
	private static final Map<String, String> SORT_COLUMNS = new HashMap<String, String>();
	static
	{
		SORT_COLUMNS.put( "contractTitle", "c.title" );
		SORT_COLUMNS.put( "key", "cmc.`key`" );
		SORT_COLUMNS.put( "value", "cmc.value" );
	}

	@Override
	public List<String> getKeyList( int moduleId )
		throws BGException
	{
		List<String> result = new ArrayList<String>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT `key` FROM contract_module_config WHERE mid=? ORDER BY `key`" ) )
		{
			ps.setInt( 1, moduleId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getString( 1 ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	@Override
	public SearchResult<ContractModuleConfig> searchContractModuleConfig( int moduleId, String contractTitle, String[] keys, String[] sort, Page page )
		throws BGException
	{
		StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS cmc.cid, c.title, cmc.`key`, cmc.value" );
		query.append( " FROM contract_module_config AS cmc INNER JOIN contract AS c ON c.id=cmc.cid WHERE cmc.mid=?" );
		boolean byTitle = contractTitle != null && contractTitle.trim().length() > 0;
		if( byTitle )
		{
			query.append( " AND c.title LIKE ?" );
		}
		if( keys != null && keys.length > 0 )
		{
			query.append( " AND cmc.`key` IN (" );
			for( int i = 0; i < keys.length; i++ )
			{
				query.append( i > 0 ? ", ?" : "?" );
			}
			query.append( ")" );
		}

		StringBuilder order = new StringBuilder();
		if( sort != null )
		{
			for( String item : sort )
			{
				int pos = item.lastIndexOf( ':' );
				String column = SORT_COLUMNS.get( pos > 0 ? item.substring( 0, pos ) : item );
				if( column != null )
				{
					order.append( order.length() > 0 ? ", " : "" ).append( column );
					if( pos > 0 && "1".equals( item.substring( pos + 1 ) ) )
					{
						order.append( " DESC" );
					}
				}
			}
		}
		query.append( " ORDER BY " ).append( order.length() > 0 ? order : "c.title, cmc.`key`" );
		if( page != null )
		{
			query.append( page.getLimit() );
		}

		SearchResult<ContractModuleConfig> result = new SearchResult<ContractModuleConfig>();
		try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
		{
			int index = 1;
			ps.setInt( index++, moduleId );
			if( byTitle )
			{
				ps.setString( index++, "%" + contractTitle.trim() + "%" );
			}
			if( keys != null )
			{
				for( String key : keys )
				{
					ps.setString( index++, key );
				}
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ContractModuleConfig config = new ContractModuleConfig();
				config.setContractId( rs.getInt( 1 ) );
				config.setContractTitle( rs.getString( 2 ) );
				config.setKey( rs.getString( 3 ) );
				config.setValue( rs.getString( 4 ) );
				result.getList().add( config );
			}

			if( page == null )
			{
				page = new Page();
			}
			page.processFoundRows( con );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		result.setPage( page );
		return result;
	}
}
