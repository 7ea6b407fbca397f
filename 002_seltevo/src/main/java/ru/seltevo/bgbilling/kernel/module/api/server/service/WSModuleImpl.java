package ru.seltevo.bgbilling.kernel.module.api.server.service;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.installer.InstallerModule;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.module.BGModuleManager;
import seltevo.billing.server.service.bean.BGInstalledModule;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.api.common.WSModule;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.InstalledModule;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Module;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.ModuleAddedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Web service of the module instances (endpoint Module in the kernel's module.xml). Adding and
 * deleting work as the service actions UpdateModule and DeleteModule do.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.api.common.WSModule" )
public class WSModuleImpl
	extends AbstractService
	implements WSModule
{
	private static final Logger logger = Logger.getLogger( WSModuleImpl.class );

	@Override
	public List<Module> moduleList()
		throws BGException
	{
		List<Module> result = new ArrayList<Module>();
		String query = "SELECT m.id, m.title, m.name, im.title FROM module AS m"
			+ " LEFT JOIN installed_modules AS im ON im.name=m.name AND im.type='module' ORDER BY m.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Module module = new Module();
				module.setId( rs.getInt( 1 ) );
				module.setTitle( rs.getString( 2 ) );
				module.setName( rs.getString( 3 ) );
				String baseTitle = rs.getString( 4 );
				if( baseTitle != null )
				{
					module.setInstalledModule( new InstalledModule( module.getName(), baseTitle ) );
				}
				result.add( module );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	@Override
	public List<InstalledModule> installedModuleList()
		throws BGException
	{
		List<InstalledModule> result = new ArrayList<InstalledModule>();
		for( BGInstalledModule module : new ModuleAndServiceManager( con ).getInstalledModules( new String[] { "module" } ) )
		{
			result.add( new InstalledModule( module.getName(), module.getTitle() ) );
		}
		return result;
	}

	@Override
	public int moduleAdd( String name, String title )
		throws BGException
	{
		if( name == null || title == null )
		{
			throw new BGIllegalArgumentException();
		}
		int mid;
		try
		{
			checkRestart();

			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO module SET title=?, name=?", Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setString( 1, title );
				ps.setString( 2, name );
				ps.executeUpdate();
				mid = ServerUtils.lastInsertId( ps );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}

		List<BGModule> modules = new ModuleAndServiceManager( con ).getModules( name );
		if( modules.size() > 0 )
		{
			try
			{
				// a module without a server part (pack_server NULL) has no class to init
				String packageServer = modules.get( 0 ).getBaseModule().getPackageServer();
				if( packageServer != null )
				{
					ApplicationModule module = (ApplicationModule)Class.forName( packageServer + ".Module" ).newInstance();
					module.init( con );
				}
				InstallerModule.initModule( con, name, mid );
				BGModuleManager.init( con );
			}
			catch( Exception e )
			{
				logger.error( e.getMessage(), e );
				throw new BGException( e );
			}
		}

		EventProcessor.getInstance().publish( new ModuleAddedEvent( mid, userId ) );
		return mid;
	}

	@Override
	public void moduleUpdate( Module module )
		throws BGException
	{
		if( module == null || module.getId() <= 0 || module.getTitle() == null )
		{
			throw new BGIllegalArgumentException();
		}
		try
		{
			checkRestart();

			try( PreparedStatement ps = con.prepareStatement( "UPDATE module SET title=? WHERE id=?" ) )
			{
				ps.setString( 1, module.getTitle() );
				ps.setInt( 2, module.getId() );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	@Override
	public void moduleDelete( int id )
		throws BGException
	{
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		ModuleAndServiceManager manager = new ModuleAndServiceManager( con );
		if( manager.getServices( id ).size() > 0 )
		{
			throw new BGException( "Невозможно удалить модуль содержащий услуги." );
		}
		BGModule module = manager.getModule( id );
		if( module == null )
		{
			throw new BGException( "Не найден модуль с кодом: " + id );
		}
		ApplicationModule am = module.getBaseModule().getModuleClass();
		if( am == null && module.getBaseModule().getPackageServer() != null )
		{
			throw new BGException( "Не найден ApplicationModule для mid=" + id );
		}

		try
		{
			boolean used;
			try( PreparedStatement ps = con.prepareStatement( "SELECT cid FROM contract_module WHERE mid=? LIMIT 1" ) )
			{
				ps.setInt( 1, id );
				ResultSet rs = ps.executeQuery();
				used = rs.next();
			}
			if( used )
			{
				throw new BGException( "Невозможно удалить модуль, который добавлен к договорам. Удалите данный модуль из "
					+ "всех договоров через Групповые операции." );
			}

			if( am != null )
			{
				am.init( con );
			}
			InstallerModule.uninstallModuleInstance( con, module.getName(), id );
			manager.deleteModule( id );
			manager.deleteModuleEventTypes( id );
			new DispatchManager( con ).deleteReferences( id );
			BGModuleManager.init( con );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Module changes wait for the server restart after a module installation (setup row 20).
	 */
	private void checkRestart()
		throws BGException, SQLException
	{
		if( ServerUtils.getSetupValue( con, "20" ) != null )
		{
			throw new BGException( "Вы не перезагрузили сервер после установки модуля!" );
		}
	}
}
