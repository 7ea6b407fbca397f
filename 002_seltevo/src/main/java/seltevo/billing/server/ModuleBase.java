package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Base of the modules' Module classes. A module that keeps nothing per contract needs only
 * getPackages; the rest does nothing here.
 */
public abstract class ModuleBase
	implements ApplicationModule
{
	@Override
	public void start( Context ctx )
		throws NamingException
	{
	}

	@Override
	public void init( Connection con )
		throws SQLException
	{
	}

	@Override
	public void moduleAction( Connection con, int mid, Event event )
		throws SQLException, BGException
	{
	}

	@Override
	public void lockService( Connection con, int mid, Contract contract )
		throws SQLException, BGException
	{
	}

	@Override
	public void unlockService( Connection con, int mid, Contract contract )
		throws SQLException, BGException
	{
	}

	@Override
	public String getStatus( Connection con, int mid, int cid )
		throws SQLException, BGException
	{
		return "";
	}

	@Override
	public List<ModuleEntity> getObjectEntities( Connection con, int mid, int objectId )
		throws SQLException, BGException
	{
		return null;
	}
}
