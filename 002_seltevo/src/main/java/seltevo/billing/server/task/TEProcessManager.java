/*
 * Maps text commands from the inherited process manager onto the task executer. The commands query
 * status, switch between work, suspended and finished states, reload tasks, toggle debug, run
 * garbage collection and return system or Java properties. The constructor sets the port before
 * calling start.
 */
package seltevo.billing.server.task;

import seltevo.billing.server.TaskExecuter;
import seltevo.billing.server.util.manager.ProcessManager;

import ru.seltevo.common.Utils;

/**
 * menedger dla konsolowogo utiliti
 */
public class TEProcessManager extends ProcessManager
{
	private TaskExecuter taskExecuter=null;
	
	public TEProcessManager( TaskExecuter te, int port )
	{
		taskExecuter=te;
		this.port=port;
		System.out.println("Starting TEProccessManager on "+port);
		start();
	}

	/** Obsluga komend od menagera */
	@Override
	protected String executeCommand( String command )
	{
		// An unmatched command returns this text with the command appended. Matching is exact and
		// case-sensitive.
		String result="TEProccessManager => Unknown command : "+command;
		if(command.equals("status"))
		{
			result=taskExecuter.getStatusString();
		}
		else
		if(command.equals("resume"))
		{
			taskExecuter.setStatus(TaskExecuter.STATUS_WORK);
			result="ok";
		}
		else
		if(command.equals("pause"))
		{
			taskExecuter.setStatus(TaskExecuter.STATUS_SUSPENDED);
			result="ok";
		}
		else
		if(command.equals("stop"))
		{
			taskExecuter.setStatus(TaskExecuter.STATUS_FINISHED);
			result="ok";
			try
			{
				s.close(); // zabijamy siebie
			}
			catch(Exception e) {}
			// Clearing run stops the inherited loop. Errors from closing s are ignored, so the
			// flag is still cleared.
			run=false;
		}
		else
		if(command.equals("reload"))
		{
			// The previous status is saved and restored after the reload, so a suspended executer
			// stays suspended.
			int status=taskExecuter.getStatus();
			taskExecuter.setStatus(TaskExecuter.STATUS_SUSPENDED);
			taskExecuter.reloadTasks();
			result="ok";
			taskExecuter.setStatus(status);			
		}
		else
		if(command.equals("gc"))
		{
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			result=" System.gc() was invoked";
		}
		else
		if(command.equals("debug=on"))
		{
			taskExecuter.setDebug( true );
			result="ok";
		}
		else
		if(command.equals("debug=off"))
		{
			taskExecuter.setDebug( false );
			result="ok";
		}
		else
		if(command.equals("sysvar"))
		{
			result=Utils.getSystemVariables();
		}
		else
		if(command.equals("javavar"))
		{
			result=Utils.getJavaProperties();
		}
 
		return result;
	}
}
