package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Saves a source of the module instance mid from the source editor; id "new" adds one.
 */
public class ActionUpdateSource
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String id = getParameter( "id" );
		int type = getIntParameter( "type", -1 );
		if( id == null || mid <= 0 || (type != Source.TYPE_FTP && type != Source.TYPE_FILE) )
		{
			throw new BGIllegalArgumentException();
		}
		String path = getParameter( "path" );
		if( path == null || path.trim().length() == 0 )
		{
			throw new BGException( "Не указан файл источника." );
		}

		Source source = new Source();
		source.setId( "new".equals( id ) ? 0 : Utils.parseInt( id ) );
		source.setMid( mid );
		source.setTitle( getParameter( "title", "" ) );
		source.setType( type );
		source.setHost( getParameter( "host", "" ) );
		source.setPort( getIntParameter( "port", 0 ) );
		source.setLogin( getParameter( "login", "" ) );
		source.setPswd( getParameter( "pswd", "" ) );
		source.setPath( path.trim() );
		new SourceManager( con ).updateSource( source );
	}
}
