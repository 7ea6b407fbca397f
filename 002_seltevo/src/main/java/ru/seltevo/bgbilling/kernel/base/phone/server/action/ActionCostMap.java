package ru.seltevo.bgbilling.kernel.base.phone.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Result;

/**
 * Call cost maps of the phone module mid, by the request's operation: list (default; a result
 * list of maps), update (id, 0 - new; title), delete (id), tree (id: the map's positions as a
 * CostMapItem tree), updateItem (costMapId, code, cost), deleteItem (costMapId, code), importMap
 * (costMapId, update 0 - replace the map / 1 - add and change, prefix put before every code, data:
 * lines "code;cost[;title[;destination]]"), exportMap (costMapId, code - only that subtree: the
 * same lines as text).
 */
public class ActionCostMap
	extends ActionBase
{
	private static final String SELECT_ITEMS = "SELECT code, cost, title, destination FROM phone_cost_map_item WHERE map_id=? ORDER BY code";

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String operation = getParameter( "operation", "list" );

		if( "list".equals( operation ) )
		{
			Result<CostMap> result = new Result<CostMap>();
			result.getList().addAll( getCostMapList() );
			marshal( result, CostMap.class );
		}
		else if( "update".equals( operation ) )
		{
			updateCostMap( getIntParameter( "id", 0 ), getParameter( "title", "" ).trim() );
		}
		else if( "delete".equals( operation ) )
		{
			deleteCostMap( getIntParameter( "id", 0 ) );
		}
		else if( "tree".equals( operation ) )
		{
			int id = checkMap( getIntParameter( "id", 0 ) );
			marshal( new JAXBElement<CostMapItem>( new QName( "costMapItem" ), CostMapItem.class, getTree( id ) ), CostMapItem.class );
		}
		else if( "updateItem".equals( operation ) )
		{
			int mapId = checkMap( getIntParameter( "costMapId", 0 ) );
			String code = getParameter( "code", "" ).trim();
			if( Utils.isBlankString( code ) )
			{
				throw new BGException( "Не указан код." );
			}
			updateItem( mapId, new CostMapItem( code, parseCost( getParameter( "cost", "" ) ), null, null ), true );
		}
		else if( "deleteItem".equals( operation ) )
		{
			int mapId = checkMap( getIntParameter( "costMapId", 0 ) );
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM phone_cost_map_item WHERE map_id=? AND code=?" ) )
			{
				ps.setInt( 1, mapId );
				ps.setString( 2, getParameter( "code", "" ) );
				ps.executeUpdate();
			}
		}
		else if( "importMap".equals( operation ) )
		{
			importMap( checkMap( getIntParameter( "costMapId", 0 ) ), getIntParameter( "update", 0 ) == 1,
					   getParameter( "prefix", "" ).trim(), getParameter( "data", "" ) );
		}
		else if( "exportMap".equals( operation ) )
		{
			int mapId = checkMap( getIntParameter( "costMapId", 0 ) );
			String code = getParameter( "code", "" );
			StringBuilder text = new StringBuilder();
			for( CostMapItem item : getItems( mapId ) )
			{
				if( item.getCode().startsWith( code ) )
				{
					text.append( item.getCode() ).append( ';' ).append( item.getCost().toPlainString() ).append( ';' )
						.append( Utils.maskNull( item.getTitle() ) ).append( ';' ).append( Utils.maskNull( item.getDestination() ) )
						.append( "\r\n" );
				}
			}
			marshal( new JAXBElement<String>( new QName( "string" ), String.class, text.toString() ), String.class );
		}
		else
		{
			throw new BGException( "Неизвестная операция: " + operation );
		}
	}

	private List<CostMap> getCostMapList()
		throws SQLException
	{
		List<CostMap> result = new ArrayList<CostMap>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM phone_cost_map WHERE mid=? ORDER BY title, id" ) )
		{
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new CostMap( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		return result;
	}

	/**
	 * Returns the id when the map belongs to the module, otherwise fails.
	 */
	private int checkMap( int id )
		throws SQLException, BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM phone_cost_map WHERE id=? AND mid=?" ) )
		{
			ps.setInt( 1, id );
			ps.setInt( 2, mid );
			if( !ps.executeQuery().next() )
			{
				throw new BGException( "Карта цен не найдена." );
			}
		}
		return id;
	}

	private void updateCostMap( int id, String title )
		throws SQLException, BGException
	{
		if( Utils.isBlankString( title ) )
		{
			throw new BGException( "Не указано название карты цен." );
		}
		String query = id > 0 ? "UPDATE phone_cost_map SET title=? WHERE id=? AND mid=?" : "INSERT INTO phone_cost_map (title, mid) VALUES (?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, title );
			if( id > 0 )
			{
				ps.setInt( 2, id );
				ps.setInt( 3, mid );
			}
			else
			{
				ps.setInt( 2, mid );
			}
			ps.executeUpdate();
		}
	}

	private void deleteCostMap( int id )
		throws SQLException, BGException
	{
		checkMap( id );
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM phone_cost_map_item WHERE map_id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM phone_cost_map WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	private List<CostMapItem> getItems( int mapId )
		throws SQLException
	{
		List<CostMapItem> result = new ArrayList<CostMapItem>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_ITEMS ) )
		{
			ps.setInt( 1, mapId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new CostMapItem( rs.getString( 1 ), rs.getBigDecimal( 2 ), rs.getString( 3 ), rs.getString( 4 ) ) );
			}
		}
		return result;
	}

	/**
	 * The positions ordered by code, so each one goes in after all of its prefixes.
	 */
	private CostMapItem getTree( int mapId )
		throws SQLException
	{
		CostMapItem root = new CostMapItem();
		for( CostMapItem item : getItems( mapId ) )
		{
			root.insert( item );
		}
		return root;
	}

	/**
	 * Adds or changes one position; with keepTexts an existing position keeps its title and
	 * destination, only the cost changes.
	 */
	private void updateItem( int mapId, CostMapItem item, boolean keepTexts )
		throws SQLException
	{
		String query = "INSERT INTO phone_cost_map_item (map_id, code, cost, title, destination) VALUES (?, ?, ?, ?, ?)"
					   + " ON DUPLICATE KEY UPDATE cost=VALUES(cost)"
					   + (keepTexts ? "" : ", title=VALUES(title), destination=VALUES(destination)");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, mapId );
			ps.setString( 2, item.getCode() );
			ps.setBigDecimal( 3, item.getCost() );
			ps.setString( 4, Utils.maskNull( item.getTitle() ) );
			ps.setString( 5, item.getDestination() );
			ps.executeUpdate();
		}
	}

	private void importMap( int mapId, boolean update, String prefix, String data )
		throws SQLException, BGException
	{
		List<CostMapItem> items = new ArrayList<CostMapItem>();
		int lineNumber = 0;
		for( String line : data.split( "\r?\n" ) )
		{
			lineNumber++;
			if( Utils.isBlankString( line ) )
			{
				continue;
			}
			String[] parts = line.split( ";", -1 );
			String code = parts[0].trim();
			if( parts.length < 2 || code.length() == 0 )
			{
				throw new BGException( "Ошибка в строке " + lineNumber + ": " + line );
			}
			BigDecimal cost = parseCost( parts[1] );
			String title = parts.length > 2 ? parts[2].trim() : "";
			String destination = parts.length > 3 && parts[3].trim().length() > 0 ? parts[3].trim() : null;
			items.add( new CostMapItem( prefix + code, cost, title, destination ) );
		}
		if( !update )
		{
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM phone_cost_map_item WHERE map_id=?" ) )
			{
				ps.setInt( 1, mapId );
				ps.executeUpdate();
			}
		}
		for( CostMapItem item : items )
		{
			updateItem( mapId, item, false );
		}
	}

	private BigDecimal parseCost( String value )
		throws BGException
	{
		try
		{
			return new BigDecimal( value.trim().replace( ',', '.' ) );
		}
		catch( NumberFormatException e )
		{
			throw new BGException( "Неверная цена: " + value );
		}
	}

	private void marshal( Object value, Class<?> clazz )
		throws BGException
	{
		try
		{
			JAXBContext.newInstance( clazz, Result.class ).createMarshaller().marshal( value, rootNode );
		}
		catch( JAXBException e )
		{
			throw new BGException( e );
		}
	}
}
