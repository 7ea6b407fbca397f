package seltevo.billing.server.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the whole system: installs every module zip found in the folder "update" under the
 * working folder, in name order. Each zip is installed as mandatory, so modules already
 * installed are replaced by the new version.
 */
public class Update
	extends InstallerBase
{
	private static final String UPDATE_DIR = "update";

	public Update()
	{
		File dir = new File( UPDATE_DIR );
		File[] zips = dir.listFiles( ( d, name ) -> name.endsWith( ".zip" ) );
		if( zips == null || zips.length == 0 )
		{
			System.out.println( "No module zips found in " + dir.getAbsolutePath() );
			return;
		}

		Arrays.sort( zips );
		List<String> replacedFiles = new ArrayList<String>();
		for( File zip : zips )
		{
			System.out.println( "Updating from " + zip.getName() + "..." );
			installModule( zip, true, replacedFiles );
		}
		InstallerModule.replacedReport( replacedFiles );
	}
}
