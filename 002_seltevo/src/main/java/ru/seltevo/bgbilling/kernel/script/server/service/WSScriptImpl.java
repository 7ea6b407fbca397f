package ru.seltevo.bgbilling.kernel.script.server.service;

import seltevo.billing.common.BGException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.WSScript;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;

/**
 * Веб-сервис скриптов (endpoint Script в module.xml ядра). Библиотеки скриптов - таблица
 * script_library (id, name, title, script, user_id, change_time).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.WSScript" )
public class WSScriptImpl
	extends AbstractService
	implements WSScript
{
	@Override
	public List<ScriptLibrary> list()
		throws BGException
	{
		List<ScriptLibrary> result = new ArrayList<ScriptLibrary>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, name, title, script, user_id, change_time FROM script_library ORDER BY name" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ScriptLibrary library = new ScriptLibrary();
				library.setId( rs.getInt( 1 ) );
				library.setName( rs.getString( 2 ) );
				library.setTitle( rs.getString( 3 ) );
				library.setScript( rs.getString( 4 ) );
				library.setUserId( rs.getInt( 5 ) );
				library.setTimeRevision( rs.getTimestamp( 6 ) );
				result.add( library );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}
}
