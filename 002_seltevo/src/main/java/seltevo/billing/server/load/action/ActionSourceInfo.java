package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Sources of the module instance mid as the table "source" of the sources tab.
 */
public class ActionSourceInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element data = createElement( createElement( rootNode, "table" ), "data" );
		for( Source source : new SourceManager( con ).getSourceList( mid ) )
		{
			Element row = createElement( data, "row" );
			row.setAttribute( "id", String.valueOf( source.getId() ) );
			row.setAttribute( "title", source.getTitle() );
			row.setAttribute( "type", source.getType() == Source.TYPE_FTP ? "FTP" : source.getType() == Source.TYPE_FILE ? "Файл" : String.valueOf( source.getType() ) );
			row.setAttribute( "host", source.getType() == Source.TYPE_FTP ? source.getHost() : "" );
			row.setAttribute( "path", source.getPath() );
		}
	}
}
