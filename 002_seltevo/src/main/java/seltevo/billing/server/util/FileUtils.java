package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Licence data for the request path. The kernel licence lives in the server settings under
 * lic.kernel (encrypted; the firm's title is one of its fields, see the licence view). This
 * build holds no key that could check a licence, so none is ever taken as valid.
 */
public class FileUtils
{
	private static final FileUtils fileUtils = new FileUtils();

	public static FileUtils getFileUtils()
	{
		return fileUtils;
	}

	/**
	 * Licence check made on each request: null for a valid licence, otherwise the note the
	 * reply shows.
	 */
	public String normalize0()
	{
		Setup setup = Setup.getSetup();
		String licence = setup != null ? setup.get( "lic.kernel", null ) : null;
		if( Utils.isBlankString( licence ) )
		{
			return "Лицензия не найдена (параметр lic.kernel в настройках сервера).";
		}
		return "Лицензия не может быть проверена.";
	}

	/**
	 * Title of the licensed firm; null, as it is known only from a checked licence.
	 */
	public String getFirmTitle()
	{
		return null;
	}
}
