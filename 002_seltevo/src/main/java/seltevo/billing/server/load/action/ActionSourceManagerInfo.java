package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Data of the source manager tab. Without source_id: the sources of the module (element list).
 * With source_id: an empty list (the client keeps its list) and, for the month year/month, one
 * element per day of the element info with the hour masks v1..v6 (loaded, processed, in the
 * process queue, in the load queue, labelled, zero size). info's use.load is 1 when the module
 * loads data (its server package has a BaseLoader).
 */
public class ActionSourceManagerInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int sourceId = getIntParameter( "source_id", -1 );
		int year = getIntParameter( "year", -1 );
		int month = getIntParameter( "month", -1 );
		if( year <= 0 || month < 1 || month > 12 )
		{
			throw new BGIllegalArgumentException();
		}

		SourceManager manager = new SourceManager( con );
		Element list = createElement( rootNode, "list" );
		if( sourceId <= 0 )
		{
			for( Source source : manager.getSourceList( mid ) )
			{
				Element item = createElement( list, "item" );
				item.setAttribute( "id", String.valueOf( source.getId() ) );
				item.setAttribute( "title", source.getTitle() );
				item.setAttribute( "sourceType", String.valueOf( source.getType() ) );
			}
		}

		Element info = createElement( rootNode, "info" );
		info.setAttribute( "use.load", usesLoad() ? "1" : "0" );
		if( sourceId > 0 )
		{
			int[][] state = manager.getMonthState( sourceId, year, month );
			for( int day = 1; day < state.length; day++ )
			{
				Element item = createElement( info, "day" );
				item.setAttribute( "id", String.valueOf( day ) );
				for( int i = 0; i < 6; i++ )
				{
					item.setAttribute( "v" + (i + 1), String.valueOf( state[day][i] ) );
				}
			}
		}
	}

	private boolean usesLoad()
	{
		BGModule module = new ModuleAndServiceManager( con ).getModule( mid );
		if( module == null || module.getBaseModule().getPackageServer() == null )
		{
			return false;
		}
		try
		{
			Class.forName( module.getBaseModule().getPackageServer() + ".BaseLoader" );
			return true;
		}
		catch( ClassNotFoundException e )
		{
			return false;
		}
	}
}
