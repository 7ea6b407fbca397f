package seltevo.billing.server.script.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Типы событий для функций скриптов (таблица script_event_type: mid, id, title, type).
 * <p>
 * type - кому тип предлагается: 1 - функциям скриптов договоров и глобальным функциям событий,
 * 0 - только глобальным функциям (системные события, не относящиеся к скрипту договора).
 */
public class EventTypeManager
{
	private Connection con;

	public EventTypeManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Типы событий вида type и выше: 0 - все (для глобальных функций), 1 - для скриптов договоров.
	 */
	public List<EventType> getEventTypeList( int type )
		throws BGException
	{
		List<EventType> result = new ArrayList<EventType>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT mid, id, title FROM script_event_type WHERE type>=? ORDER BY mid, id" ) )
		{
			ps.setInt( 1, type );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( readEventType( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Типы событий по списку ключей через запятую ("0_1,p5_3"), в порядке списка; неизвестные
	 * ключи пропускаются.
	 */
	public List<EventType> getEventTypeList( String ids )
		throws BGException
	{
		List<EventType> result = new ArrayList<EventType>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT mid, id, title FROM script_event_type WHERE mid=? AND id=?" ) )
		{
			for( String key : Utils.stringToList( ids ) )
			{
				int pos = key.lastIndexOf( '_' );
				if( pos < 0 )
				{
					continue;
				}
				ps.setString( 1, key.substring( 0, pos ) );
				ps.setInt( 2, Utils.parseInt( key.substring( pos + 1 ), -1 ) );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					result.add( readEventType( rs ) );
				}
				rs.close();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	private static EventType readEventType( ResultSet rs )
		throws SQLException
	{
		EventType result = new EventType();
		result.setModuleID( rs.getString( 1 ) );
		result.setEventID( rs.getInt( 2 ) );
		result.setTitle( rs.getString( 3 ) );
		return result;
	}
}
