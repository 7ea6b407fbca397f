package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * One source for the source editor: element source.
 */
public class ActionGetSource
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		Source source = new SourceManager( con ).getSource( id );
		if( source == null )
		{
			throw new BGException( "Не найден источник с кодом: " + id );
		}
		Element element = createElement( rootNode, "source" );
		element.setAttribute( "id", String.valueOf( source.getId() ) );
		element.setAttribute( "title", source.getTitle() );
		element.setAttribute( "type", String.valueOf( source.getType() ) );
		element.setAttribute( "host", source.getHost() );
		element.setAttribute( "port", String.valueOf( source.getPort() ) );
		element.setAttribute( "login", source.getLogin() );
		element.setAttribute( "pswd", source.getPswd() );
		element.setAttribute( "path", source.getPath() );
	}
}
