package seltevo.billing.module.common;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.module.admin.TransferManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.common.XMLUtils;

/**
 * Checks the client's modules and plugins against those installed on the server (module
 * "installer", actions GetInstalledModules and GetInstalledPlugins). The server has no action that
 * hands out client archives, so the client cannot install anything itself: differences are shown
 * to the user, who gets a new client build from the administrator.
 */
public class Updater
{
	private Component owner;
	private String module;
	private int mid;

	/**
	 * @param owner window over which messages are shown (null or a non-component: none)
	 * @param module module of the installer actions
	 * @param mid module instance id
	 */
	public void init( Object owner, String module, int mid )
	{
		this.owner = owner instanceof Component ? (Component)owner : null;
		this.module = module;
		this.mid = mid;
	}

	/**
	 * Compares the versions and shows what differs. With force the result is also shown when all
	 * matches.
	 *
	 * @return true when modules were installed and the client must restart; always false here,
	 *         since nothing can be installed
	 */
	public boolean updateModules( boolean force )
	{
		List<String> differences = new ArrayList<String>();

		Document doc = request( "GetInstalledModules" );
		if( !ClientUtils.checkStatus( owner, doc ) )
		{
			return false;
		}
		for( Element item : XMLUtils.selectElements( doc, "//installed_modules/item" ) )
		{
			String name = item.getAttribute( "name" );
			VersionInfo client = VersionInfo.getVersionInfo( name );
			String server = item.getAttribute( "version" ) + " (" + item.getAttribute( "build" ) + ")";
			if( client.getVersion().length() == 0 )
			{
				differences.add( name + ": на сервере " + server + ", в клиенте отсутствует" );
			}
			else if( !client.getVersion().equals( item.getAttribute( "version" ) )
					 || !client.getBuildNumber().equals( item.getAttribute( "build" ) ) )
			{
				differences.add( name + ": на сервере " + server + ", в клиенте " + client.getVersion() + " ("
								 + client.getBuildNumber() + ")" );
			}
		}

		doc = request( "GetInstalledPlugins" );
		if( !ClientUtils.checkStatus( owner, doc ) )
		{
			return false;
		}
		Set<String> clientPlugins = BGPluginManagerClient.getManager_2().getPluginsMap().keySet();
		for( Element plugin : XMLUtils.selectElements( doc, "//plugin_list/plugin" ) )
		{
			String id = plugin.getAttribute( "id" );
			if( !clientPlugins.contains( id ) )
			{
				differences.add( "плагин " + id + ": включён на сервере, в клиенте отсутствует" );
			}
		}

		if( differences.size() > 0 )
		{
			StringBuilder text = new StringBuilder( "Модули клиента не совпадают с модулями сервера:\n" );
			for( String line : differences )
			{
				text.append( "  " ).append( line ).append( '\n' );
			}
			text.append( "Получите у администратора сборку клиента, соответствующую серверу." );
			JOptionPane.showMessageDialog( owner, text.toString(), "Обновление", JOptionPane.WARNING_MESSAGE );
		}
		else if( force )
		{
			JOptionPane.showMessageDialog( owner, "Модули клиента соответствуют серверу, обновление не требуется.",
										   "Обновление", JOptionPane.INFORMATION_MESSAGE );
		}
		return false;
	}

	private Document request( String action )
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( action );
		if( mid > 0 )
		{
			request.setModuleID( mid );
		}
		return TransferManager.getDocument( request, owner );
	}
}
