package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.common.client.BGButtonPanel;

/**
 * Modal dialog choosing which of the open tabs to close. After it is closed with "ok" getTabsList
 * holds the chosen tabs; after "cancel" it is empty.
 */
public class TabbedClose
	extends BGDialog
{
	private final JList tabList = new JList();
	private final Vector<Object> chosen = new Vector<Object>();
	private BGTabPanel[] tabs = new BGTabPanel[0];

	public TabbedClose( JFrame frame )
	{
		super( frame );
		setModal( true );
		setTitle( "Закрытие вкладок" );

		tabList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		tabList.setVisibleRowCount( 12 );

		BGButtonPanel buttons = new BGButtonPanel( BGButtonPanel.SELECTALL, BGButtonPanel.CLEAR, BGButtonPanel.GLUE,
												   BGButtonPanel.OK, BGButtonPanel.CANCEL );
		buttons.addActionListener( this );

		tabList.setBorder( null );
		JScrollPane scroll = new JScrollPane( tabList );
		scroll.setBorder( new BGTitleBorder( " Вкладки для закрытия " ) );

		getContentPane().setLayout( new GridBagLayout() );
		getContentPane().add( scroll, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
															  GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		getContentPane().add( buttons, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
															   GridBagConstraints.HORIZONTAL, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
	}

	/**
	 * Lists the tabs by their titles; all of them start selected.
	 */
	public void setTabsList( BGTabPanel[] tabs )
	{
		this.tabs = tabs;
		DefaultListModel model = new DefaultListModel();
		for( BGTabPanel tab : tabs )
		{
			model.addElement( tab.getTabTitle() );
		}
		tabList.setModel( model );
		if( tabs.length > 0 )
		{
			tabList.setSelectionInterval( 0, tabs.length - 1 );
		}
		pack();
		moveWindowToCenterScreen();
	}

	/**
	 * The tabs chosen for closing.
	 */
	public Vector<Object> getTabsList()
	{
		return chosen;
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		if( "select".equals( command ) )
		{
			if( tabs.length > 0 )
			{
				tabList.setSelectionInterval( 0, tabs.length - 1 );
			}
		}
		else if( "clear".equals( command ) )
		{
			tabList.clearSelection();
		}
		else
		{
			chosen.clear();
			if( "ok".equals( command ) )
			{
				for( int index : tabList.getSelectedIndices() )
				{
					chosen.add( tabs[index] );
				}
			}
			super.actionPerformed( e );
		}
	}
}
