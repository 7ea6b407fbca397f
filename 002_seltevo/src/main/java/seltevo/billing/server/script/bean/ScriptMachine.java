package seltevo.billing.server.script.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractScriptLogManager;
import seltevo.billing.server.script.bean.event.Event;

import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Исполнение функции скрипта поведения на событие (BeanShell).
 * <p>
 * При первом запуске выполняется тело функции (с переменными event, setup, con, conSlave). Если
 * оно объявило метод onEvent( event, setup, con, conSlave ), интерпретатор с ним сохраняется и
 * на каждое событие вызывается только этот метод; иначе тело выполняется заново на каждое
 * событие. Одна машина исполняет события по одному.
 * <p>
 * Отчёт о запуске, если функция что-то вывела, завершилась с ошибкой или получила
 * предупреждения, пишется в журнал скриптов договора log_script_process_yyyyMM.
 */
public class ScriptMachine
{
	private static final Logger log = Logger.getLogger( "script" );

	private static final String METHOD = "onEvent";

	private final ScriptInstance function;
	// the body has run and declared onEvent
	private boolean loaded = false;

	public ScriptMachine( ScriptInstance function )
	{
		this.function = function;
		if( log.isDebugEnabled() )
		{
			log.debug( "Creating script machine for function: " + function );
		}
	}

	/**
	 * Runs the function on the event with a connection of its own.
	 */
	public void runScript( DefaultServerSetup setup, Event event, boolean logProcess )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			runScript( setup, con, event, logProcess );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Runs the function on the event with the caller's connection (conSlave is taken from the
	 * pool). A failure of the function is logged, not thrown. logProcess - write the report to
	 * the contract script log when there is something to report.
	 */
	public synchronized void runScript( DefaultServerSetup setup, Connection con, Event event, boolean logProcess )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream outPrintStream = new PrintStream( out );
		PrintStream errPrintStream = new PrintStream( err );

		StringBuilder warnings = new StringBuilder();
		StringWriter exceptions = new StringWriter();

		long time = System.currentTimeMillis();

		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		try
		{
			try
			{
				runScriptImpl( setup, con, conSlave, event, outPrintStream, errPrintStream, warnings );
			}
			catch( Throwable ex )
			{
				log.error( "Eval error in function " + function + " on " + event + ": " + ex.getMessage(), ex );

				exceptions.append( ex.getMessage() ).append( "\n" );
				ex.printStackTrace( new PrintWriter( exceptions ) );
			}

			long processTime = System.currentTimeMillis() - time;

			outPrintStream.flush();
			errPrintStream.flush();

			if( log.isDebugEnabled() )
			{
				log.debug( "Function " + function + " on " + event + ", process time => " + processTime
					+ (out.size() > 0 ? "\n" + out.toString() : "") );
			}
			if( err.size() > 0 )
			{
				log.error( err.toString() );
			}

			if( logProcess && (out.size() > 0 || err.size() > 0 || exceptions.getBuffer().length() > 0 || warnings.length() > 0) )
			{
				logFunctionProcess( setup, event, out.toString(), err.toString(), exceptions.toString(), warnings.toString(), processTime );
			}
		}
		finally
		{
			ServerUtils.closeConnection( conSlave );
		}
	}

	private void runScriptImpl( DefaultServerSetup setup, Connection con, Connection conSlave, Event event,
								PrintStream outPrintStream, PrintStream errPrintStream, StringBuilder warnings )
		throws Exception
	{
		Interpreter it = function.getInterpreter();

		if( !loaded )
		{
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put( "event", event );
			vars.put( "setup", setup );
			vars.put( "con", con );
			vars.put( "conSlave", conSlave );

			try
			{
				function.eval( outPrintStream, errPrintStream, vars );
			}
			finally
			{
				// the objects of this event must not stay in the kept interpreter
				for( String name : vars.keySet() )
				{
					it.unset( name );
				}
			}

			ScriptInstance.DeprecatedCheker.checkOnDeprecated( it, function, warnings );

			Class<?>[] signature = { event.getClass(), setup.getClass(), Connection.class, Connection.class };
			if( it.getNameSpace().getMethod( METHOD, signature ) == null )
			{
				// no onEvent: the body itself handled the event
				return;
			}
			loaded = true;
		}

		function.invoke( METHOD, new Object[] { event, setup, con, conSlave }, outPrintStream, errPrintStream );
	}

	/**
	 * Writes the report to the month table of the contract script log (created on the first
	 * write of the month).
	 */
	private void logFunctionProcess( DefaultServerSetup setup, Event event, String out, String error, String ex,
									 String warnings, long processTime )
	{
		StringBuilder report = new StringBuilder( out.length() + error.length() + 700 );
		Date completeTime = new Date();

		report.append( "EVENT: " ).append( event )
			.append( "\nCOMPLETE_TIME: " ).append( TimeUtils.format( completeTime, "dd.MM.yy HH:mm:ss" ) )
			.append( "\nPROCESS_TIME: " ).append( processTime ).append( "\n\nOUT:\n" ).append( out );

		if( Utils.notBlankString( error ) )
		{
			report.append( "\n\nERROR:\n" ).append( error );
		}
		if( Utils.notBlankString( ex ) )
		{
			report.append( "\n\nEXCEPTIONS:\n" ).append( ex );
		}
		if( Utils.notBlankString( warnings ) )
		{
			report.append( "\n\nWARNINGS:\n" ).append( warnings );
		}

		String tableName = ServerUtils.getMonthTableName( ContractScriptLogManager.TABLE_PREFIX, completeTime );
		Connection trashCon = setup.getDBTrashOrMasterConnectionFromPool( tableName );
		try
		{
			if( !ServerUtils.tableExists( trashCon, tableName ) )
			{
				setup.checkAndCreatePeriodicTableName( trashCon, tableName, "CREATE TABLE " + tableName
					+ " ( time DATETIME NOT NULL, cid INT NOT NULL, title VARCHAR(250) NOT NULL, data LONGTEXT NOT NULL,"
					+ " KEY cid_time (cid, time) )" );
			}

			try( PreparedStatement ps = trashCon.prepareStatement( "INSERT INTO " + tableName + " (time, cid, title, data) VALUES (?, ?, ?, ?)" ) )
			{
				ps.setTimestamp( 1, TimeUtils.convertDateToTimestamp( completeTime ) );
				ps.setInt( 2, event.getContractID() );
				ps.setString( 3, function.getScript().getTitle() );
				ps.setString( 4, report.toString() );
				ps.executeUpdate();
			}
		}
		catch( Exception e )
		{
			log.error( "Script log not written to " + tableName + ": " + e.getMessage(), e );
		}
		finally
		{
			ServerUtils.closeConnection( trashCon );
		}
	}
}
