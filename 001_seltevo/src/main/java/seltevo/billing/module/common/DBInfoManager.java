package seltevo.billing.module.common;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.contract.ContractTabbedPane;

/**
 * The login profiles (servers) of the client and the connection state of each.
 * <p>
 * Profiles shipped with the client are read from its settings file as server.KEY.title,
 * server.KEY.url, server.KEY.proxyHost and server.KEY.proxyPort; they can't be edited. The
 * user's own profiles, the remembered logins and the default and update servers are kept in the
 * user's settings (see flash): user.server.KEY.*, login.KEY.user, login.KEY.pswd, server.default,
 * server.update.
 */
public class DBInfoManager
{
	private static final Logger logger = Logger.getLogger( DBInfoManager.class );

	private static final String SERVER_PREFIX = "server.";
	private static final String USER_SERVER_PREFIX = "user.server.";
	private static final String LOGIN_PREFIX = "login.";
	private static final String DEFAULT_KEY = "server.default";
	private static final String UPDATE_KEY = "server.update";

	private static DBInfoManager instance;

	private final List<DBInfo> infoList = new ArrayList<DBInfo>();
	/** Keys of the profiles logged in during this run. */
	private final Set<String> authorized = new HashSet<String>();
	/** Open tabs of each profile while another one is active. */
	private final Map<String, List<BGTabPanel>> tabsMap = new HashMap<String, List<BGTabPanel>>();
	private DBInfo activeDBInfo;

	private DBInfoManager()
	{
	}

	public static synchronized DBInfoManager getManager()
	{
		if( instance == null )
		{
			// Set before loading: reading the settings asks for the active profile.
			instance = new DBInfoManager();
			instance.load();
		}
		return instance;
	}

	private void load()
	{
		ClientSetup setup = ClientSetup.getInstance();
		Pattern shipped = Pattern.compile( "server\\.(.+)\\.url" );
		Pattern own = Pattern.compile( "user\\.server\\.(.+)\\.url" );
		for( String key : setup.keySet() )
		{
			Matcher m = shipped.matcher( key );
			if( m.matches() )
			{
				infoList.add( loadInfo( setup, SERVER_PREFIX, m.group( 1 ), false ) );
			}
		}
		for( String key : setup.keySet() )
		{
			Matcher m = own.matcher( key );
			if( m.matches() )
			{
				infoList.add( loadInfo( setup, USER_SERVER_PREFIX, m.group( 1 ), true ) );
			}
		}
	}

	private DBInfo loadInfo( ClientSetup setup, String prefix, String key, boolean local )
	{
		String p = prefix + key + ".";
		DBInfo info = new DBInfo();
		info.setDbServerKey( key );
		info.setDbServerTitle( setup.get( p + "title", key ) );
		info.setDbServerURL( setup.get( p + "url", null ) );
		info.setDbServerProxyHost( setup.get( p + "proxyHost", null ) );
		info.setDbServerProxyPort( setup.get( p + "proxyPort", null ) );
		info.setLocalItem( local );
		String pswd = setup.get( LOGIN_PREFIX + key + ".pswd", null );
		info.setDbServerLogin( setup.get( LOGIN_PREFIX + key + ".user", null ) );
		info.setDbServerPassword( pswd );
		info.setSafe( pswd != null );
		return info;
	}

	/** All profiles, shipped ones first. */
	public List<DBInfo> geInfoLists()
	{
		return infoList;
	}

	/** The profile with this key, or null. */
	public DBInfo getInfo( String key )
	{
		for( DBInfo info : infoList )
		{
			if( info.getDbServerKey() != null && info.getDbServerKey().equals( key ) )
			{
				return info;
			}
		}
		return null;
	}

	public void addServer( DBInfo info )
	{
		infoList.add( info );
	}

	public void removeServer( DBInfo info )
	{
		infoList.remove( info );
		authorized.remove( info.getDbServerKey() );
		tabsMap.remove( info.getDbServerKey() );
	}

	/**
	 * Writes the user's profiles, the remembered logins (only of profiles whose "remember" box is
	 * set), the active profile as the default one and the update server to the user's settings,
	 * and saves them.
	 */
	public void flash()
	{
		ClientSetup setup = ClientSetup.getInstance();
		ClientSetup.Config uc = setup.getUserConfig();
		for( String key : new ArrayList<String>( uc.keySet() ) )
		{
			if( key.startsWith( USER_SERVER_PREFIX ) || key.startsWith( LOGIN_PREFIX ) )
			{
				uc.remove( key );
			}
		}

		for( DBInfo info : infoList )
		{
			String key = info.getDbServerKey();
			if( info.isLocalItem() )
			{
				String p = USER_SERVER_PREFIX + key + ".";
				setValue( uc, p + "title", info.getDbServerTitle() );
				setValue( uc, p + "url", info.getDbServerURL() );
				setValue( uc, p + "proxyHost", info.getDbServerProxyHost() );
				setValue( uc, p + "proxyPort", info.getDbServerProxyPort() );
			}
			if( info.isSafe() )
			{
				setValue( uc, LOGIN_PREFIX + key + ".user", info.getDbServerLogin() );
				setValue( uc, LOGIN_PREFIX + key + ".pswd", info.getDbServerPassword() );
			}
		}

		if( activeDBInfo != null )
		{
			uc.set( DEFAULT_KEY, activeDBInfo.getDbServerKey() );
		}
		setup.saveUserConfig();
	}

	private static void setValue( ClientSetup.Config uc, String key, String value )
	{
		if( value != null )
		{
			uc.set( key, value );
		}
	}

	/** Key of the profile offered first at login: the last one used, else the settings' default. */
	public String getDefaultServerKey()
	{
		return ClientSetup.getInstance().get( DEFAULT_KEY, null );
	}

	public DBInfo getActiveDBInfo()
	{
		return activeDBInfo;
	}

	public void setActiveDBInfo( DBInfo dbInfo )
	{
		activeDBInfo = dbInfo;
	}

	/** Key of the profile the client loads its module updates from, or null. */
	public String getUpdateServerKey()
	{
		return ClientSetup.getInstance().get( UPDATE_KEY, null );
	}

	public boolean isUpdate( DBInfo dbInfo )
	{
		String key = getUpdateServerKey();
		return key != null && dbInfo != null && key.equals( dbInfo.getDbServerKey() );
	}

	public void setUpdate( DBInfo dbInfo )
	{
		ClientSetup.getInstance().getUserConfig().set( UPDATE_KEY, dbInfo.getDbServerKey() );
	}

	public void clearUpdateKey()
	{
		ClientSetup.getInstance().getUserConfig().remove( UPDATE_KEY );
	}

	/** True after a successful connect of this profile until it is disconnected. */
	public boolean isAutorized( DBInfo dbInfo )
	{
		return dbInfo != null && authorized.contains( dbInfo.getDbServerKey() );
	}

	/**
	 * Logs in to the profile's server with its login and password and fills the profile with the
	 * user's menu, toolbar and settings. A refused login or a failed connection is shown to the
	 * user and gives false.
	 */
	public boolean connect( DBInfo dbInfo )
	{
		dbInfo.setProxy();
		// A new link with the URL and login just entered; a bad URL leaves none.
		dbInfo.setConnected( false );
		dbInfo.setConnected( true );
		if( dbInfo.getTransferData() == null )
		{
			showError( "Не задан или неверен URL сервера: " + Utils.maskNull( dbInfo.getDBServerURL() ) );
			return false;
		}

		if( !loadMenuToolBar( dbInfo, true ) )
		{
			dbInfo.setConnected( false );
			return false;
		}

		dbInfo.setServerPluginSet( loadServerPlugins( dbInfo ) );
		BGPluginManagerClient.getManager_2().setPluginsOnServer( dbInfo.getServerPluginSet() );
		authorized.add( dbInfo.getDbServerKey() );
		return true;
	}

	/** Forgets the login of the profile: the next use asks for it again. */
	public void disconnect( DBInfo dbInfo )
	{
		authorized.remove( dbInfo.getDbServerKey() );
		dbInfo.setConnected( false );
	}

	/** Asks the server for the profile's menu and toolbar again (no note is shown). */
	public void setMenuToolBarData( DBInfo dbInfo )
	{
		loadMenuToolBar( dbInfo, false );
	}

	/**
	 * Module "admin", action "MenuAndToolBar": the reply root carries laf, timeZone, firmTitle and
	 * user, and holds the element "params", the menu root and the toolbar root. Status "error" is
	 * a refused login; status "message" is a note of the server (shown if showNote), and the data
	 * still counts.
	 */
	private boolean loadMenuToolBar( DBInfo dbInfo, boolean showNote )
	{
		Request request = new Request();
		request.setModule( "admin" );
		request.setAction( "MenuAndToolBar" );

		Document doc = post( dbInfo, request );
		if( doc == null )
		{
			return false;
		}

		Element root = doc.getDocumentElement();
		String status = root.getAttribute( "status" );
		if( "error".equals( status ) )
		{
			showError( Utils.getMessage( doc ) );
			return false;
		}
		if( "message".equals( status ) && showNote )
		{
			JOptionPane.showMessageDialog( getParent(), Utils.getMessage( doc ), "Сообщение", JOptionPane.INFORMATION_MESSAGE );
		}

		String laf = root.getAttribute( "laf" );
		dbInfo.setLookAndFeel( Utils.notBlankString( laf ) ? laf : null );
		String timeZone = root.getAttribute( "timeZone" );
		dbInfo.setTimeZone( Utils.notBlankString( timeZone ) ? TimeZone.getTimeZone( timeZone ) : TimeZone.getDefault() );
		dbInfo.setFirmTitle( root.getAttribute( "firmTitle" ) );
		String user = root.getAttribute( "user" );
		dbInfo.setUser( Utils.notBlankString( user ) ? user : dbInfo.getDbServerLogin() );

		// After "params" the server puts the menu root, then the toolbar root; either is left out
		// when the server fails to build it.
		Node params = null;
		List<Element> roots = new ArrayList<Element>();
		for( Element e : XMLUtils.elements( root.getChildNodes() ) )
		{
			if( "params".equals( e.getNodeName() ) )
			{
				params = e;
			}
			else
			{
				roots.add( e );
			}
		}
		Node menu = null;
		Node toolBar = null;
		if( roots.size() > 1 )
		{
			menu = roots.get( 0 );
			toolBar = roots.get( 1 );
		}
		else if( roots.size() == 1 )
		{
			if( XMLUtils.selectNode( roots.get( 0 ), "menu" ) != null )
			{
				menu = roots.get( 0 );
			}
			else
			{
				toolBar = roots.get( 0 );
			}
		}
		dbInfo.setParamsNode( params );
		dbInfo.setMenuBarNode( menu );
		dbInfo.setToolBarNode( toolBar );
		return true;
	}

	/**
	 * Plugins enabled on the server (module "admin.plugincfg", action "GetPlugins": f4 is the
	 * name, f3 the state). A refused request gives an empty set.
	 */
	private Set<String> loadServerPlugins( DBInfo dbInfo )
	{
		Set<String> plugins = new HashSet<String>();
		Request request = new Request();
		request.setModule( "admin.plugincfg" );
		request.setAction( "GetPlugins" );
		try
		{
			TransferData td = dbInfo.getTransferData();
			td.postData( request );
			Document doc = td.getDocument();
			if( doc != null && !"error".equals( doc.getDocumentElement().getAttribute( "status" ) ) )
			{
				for( Element row : XMLUtils.selectElements( doc, "/data/table/data/row" ) )
				{
					if( "включен".equals( row.getAttribute( "f3" ) ) )
					{
						plugins.add( row.getAttribute( "f4" ) );
					}
				}
			}
		}
		catch( Exception e )
		{
			logger.error( "Can't read the server's plugins", e );
		}
		return plugins;
	}

	/** Posts through the profile's own link (it need not be active); errors are shown. */
	private Document post( DBInfo dbInfo, Request request )
	{
		Document doc = null;
		try
		{
			TransferData td = dbInfo.getTransferData();
			td.postData( request );
			doc = td.getDocument();
		}
		catch( Exception e )
		{
			logger.error( "Request to " + dbInfo.getDBServerURL() + " failed", e );
			showError( "Ошибка соединения с сервером: " + e.getLocalizedMessage() );
			return null;
		}
		if( doc == null )
		{
			showError( "Ошибка соединения с сервером" );
		}
		return doc;
	}

	/** Keeps the open tabs of the profile while another one is active. */
	public void saveTabs( DBInfo dbInfo )
	{
		ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
		tabsMap.put( dbInfo.getDbServerKey(), pane.getTabList() );
	}

	/** Opens again the tabs kept for the profile. */
	public void loadTabs( DBInfo dbInfo )
	{
		ContractTabbedPane pane = ShellFrame.getFrame().getTabbedPane();
		pane.setTabList( tabsMap.remove( dbInfo.getDbServerKey() ) );
	}

	private static Component getParent()
	{
		return ShellFrame.getFrame();
	}

	private static void showError( String message )
	{
		JOptionPane.showMessageDialog( getParent(), message, "Ошибка", JOptionPane.ERROR_MESSAGE );
	}
}
