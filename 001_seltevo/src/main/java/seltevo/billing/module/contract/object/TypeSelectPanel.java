/*
 * Provides a type picker that reports its choice to a ContractObjectEditor. setData loads the
 * types from TypeList once, guarded by the inherited init flag, and the "show hidden" checkbox
 * clears that flag and loads again with the new filter. OK or a double click passes the selected
 * type id to typeSelected, and Cancel calls typeSelectCanceled.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class TypeSelectPanel
	extends BGPanel
{
	private JCheckBox showHiddenCB = new JCheckBox("Показывать скрытые");
	private JList typeList = new JList();
	/**
	 * Must be set with setContractObjectEditor before OK or Cancel is used, because both
	 * dereference it without a check.
	 */
	private ContractObjectEditor contractObjectEditor;

	public TypeSelectPanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());
		setBorder(new BGTitleBorder(" Выберите объект "));
		showHiddenCB.setSelected(false);
		add(showHiddenCB, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(new JScrollPane(typeList), new GridBagConstraints(0, 1, 2, 1, 1, 1,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		add(okCancel, new GridBagConstraints(0, 2, 2, 1, 1, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		okCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getActionCommand().equals("ok"))
				{
					okPressed();
				}
				else
				{
					cancelPressed();
				}
			}
		});
		typeList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					okPressed();
				}
			}
		});
		showHiddenCB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clears the guard so that the following setData really sends a new request with
				// the changed filter.
				init = false;
				
				setData();
			}
		});
	}

	public void setData()
	{
		if(!init)
		{
			// Marked as loaded before the request is sent, so a failed load is not repeated by
			// later setData calls until the checkbox clears init again.
			init = true;
			Request req = new Request();
			req.setModule(module);
			// The flag is the inverse of the checkbox: unchecked asks for visible types only, and
			// checked asks for all of them.
			req.setAttribute("onlyVisible", !showHiddenCB.isSelected());
			req.setAction("TypeList");
			Document doc = getDocument(req);

			if(ClientUtils.checkStatus(this, doc))
			{
				ClientUtils.buildList(typeList, XMLUtils.getElement(doc, "list"));
			}
		}
	}

	public void setContractObjectEditor(ContractObjectEditor contractObjectEditor)
	{
		this.contractObjectEditor = contractObjectEditor;
	}

	private void okPressed()
	{
		String type = ClientUtils.getIDFromList(typeList);

		// Without a selection an error dialog is shown and the editor is not notified, so
		// double-clicking empty space does nothing else.
		if(type == null)
		{
			JOptionPane.showMessageDialog(this, "Выберите тип!", "Ошибка",
				JOptionPane.ERROR_MESSAGE);

			return;
		}
		contractObjectEditor.typeSelected(type);
	}

	private void cancelPressed()
	{
		contractObjectEditor.typeSelectCanceled();
	}
}
