package ru.seltevo.bgbilling.kernel.base.server.ws;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.admin.bgsecure.bean.ModuleAction;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Права пользователей на вызов методов веб-сервисов. Метод ищется в каталогах действий
 * bgsecure (./actions/*.xml) по параметрам module (модуль из адреса сервиса), service (имя
 * сервиса) и method (имя метода); права берутся из тех же групп и пользователей, что и для
 * действий Executer. Проверка включена, как и там, ключом bgsecure.check.
 */
public class PermissionChecker
{
	private static PermissionChecker instance = null;

	private final Setup setup;

	/** найденное в каталоге действие метода: ключ - module|mid|service|method */
	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	private static final class Entry
	{
		/** код модуля для прав: "0", если метод найден в каталоге ядра */
		final String mid;
		/** null - метод в каталогах не описан */
		final ModuleAction action;
		/** ошибка поиска в каталогах */
		final String error;

		Entry( String mid, ModuleAction action, String error )
		{
			this.mid = mid;
			this.action = action;
			this.error = error;
		}
	}

	private PermissionChecker( Setup setup )
	{
		this.setup = setup;
	}

	/**
	 * Only the first call creates the instance; later calls return it as it is.
	 */
	public static synchronized PermissionChecker getInstance( Setup setup )
	{
		if( instance == null )
		{
			instance = new PermissionChecker( setup );
		}
		return instance;
	}

	/**
	 * Forgets the methods found in the catalogues, so they are looked up again after the
	 * catalogues or the modules change.
	 */
	public synchronized void reload()
	{
		entries.clear();
	}

	/**
	 * Returns null when the user may call the method, otherwise the reason. User 1 and methods
	 * that no catalogue describes are always allowed.
	 */
	String checkPermission( Connection con, int userId, String module, int mid, String service, String method )
	{
		if( setup.getInt( "bgsecure.check", -1 ) <= 0 || userId == 1 )
		{
			return null;
		}

		PermitionChecker checker = PermitionChecker.getInstance( setup );
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put( "module", module );
		requestMap.put( "service", service );
		requestMap.put( "method", method );

		Entry entry;
		String key = module + "|" + mid + "|" + service + "|" + method;
		synchronized( this )
		{
			entry = entries.get( key );
			if( entry == null )
			{
				AtomicReference<String> midRef = new AtomicReference<String>( String.valueOf( mid ) );
				try
				{
					ModuleAction action = checker.findAction( requestMap, midRef, userId );
					entry = new Entry( midRef.get(), action, null );
				}
				catch( BaseException e )
				{
					entry = new Entry( null, null, e.getMessage() );
				}
				entries.put( key, entry );
			}
		}

		if( entry.error != null )
		{
			return entry.error;
		}
		if( entry.action == null )
		{
			return null;
		}
		return checker.isActionAllow( requestMap, con, entry.mid, entry.action, userId, 0 );
	}
}
