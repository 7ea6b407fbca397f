package seltevo.billing.server.script.bean;

import seltevo.billing.common.BGException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Скрипты поведения договоров (таблица script: id, title; правится как справочник). Код скрипта -
 * его функции (FunctionManager).
 */
public class ScriptManager
{
	private Connection con;

	public ScriptManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все скрипты по названию.
	 */
	public List<Script> getScriptList()
		throws BGException
	{
		List<Script> result = new ArrayList<Script>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM script ORDER BY title" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Script script = new Script();
				script.setId( rs.getInt( 1 ) );
				script.setTitle( rs.getString( 2 ) );
				result.add( script );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Все скрипты по коду, в порядке названий.
	 */
	public Map<Integer, Script> getScriptMap()
		throws BGException
	{
		Map<Integer, Script> result = new LinkedHashMap<Integer, Script>();
		for( Script script : getScriptList() )
		{
			result.put( script.getId(), script );
		}
		return result;
	}
}
