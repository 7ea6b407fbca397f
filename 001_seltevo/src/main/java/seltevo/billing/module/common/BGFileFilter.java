package seltevo.billing.module.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by extension. Extensions are separated by "|", with or without the dot,
 * e.g. "html|htm" or ".txt"; case is ignored. Folders always pass.
 */
public class BGFileFilter
	extends FileFilter
{
	private final String[] extensions;
	private final String description;

	public BGFileFilter( String extensions, String description )
	{
		this.extensions = extensions.split( "\\|" );
		for( int i = 0; i < this.extensions.length; i++ )
		{
			String ext = this.extensions[i].trim().toLowerCase();
			this.extensions[i] = ext.startsWith( "." ) ? ext : "." + ext;
		}
		this.description = description;
	}

	@Override
	public boolean accept( File file )
	{
		if( file.isDirectory() )
		{
			return true;
		}
		String name = file.getName().toLowerCase();
		for( String ext : extensions )
		{
			if( name.endsWith( ext ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
