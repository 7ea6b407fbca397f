package seltevo.billing.module.tariff;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;

/**
 * The tariff tree configurations of the modules, asked from the server (tariff /
 * GetModuleTariffConfig) once per module and kept; null for a module that has no tariff tree.
 */
public class TreesManager
{
	private static final Map<TransferData, TreesManager> managers = new HashMap<TransferData, TreesManager>();

	private final TransferData transferData;
	private final Map<String, ModuleTariffConfig> configs = new HashMap<String, ModuleTariffConfig>();

	private TreesManager( TransferData transferData )
	{
		this.transferData = transferData;
	}

	public static synchronized TreesManager getTreesManager( TransferData transferData, ClientSetup setup )
	{
		TreesManager manager = managers.get( transferData );
		if( manager == null )
		{
			manager = new TreesManager( transferData );
			managers.put( transferData, manager );
		}
		return manager;
	}

	public synchronized ModuleTariffConfig getConfig( String moduleName )
		throws IOException
	{
		if( !configs.containsKey( moduleName ) )
		{
			Request request = new Request();
			request.setModule( "tariff" );
			request.setAction( "GetModuleTariffConfig" );
			request.setAttribute( "moduleName", moduleName );
			request.setAttribute( "ct", "binary" );
			transferData.postData( request );
			byte[] data = transferData.getBytes();
			Document doc = data != null && data.length > 0 ? XMLUtils.parseDocument( new ByteArrayInputStream( data ) ) : null;
			configs.put( moduleName, doc != null ? new ModuleTariffConfig( doc ) : null );
		}
		return configs.get( moduleName );
	}
}
