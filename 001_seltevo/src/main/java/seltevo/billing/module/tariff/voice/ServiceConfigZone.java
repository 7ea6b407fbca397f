package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.tariff.voice.table.ZoneModel;
import seltevo.billing.module.tariff.voice.table.ZoneNode;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Zones of one zone map: the tree of geographic codes with the zone number the map gives each
 * code. A code without a zone of its own takes the zone of its nearest parent that has one. The
 * panel is a card of ServiceConfigZoneMap; "back" shows the map list card again.
 */
public class ServiceConfigZone extends BGPanel
{
	private ZoneModel model = new ZoneModel();
	private JTreeTable tree = new JTreeTable( model );
	private JLabel titleLabel = new JLabel();
	private JPanel editor = new JPanel( new GridBagLayout() );
	private JLabel codeLabel = new JLabel();
	private IntTextField zoneField = new IntTextField();
	private ZoneNode editNode;

	public ServiceConfigZone()
	{
		setLayout( new GridBagLayout() );
		model.init( tree.getTree() );

		JButton back = new JButton( "К списку карт" );
		back.setMargin( new Insets( 2, 5, 2, 5 ) );
		back.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				editor.setVisible( false );
				Container parent = getParent();
				((CardLayout)parent.getLayout()).show( parent, "table" );
			}
		} );

		zoneField.setColumns( 6 );
		zoneField.setMinValue( 0 );
		editor.setBorder( new BGTitleBorder( " Зона кода " ) );
		editor.add( codeLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		editor.add( new JLabel( "Зона:" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		editor.add( zoneField, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		editor.add( okCancel, new GridBagConstraints( 0, 1, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		okCancel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				stopEdit( "ok".equals( e.getActionCommand() ) );
			}
		} );
		editor.setVisible( false );

		add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( back, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( tree ), new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( editor, new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		tree.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					editItem();
				}
			}
		} );
	}

	public void setTitle( String title )
	{
		titleLabel.setText( "Карта зон: " + Utils.maskNull( title ) );
	}

	private Request newRequest( String action )
	{
		Request req = new Request();
		req.setModule( "tariff.voice" );
		req.setModuleID( mid );
		req.setAction( action );
		req.setAttribute( "id", getID() );
		return req;
	}

	/**
	 * Loads the code tree with the map's zones; the reply holds nested "n" elements.
	 */
	public void setData()
	{
		editor.setVisible( false );
		model.load( getInputStream( newRequest( "MapZone" ) ) );
		tree.getTree().expandRow( 0 );
		tree.updateUI();
	}

	private ZoneNode getSelectedNode()
	{
		TreePath path = tree.getTree().getSelectionPath();
		if( path == null )
		{
			return null;
		}
		ZoneNode node = (ZoneNode)path.getLastPathComponent();
		return Utils.notBlankString( node.code ) ? node : null;
	}

	public void newItem()
	{
		editItem();
	}

	/**
	 * Opens the zone field for the selected code.
	 */
	public void editItem()
	{
		editNode = getSelectedNode();
		if( editNode == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите код!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		codeLabel.setText( editNode.toString() );
		zoneField.setText( editNode.zoneId > 0 ? String.valueOf( editNode.zoneId ) : "" );
		editor.setVisible( true );
	}

	private void stopEdit( boolean save )
	{
		if( save )
		{
			if( zoneField.getValue() <= 0 )
			{
				JOptionPane.showMessageDialog( this, "Укажите номер зоны больше нуля!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}
			Request req = newRequest( "MapZoneUpdate" );
			req.setAttribute( "code", editNode.code );
			req.setAttribute( "zone", zoneField.getValue() );
			if( !ClientUtils.checkStatus( this, getDocument( req ) ) )
			{
				return;
			}
			editNode.zoneId = (int)zoneField.getValue();
			editNode.zone = String.valueOf( editNode.zoneId );
			tree.updateUI();
		}
		editor.setVisible( false );
	}

	/**
	 * Removes the zone of the selected code, so it takes its parent's zone again.
	 */
	public void deleteItem()
	{
		ZoneNode node = getSelectedNode();
		if( node == null || node.zoneId <= 0 )
		{
			JOptionPane.showMessageDialog( this, "Выберите код с зоной!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( JOptionPane.showConfirmDialog( this, "Удалить зону кода " + node.code + "?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
		{
			Request req = newRequest( "MapZoneDelete" );
			req.setAttribute( "code", node.code );
			if( ClientUtils.checkStatus( this, getDocument( req ) ) )
			{
				node.zoneId = 0;
				node.zone = null;
				tree.updateUI();
			}
		}
	}
}
