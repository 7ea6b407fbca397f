package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.XMLUtils;

/**
 * The script library id (scriptLibrary), or with revision only its revision.
 */
public class ActionScriptLibraryGet
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		ScriptLibrary library = new ScriptLibraryManager( con ).get( "id", getIntParameter( "id", -1 ) );
		if( library == null )
		{
			throw new BGException( "Библиотека не найдена" );
		}
		XMLUtils.marshal( getIntParameter( "revision", 0 ) > 0 ? library.getRevision() : library, rootNode );
	}
}
