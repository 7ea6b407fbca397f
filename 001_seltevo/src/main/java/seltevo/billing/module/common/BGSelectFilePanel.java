package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A file path with a button that opens a file chooser.
 */
public class BGSelectFilePanel
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Component parent;
	/** JFileChooser.OPEN_DIALOG, SAVE_DIALOG or CUSTOM_DIALOG (approve button "Выбрать"). */
	private final int dialogType;

	private BGTextField path = new BGTextField();
	private BGButton chooseButton = new BGButton( "..." );
	private File currentDir = null;

	/**
	 * A chooser that serves both to open and to save a file.
	 */
	public BGSelectFilePanel()
	{
		this( null, JFileChooser.CUSTOM_DIALOG, true );
	}

	/**
	 * @param save the chooser saves a file when true, opens one when false
	 */
	public BGSelectFilePanel( Component parent, boolean save )
	{
		this( parent, save, true );
	}

	/**
	 * @param save the chooser saves a file when true, opens one when false
	 * @param editable the path can also be typed in
	 */
	public BGSelectFilePanel( Component parent, boolean save, boolean editable )
	{
		this( parent, save ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG, editable );
	}

	private BGSelectFilePanel( Component parent, int dialogType, boolean editable )
	{
		super( new GridBagLayout() );
		this.parent = parent;
		this.dialogType = dialogType;

		path.setEditable( editable );
		chooseButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		chooseButton.setToolTipText( "Выбрать файл" );

		add( path, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( chooseButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );

		chooseButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				choose();
			}
		} );
	}

	private void choose()
	{
		File selected = getSelectedFile();
		JFileChooser chooser = new JFileChooser( selected != null && selected.getParentFile() != null ? selected.getParentFile() : currentDir );
		if( selected != null )
		{
			chooser.setSelectedFile( selected );
		}
		Component owner = parent != null ? parent : this;
		int result;
		if( dialogType == JFileChooser.SAVE_DIALOG )
		{
			result = chooser.showSaveDialog( owner );
		}
		else if( dialogType == JFileChooser.OPEN_DIALOG )
		{
			result = chooser.showOpenDialog( owner );
		}
		else
		{
			result = chooser.showDialog( owner, "Выбрать" );
		}
		if( result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null )
		{
			currentDir = chooser.getCurrentDirectory();
			path.setText( chooser.getSelectedFile().getAbsolutePath() );
		}
	}

	/**
	 * The file chosen or typed, or null when the path is empty.
	 */
	public File getSelectedFile()
	{
		String text = path.getText().trim();
		return text.length() == 0 ? null : new File( text );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		path.setEnabled( enabled );
		chooseButton.setEnabled( enabled );
	}
}
