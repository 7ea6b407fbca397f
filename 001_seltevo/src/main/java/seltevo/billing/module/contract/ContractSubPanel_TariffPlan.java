/*
 * Shows four tariff editors as tabs and forwards every data and item action to whichever tab is
 * selected, treating it as a BGPanel. Switching tabs reloads the newly selected tab through
 * setData, which first hands it the current contract id cid. init has to run with the contract
 * editor before any data loads, because that is where each child editor receives parentFrame,
 * module and mid.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;

public class ContractSubPanel_TariffPlan extends ContractSubPanel
{
	private JTabbedPane tabbedPane = new JTabbedPane();

	private ContractCommonTariff commonTariff = new ContractCommonTariff();
	private ContractPersonalTariff privateTariff = new ContractPersonalTariff();
	private ContractTariffGroup groupTariff = new ContractTariffGroup();
	private ContractTariffOptionEditor tariffOption = new ContractTariffOptionEditor();

	public ContractSubPanel_TariffPlan()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		// The order of these calls fixes the tab indexes, from 0 for the global tariffs up to 3
		// for the tariff group.
		tabbedPane.add(commonTariff, "Глобальные тарифы");
		tabbedPane.add(privateTariff, "Персональные тарифы");
		tabbedPane.add(tariffOption, "Тарифные опции");
		tabbedPane.add(groupTariff, "Группа тарифов");
		// The listener is registered after the tabs are added, so the selection made by the first
		// add does not call setData before init has run.
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				setData();
			}
		});
		setLayout(new GridBagLayout());
		add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

    private BGPanel getSelectedPanel()
    {
        // Every tab added in jbInit has to be a BGPanel subtype, or this cast throws
        // ClassCastException.
        return (BGPanel) tabbedPane.getSelectedComponent();
    }

    public void setData()
	{
        // The contract id is pushed on every reload, so a tab always queries the contract this
        // panel currently holds.
        getSelectedPanel().setContractId( cid );
        getSelectedPanel().setData();
	}

    public void setDocument(Document doc)
    {
        getSelectedPanel().setDocument( doc );
    }

    public void newItem()
    {
        getSelectedPanel().newItem();
    }

    public void editItem()
    {
        getSelectedPanel().editItem();
    }

    public void deleteItem()
    {
        getSelectedPanel().deleteItem();
    }

    public void init(ContractEditor editor)
	{
		super.init(editor);
		// Each child editor receives the inherited parentFrame, module and mid as they stand after
		// super.init.
		commonTariff.init(parentFrame, module, mid);
		privateTariff.init(parentFrame, module, mid);
		groupTariff.init(parentFrame, module, mid);
		tariffOption.init( parentFrame, module, mid );
	}
}
