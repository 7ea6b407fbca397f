package ru.seltevo.bgbilling.kernel.task.server;

import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Sends the active mail subscriptions (user_dispatch) of open contracts. Each subscription type
 * decides itself whether it sends at the run time. Subscriptions whose addresses the mail server
 * refused are locked.
 */
public class TaskUserDispatchSender
	extends TaskBase
{
	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача отправки подписок.";
	}

	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			DispatchManager manager = new DispatchManager( con );
			List<UserDispatch> failed = new ArrayList<UserDispatch>();
			List<UserDispatch> dispatches = manager.getActrveDispatches();
			log.info( "Dispatches to process: " + dispatches.size() );
			for( UserDispatch dispatch : dispatches )
			{
				try
				{
					dispatch.setTask( this );
					dispatch.send( log, setup, (Calendar)getOperatingTime().clone() );
					if( dispatch.isSendFailed() )
					{
						log.error( "Dispatch " + dispatch.getID() + " locked: " + dispatch.getError() );
						failed.add( dispatch );
					}
				}
				catch( Exception e )
				{
					log.error( "Dispatch " + dispatch.getID() + ": " + e.getMessage(), e );
				}
			}
			if( !failed.isEmpty() )
			{
				manager.lockDispatches( failed );
			}
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
