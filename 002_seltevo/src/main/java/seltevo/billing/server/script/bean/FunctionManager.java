package seltevo.billing.server.script.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.common.Utils;

/**
 * Функции скриптов поведения (таблица script_function: id, script_id, title, script,
 * event_types - ключи типов событий через запятую, user_id, change_time).
 */
public class FunctionManager
{
	private static final String SELECT_FUNCTION = "SELECT id, script_id, title, script, event_types, user_id, change_time FROM script_function";

	private Connection con;

	public FunctionManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Функции скрипта по названию; scriptId 0 - глобальные функции событий.
	 */
	public List<Function> getScriptFunctions( int scriptId )
		throws BGException
	{
		return getFunctions( SELECT_FUNCTION + " WHERE script_id=? ORDER BY title", scriptId );
	}

	/**
	 * Функции всех скриптов, привязанные к типу события "moduleID_eventID": сначала глобальные
	 * (скрипт 0), затем по скриптам.
	 */
	public List<Function> getEventFunctions( String eventTypeKey )
		throws BGException
	{
		return getFunctions( SELECT_FUNCTION + " WHERE FIND_IN_SET(?, event_types)>0 ORDER BY script_id, id", eventTypeKey );
	}

	/**
	 * Функция или null, если её нет.
	 */
	public Function getFunctionByID( int id )
		throws BGException
	{
		List<Function> list = getFunctions( SELECT_FUNCTION + " WHERE id=?", id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * Код, автор и время последней правки функции (без её текста), или null, если её нет.
	 */
	public Revision getRevisionProperties( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, user_id, change_time FROM script_function WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			Revision result = new Revision();
			result.setId( rs.getInt( 1 ) );
			result.setUserId( rs.getInt( 2 ) );
			result.setTimeRevision( rs.getTimestamp( 3 ) );
			return result;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Сохраняет функцию: id "new" - новая (f получает её код), иначе правка функции с этим кодом.
	 * Время правки - текущее, f получает его.
	 */
	public void updateFunction( String id, Function f )
		throws BGException
	{
		// TIMESTAMP keeps whole seconds: the time given back must equal the one read later
		Timestamp changeTime = new Timestamp( System.currentTimeMillis() / 1000 * 1000 );
		boolean isNew = "new".equals( id );
		String query = isNew
			? "INSERT INTO script_function (script_id, title, script, event_types, user_id, change_time) VALUES (?, ?, ?, ?, ?, ?)"
			: "UPDATE script_function SET script_id=?, title=?, script=?, event_types=?, user_id=?, change_time=? WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, f.getScriptId() );
			ps.setString( 2, f.getTitle() );
			ps.setString( 3, f.getScript() != null ? f.getScript() : "" );
			ps.setString( 4, Utils.listToString( f.getEventTypeIdList() ) );
			ps.setInt( 5, f.getUserId() );
			ps.setTimestamp( 6, changeTime );
			if( isNew )
			{
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					f.setId( rs.getInt( 1 ) );
				}
			}
			else
			{
				ps.setInt( 7, Utils.parseInt( id, 0 ) );
				ps.executeUpdate();
				f.setId( Utils.parseInt( id, 0 ) );
			}
			f.setTimeRevision( changeTime );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void deleteFunction( int id )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM script_function WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private List<Function> getFunctions( String query, Object param )
		throws BGException
	{
		List<Function> result = new ArrayList<Function>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setObject( 1, param );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Function f = new Function();
				f.setId( rs.getInt( 1 ) );
				f.setScriptId( rs.getInt( 2 ) );
				f.setTitle( rs.getString( 3 ) );
				f.setScript( rs.getString( 4 ) );
				f.setEventTypeIdList( Utils.stringToList( rs.getString( 5 ) ) );
				f.setUserId( rs.getInt( 6 ) );
				f.setTimeRevision( rs.getTimestamp( 7 ) );
				result.add( f );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}
}
