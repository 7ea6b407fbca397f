package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * A plugin for the plugin editor: element module (id, name, title, enabled "1"/"0") and its
 * configuration text as rows of element config.
 */
public class ActionGetPluginInfoConfig
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		if( id == -1 )
		{
			throw new BGIllegalArgumentException();
		}

		String query = "SELECT im.id, im.name, im.title, im.enabled, pc.config FROM installed_modules AS im"
			+ " LEFT JOIN plugin_config AS pc ON pc.pid=im.id WHERE im.id=? AND im.type='plugin'";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		if( !rs.next() )
		{
			ps.close();
			throw new BGException( "Не найден плагин с кодом: " + id );
		}

		Element module = createElement( rootNode, "module" );
		module.setAttribute( "id", rs.getString( 1 ) );
		module.setAttribute( "name", rs.getString( 2 ) );
		module.setAttribute( "title", rs.getString( 3 ) );
		module.setAttribute( "enabled", rs.getBoolean( 4 ) ? "1" : "0" );

		String config = rs.getString( 5 );
		stringToLines( createElement( rootNode, "config" ), config != null ? config : "" );

		rs.close();
		ps.close();
	}
}
