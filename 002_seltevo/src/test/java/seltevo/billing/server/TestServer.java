package seltevo.billing.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.w3c.dom.Document;

import ru.seltevo.common.XMLUtils;

/**
 * Test helper: the real server started from its own start code (Server start) in another JVM, in a
 * working folder laid out like 002_seltevo/ whose settings point at the test database
 * bgbilling_test (made anew from the shipped schema) and at test ports. Each test class runs in a JVM of its own (see pom.xml) with one server.
 */
public class TestServer
{
	/** Ports and database may be set (-Dtest.http.port, -Dtest.admin.port, -Dtest.db) so that two test runs can share a machine. */
	public static final int HTTP_PORT = Integer.getInteger( "test.http.port", 18080 );
	public static final int ADMIN_PORT = Integer.getInteger( "test.admin.port", 12005 );
	/** Port of the mail server a test may start on this machine (the server's mail.smtp.port). */
	public static final int SMTP_PORT = Integer.getInteger( "test.smtp.port", HTTP_PORT + 7000 );
	public static final String DB = System.getProperty( "test.db", "bgbilling_test" );
	public static final String URL = "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/executer";
	public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/" + DB;

	private static Process process;
	private static File dir;

	public static synchronized void start()
		throws Exception
	{
		if( process != null )
		{
			return;
		}
		File home = new File( "002_seltevo" );
		dir = new File( "target/server-test" );
		copy( new File( home, "data" ).toPath(), new File( dir, "data" ).toPath() );
		copy( new File( home, "webroot" ).toPath(), new File( dir, "webroot" ).toPath() );
		copy( new File( home, "actions" ).toPath(), new File( dir, "actions" ).toPath() );

		Path props = new File( dir, "data/data.properties" ).toPath();
		String text = Files.readString( props )
			.replace( "/bgbilling?", "/" + DB + "?" )
			.replace( "connector.http=*:8080", "connector.http=127.0.0.1:" + HTTP_PORT )
			.replace( "port.admin=2005", "port.admin=" + ADMIN_PORT )
			.replace( "mail.smtp.port=25", "mail.smtp.port=" + SMTP_PORT );
		Files.writeString( props, text );

		createDatabase( DB );

		process = command( "start" ).redirectOutput( new File( dir, "server.log" ) ).start();
		Runtime.getRuntime().addShutdownHook( new Thread( TestServer::stop ) );
		long end = System.currentTimeMillis() + 60000;
		while( System.currentTimeMillis() < end )
		{
			try
			{
				new URL( "http://127.0.0.1:" + HTTP_PORT + "/bgbilling/" ).openStream().close();
				return;
			}
			catch( IOException e )
			{
				if( !process.isAlive() )
				{
					throw new IllegalStateException( "server did not start: see " + dir + "/server.log" );
				}
				Thread.sleep( 300 );
			}
		}
		throw new IllegalStateException( "server did not answer in time" );
	}

	/** Makes the database name anew from the shipped schema. */
	public static void createDatabase( String name )
		throws Exception
	{
		try( Connection con = DriverManager.getConnection( "jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true", "root", "" );
			Statement st = con.createStatement() )
		{
			st.execute( "DROP DATABASE IF EXISTS " + name );
			st.execute( "CREATE DATABASE " + name + " CHARACTER SET utf8mb4" );
			st.execute( "USE " + name );
			st.execute( Files.readString( new File( "002_seltevo/data/bgbilling.sql" ).toPath() ) );
		}
	}

	/** Stops the server with its own "stop" command; true once the process has ended. */
	public static synchronized boolean stop()
	{
		if( process == null )
		{
			return true;
		}
		try
		{
			admin( "stop" );
			boolean ended = process.waitFor( 30, TimeUnit.SECONDS );
			process.destroyForcibly();
			process = null;
			return ended;
		}
		catch( Exception e )
		{
			process.destroyForcibly();
			process = null;
			return false;
		}
	}

	/** Runs "Server ARGS" in the server's working folder and returns what it prints. */
	public static String admin( String... args )
		throws Exception
	{
		Process p = command( args ).redirectErrorStream( true ).start();
		String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1 );
		p.waitFor( 30, TimeUnit.SECONDS );
		return out;
	}

	/** Posts a request as the client does: user, pswd, module, action and the action's own parameters. */
	public static Document request( String user, String pswd, String module, String action, String... params )
		throws Exception
	{
		StringBuilder body = new StringBuilder();
		body.append( "user=" ).append( enc( user ) ).append( "&pswd=" ).append( enc( pswd ) );
		body.append( "&module=" ).append( enc( module ) );
		if( action != null )
		{
			body.append( "&action=" ).append( enc( action ) );
		}
		for( int i = 0; i + 1 < params.length; i += 2 )
		{
			body.append( '&' ).append( enc( params[i] ) ).append( '=' ).append( enc( params[i + 1] ) );
		}
		HttpURLConnection con = (HttpURLConnection)new URL( URL ).openConnection();
		con.setDoOutput( true );
		con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=windows-1251" );
		con.getOutputStream().write( body.toString().getBytes( StandardCharsets.US_ASCII ) );
		try( InputStream in = con.getInputStream() )
		{
			return XMLUtils.parseDocument( new ByteArrayInputStream( in.readAllBytes() ) );
		}
	}

	/** The first column of the query's first row in the test database, or null. */
	public static String value( String query )
		throws Exception
	{
		try( Connection con = connection(); Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery( query ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	/** Runs the statements on the test database (test data that other parts of the program would make). */
	public static void execute( String... statements )
		throws Exception
	{
		try( Connection con = connection(); Statement st = con.createStatement() )
		{
			for( String statement : statements )
			{
				st.execute( statement );
			}
		}
	}

	public static Connection connection()
		throws Exception
	{
		return DriverManager.getConnection( DB_URL, "root", "" );
	}

	private static String enc( String value )
		throws Exception
	{
		return URLEncoder.encode( value, "windows-1251" );
	}

	private static ProcessBuilder command( String... args )
	{
		return program( "seltevo.billing.server.Server", args );
	}

	/** A program of the server (class with main) to start in the server's working folder with its settings. */
	public static ProcessBuilder program( String mainClass, String... args )
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
		cmd.add( "-cp" );
		cmd.add( System.getProperty( "java.class.path" ) );
		cmd.add( mainClass );
		for( String arg : args )
		{
			cmd.add( arg );
		}
		return new ProcessBuilder( cmd ).directory( dir );
	}

	private static void copy( Path from, Path to )
		throws IOException
	{
		try( Stream<Path> paths = Files.walk( from ) )
		{
			for( Path path : (Iterable<Path>)paths::iterator )
			{
				Path target = to.resolve( from.relativize( path ) );
				if( Files.isDirectory( path ) )
				{
					Files.createDirectories( target );
				}
				else
				{
					Files.copy( path, target, StandardCopyOption.REPLACE_EXISTING );
				}
			}
		}
	}
}
