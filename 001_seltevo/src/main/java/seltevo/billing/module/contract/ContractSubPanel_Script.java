package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Behaviour scripts of the contract: the scripts bound to it and the log of their runs, as two
 * tabs. Loading and item actions go to the selected tab.
 */
public class ContractSubPanel_Script extends ContractSubPanel
{
	private JTabbedPane tabbedPane = new JTabbedPane();
	private ContractScriptPanel scriptPanel = new ContractScriptPanel();
	private ContractScriptLogPanel logPanel = new ContractScriptLogPanel();

	public ContractSubPanel_Script()
	{
		jbInit();
	}

	private void jbInit()
	{
		tabbedPane.add( scriptPanel, "Скрипты" );
		tabbedPane.add( logPanel, "Лог выполнения" );
		// A tab is loaded when it is selected.
		tabbedPane.addChangeListener( new ChangeListener()
		{
			@Override
			public void stateChanged( ChangeEvent e )
			{
				setData();
			}
		} );
		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private BGPanel getSelectedPanel()
	{
		return (BGPanel)tabbedPane.getSelectedComponent();
	}

	@Override
	public void init( ContractEditor editor )
	{
		super.init( editor );
		scriptPanel.init( parentFrame, module, mid );
		logPanel.init( parentFrame, module, mid );
	}

	@Override
	public void setData()
	{
		getSelectedPanel().setContractId( cid );
		getSelectedPanel().setData();
	}

	@Override
	public void newItem()
	{
		getSelectedPanel().newItem();
	}

	@Override
	public void editItem()
	{
		getSelectedPanel().editItem();
	}

	@Override
	public void deleteItem()
	{
		getSelectedPanel().deleteItem();
	}
}
