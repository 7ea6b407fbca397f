package ru.seltevo.bgbilling.kernel.base.server.ws;

import seltevo.billing.common.BGException;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.common.model.IdTitle;

/**
 * Базовый класс реализаций веб-сервисов. JaxWS создаёт объект на каждый вызов метода; объект
 * получает соединение с БД (закрывается после вызова) и код модуля из адреса сервиса.
 */
public abstract class AbstractService
{
	/** код модуля из адреса сервиса, 0 - нет */
	protected int mid;

	/** соединение с БД на время вызова */
	protected Connection con;

	/** код пользователя, вызвавшего метод */
	protected int userId;

	protected AbstractService()
	{
		// an object made outside a call (e.g. while the endpoint is modelled) stays empty
		JaxWS.Call call = JaxWS.currentCall();
		if( call != null )
		{
			this.mid = call.mid;
			this.con = call.con;
			this.userId = call.userId;
		}
	}

	/**
	 * Справочник записей clazz на соединении этого вызова.
	 */
	protected <K extends IdTitle> Directory<K> getDirectory( Class<K> clazz, int mid, boolean cached )
		throws BGException
	{
		return ServerDirectoryFactory.newDirectory( clazz, con, mid, cached );
	}
}
