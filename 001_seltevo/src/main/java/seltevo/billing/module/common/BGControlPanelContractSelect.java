package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

import seltevo.billing.module.admin.DialogContractSelect;

/**
 * Choice of contracts among those open in the main window: the titles are shown, the button opens
 * a DialogContractSelect. getContracts gives the ids, comma separated.
 */
public class BGControlPanelContractSelect
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final boolean showOKCancel;
	private final boolean singleSelection;

	private JFrame frame = null;
	private String contracts = "";
	private BGTextField titles = new BGTextField();
	private BGButton selectButton = new BGButton( "..." );
	private BGButton clearButton = new BGButton( "X" );

	/**
	 * @param showOKCancel the dialog has "Ok" and "Отмена"; without them the contracts checked
	 * when it is closed are taken
	 */
	public BGControlPanelContractSelect( boolean showOKCancel )
	{
		this( showOKCancel, false, false );
	}

	/**
	 * @param showOKCancel the dialog has "Ok" and "Отмена"; without them the contracts checked
	 * when it is closed are taken
	 * @param singleSelection only one contract can be chosen
	 * @param clearButton a button that clears the choice
	 */
	public BGControlPanelContractSelect( boolean showOKCancel, boolean singleSelection, boolean clearButton )
	{
		super( new GridBagLayout() );
		this.showOKCancel = showOKCancel;
		this.singleSelection = singleSelection;

		titles.setEditable( false );
		selectButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		selectButton.setToolTipText( singleSelection ? "Выбрать договор" : "Выбрать договоры" );
		this.clearButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		this.clearButton.setToolTipText( "Очистить" );
		this.clearButton.setVisible( clearButton );

		add( titles, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( selectButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
		add( this.clearButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );

		selectButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				select();
			}
		} );
		this.clearButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setContracts( "", "" );
			}
		} );
	}

	/**
	 * The frame is the owner of the dialog.
	 */
	public void init( JFrame frame, String module, int mid )
	{
		this.frame = frame;
	}

	private void select()
	{
		DialogContractSelect dialog = new DialogContractSelect( frame, showOKCancel, singleSelection, null );
		String result = dialog.showDialog();
		if( !showOKCancel || "ok".equals( result ) )
		{
			String[] selected = dialog.getSelected();
			setContracts( selected[0], selected[1] );
		}
		dialog.dispose();
	}

	/**
	 * Ids of the chosen contracts, comma separated ("" for none).
	 */
	public String getContracts()
	{
		return contracts;
	}

	/**
	 * @param ids contract ids, comma separated
	 * @param title the text shown for them
	 */
	public void setContracts( String ids, String title )
	{
		contracts = ids == null ? "" : ids;
		titles.setText( title == null ? "" : title );
		titles.setCaretPosition( 0 );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		selectButton.setEnabled( enabled );
		clearButton.setEnabled( enabled );
	}
}
