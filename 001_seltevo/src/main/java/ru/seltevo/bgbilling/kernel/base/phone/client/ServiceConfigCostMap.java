package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Result;

/**
 * Module configuration tab with the call cost maps of a phone module: the list of maps, a form for
 * a map's title and, on double click, the cost tree of the selected map (CostMapTreeEditor). All
 * requests go to the "CostMap" action of the base.phone module.
 */
public class ServiceConfigCostMap
	extends ServiceConfigTabbedPanel
{
	private BGEditor editor = new BGEditor( "table" );
	CostMapTable table;
	private CostMapForm form;
	private CostMapTreeEditor treeEditor;

	public ServiceConfigCostMap()
	{
		setLayout( new BorderLayout() );
		add( editor, BorderLayout.CENTER );
		// leaving a form reloads the list
		editor.addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, this, "setData" ) );
	}

	/**
	 * The forms are added once module and mid are known, because they take their request context
	 * from this panel when they are built.
	 */
	@Override
	public void init( JFrame frame, String module, int mid )
	{
		super.init( frame, module, mid );
		editor.addForm( table = new CostMapTable() );
		editor.addForm( form = new CostMapForm() );
		editor.addForm( treeEditor = new CostMapTreeEditor( this ) );
		setData();
	}

	@Override
	public void setData()
	{
		if( table != null && !editor.isEdit() )
		{
			table.setData();
		}
	}

	/**
	 * While the cost tree of a map is shown, new/edit/delete act on its positions.
	 */
	@Override
	public void newItem()
	{
		if( treeEditor.isShowing() )
		{
			treeEditor.performAction( "new" );
		}
		else
		{
			form.newItem();
		}
	}

	@Override
	public void editItem()
	{
		if( treeEditor.isShowing() )
		{
			treeEditor.performAction( "edit" );
		}
		else
		{
			form.editItem();
		}
	}

	@Override
	public void deleteItem()
	{
		if( treeEditor.isShowing() )
		{
			treeEditor.performAction( "delete" );
			return;
		}
		CostMap costMap = table.model.getSelectedRow();
		if( costMap == null )
		{
			JOptionPane.showMessageDialog( this, "Выберите строку!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		if( JOptionPane.showConfirmDialog( this, "Удалить карту цен?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
		{
			Request req = newRequest( "delete" );
			req.setAttribute( "id", costMap.getId() );
			if( ClientUtils.checkStatus( getDocument( req ) ) )
			{
				setData();
			}
		}
	}

	private Request newRequest( String operation )
	{
		Request req = new Request();
		req.setModule( "base.phone" );
		req.setModuleID( mid );
		req.setAction( "CostMap" );
		req.setAttribute( "operation", operation );
		return req;
	}

	/**
	 * List of the module's cost maps; a double click opens the cost tree of the map.
	 */
	class CostMapTable
		extends BGUPanel
	{
		BGTableModel<CostMap> model = new BGTableModel<CostMap>( "costMap" )
		{
			@Override
			protected void initColumns()
			{
				addColumn( "ID", 60, 60, 80, "id", true );
				addColumn( "Название", -1, 200, -1, "title", true );
			}
		};

		public CostMapTable()
		{
			super( new BorderLayout() );
			setName( "table" );
		}

		@Override
		protected void jbInit()
		{
			BGUTable bguTable = new BGUTable( model );
			bguTable.addMouseListener( new MouseAdapter()
			{
				@Override
				public void mouseClicked( MouseEvent e )
				{
					if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) && model.getSelectedRow() != null )
					{
						treeEditor.setData();
					}
				}
			} );
			add( BGSwingUtilites.wrapBorder( new JScrollPane( bguTable ), " Карты цен " ), BorderLayout.CENTER );
		}

		void setData()
		{
			Result<CostMap> result = getContext().getResponseResult( newRequest( "list" ), CostMap.class );
			if( result != null )
			{
				model.setData( result.getList() );
			}
		}
	}

	/**
	 * Title of a new or existing map.
	 */
	class CostMapForm
		extends BGUPanel
	{
		private BGTextField title = new BGTextField();
		private int currentId = 0;

		public CostMapForm()
		{
			super( new GridBagLayout() );
			setName( "map" );
		}

		@Override
		protected void jbInit()
		{
			add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
			add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		}

		@Override
		protected void initActions()
		{
			newAction( "ok", "Ok", new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					if( title.getText().trim().length() == 0 )
					{
						JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "Введите название", "Ошибка", JOptionPane.ERROR_MESSAGE );
						return;
					}
					Request req = newRequest( "update" );
					req.setAttribute( "id", currentId );
					req.setAttribute( "title", title.getText().trim() );
					if( ClientUtils.checkStatus( getContext().getDocument( req ) ) )
					{
						performActionClose();
					}
				}
			} );
		}

		void newItem()
		{
			currentId = 0;
			title.setText( "" );
			performActionOpen();
		}

		void editItem()
		{
			CostMap costMap = table.model.getSelectedRow();
			if( costMap == null )
			{
				JOptionPane.showMessageDialog( ServiceConfigCostMap.this, "Выберите строку!", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}
			currentId = costMap.getId();
			title.setText( costMap.getTitle() );
			performActionOpen();
		}
	}
}
