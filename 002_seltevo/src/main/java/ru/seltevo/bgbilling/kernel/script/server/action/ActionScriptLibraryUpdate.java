package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Saves a script library (id -1: a new one) and returns its revision; with validate only checks
 * the text and sets validationError and its position as the editors read them.
 */
public class ActionScriptLibraryUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		ScriptLibrary library = new ScriptLibrary();
		library.setId( getIntParameter( "id", -1 ) );
		library.setName( getParameter( "name", "" ) );
		library.setTitle( getParameter( "title", "" ) );
		library.setScript( getParameter( "script", "" ) );
		library.setUserId( userID );
		if( Utils.isBlankString( library.getName() ) )
		{
			throw new BGException( "Не указано имя библиотеки!" );
		}

		if( getIntParameter( "validate", -1 ) > 0 )
		{
			try
			{
				ScriptInstance.validateScript( library );
			}
			catch( ScriptInstance.ValidationException e )
			{
				rootNode.setAttribute( "validationError", e.getMessage() );
				rootNode.setAttribute( "validationErrorEndLine", String.valueOf( e.getEndLine() ) );
				rootNode.setAttribute( "validationErrorEndColumn", String.valueOf( e.getEndColumn() ) );
			}
			return;
		}
		new ScriptLibraryManager( con ).update( library );
		XMLUtils.marshal( library.getRevision(), rootNode );
	}
}
