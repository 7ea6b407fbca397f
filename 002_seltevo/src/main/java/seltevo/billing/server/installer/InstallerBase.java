package seltevo.billing.server.installer;

import java.io.File;
import java.util.List;

/**
 * Base of the installers started by ModuleInstaller: installing one module zip and updating the
 * whole system from a folder of module zips.
 */
public abstract class InstallerBase
{
	/**
	 * Installs one module zip; files the install overwrote are added to replacedFiles.
	 */
	protected static void installModule( File zip, boolean mandatory, List<String> replacedFiles )
	{
		new InstallerModule( zip, mandatory, replacedFiles );
	}
}
