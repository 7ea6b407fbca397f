package seltevo.billing.server.loadtest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import seltevo.billing.server.load.LoadOut;
import seltevo.billing.server.load.ZipLoadIn;

/**
 * Loader of a test module (server package seltevo.billing.server.loadtest): each line of an hour's file becomes a
 * row of the table load_test the test makes.
 */
public class BaseLoader
	extends seltevo.billing.server.load.BaseLoader
{
	@Override
	public ZipLoadIn getZipLoadIn( File file )
		throws Exception
	{
		return new ZipLoadIn( this, file )
		{
			private final BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );

			@Override
			public Object getRecord()
				throws Exception
			{
				return reader.readLine();
			}
		};
	}

	@Override
	public LoadOut getDBLoadOut()
	{
		return new LoadOut( this )
		{
			private PreparedStatement ps;

			@Override
			public void prepareInsert( Connection con )
				throws Exception
			{
				ps = con.prepareStatement( "INSERT INTO load_test (line) VALUES (?)" );
			}

			@Override
			public void addRecord( Object record )
			{
				try
				{
					ps.setString( 1, (String)record );
					ps.executeUpdate();
				}
				catch( Exception e )
				{
					throw new IllegalStateException( e );
				}
			}
		};
	}
}
