package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A PrintStream that sends each written line to log4j instead of the console.
 */
public class LoggingPrintStream
	extends PrintStream
{
	/** Set while this thread logs a line, so output from an appender goes to the original stream. */
	private static final ThreadLocal<Boolean> logging = new ThreadLocal<Boolean>();

	private final PrintStream original;
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingPrintStream( PrintStream original, Logger logger, Level level )
	{
		super( original, true );
		this.original = original;
		this.logger = logger;
		this.level = level;
	}

	/** System.out goes to logger "stdout" at INFO, System.err to logger "stderr" at ERROR. */
	public static void assignToOutput()
	{
		System.setOut( new LoggingPrintStream( System.out, Logger.getLogger( "stdout" ), Level.INFO ) );
		System.setErr( new LoggingPrintStream( System.err, Logger.getLogger( "stderr" ), Level.ERROR ) );
	}

	@Override
	public synchronized void write( int b )
	{
		if( b == '\n' )
		{
			logLine();
		}
		else if( b != '\r' )
		{
			line.write( b );
		}
	}

	@Override
	public synchronized void write( byte[] buf, int off, int len )
	{
		for( int i = off; i < off + len; i++ )
		{
			write( buf[i] );
		}
	}

	private void logLine()
	{
		String text = line.toString();
		line.reset();
		if( Boolean.TRUE.equals( logging.get() ) )
		{
			original.println( text );
			return;
		}
		logging.set( Boolean.TRUE );
		try
		{
			logger.log( level, text );
		}
		finally
		{
			logging.remove();
		}
	}
}
