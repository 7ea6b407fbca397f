/*
 * Builds the group-operation panel that adds tariff groups to, or removes them from, a batch of
 * contracts. The form has three columns. The left column holds the description, the add/delete
 * choice, the only-missing box and the period. The middle column holds the tariff-group list and
 * the right column holds a comment area. setData fills the list from getTariffGroups, which asks
 * the tariff module once and then reuses the cached element. doItemOperation sends the checked
 * contract ids and the selected list values. In add mode it also requires a start date and sends
 * the period, comment and only-missing flag; redesign hides those controls in delete mode.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AddTariffGroup
		extends ContractGroupOperation.ContractGroupOperationItem
{
	private BGControlPanelPeriod period = new BGControlPanelPeriod();
	private BGControlPanelListSelect tariffGroups = new BGControlPanelListSelect();
	private JTextArea comment = new JTextArea();
	private JCheckBox addOnlyMissing = new JCheckBox("Добавлять только отсутствующие", true);
	private JRadioButton add = new JRadioButton("Добавить", true);
	private JRadioButton delete = new JRadioButton("Удалить", false);
	/**
	 * Wraps the comment area so that redesign can hide the scroll pane and its titled border in
	 * one call.
	 */
	private JPanel commentPanel = new JPanel(new GridBagLayout());

	public AddTariffGroup(){
		super(new GridBagLayout());
	}

	protected void jbInit(){

		JPanel addOrRemovePanel = new JPanel();
		addOrRemovePanel.add(add, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		addOrRemovePanel.add(delete, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		ButtonGroup bg = new ButtonGroup();
		bg.add(add);
		bg.add(delete);
		add.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				redesign();
			}
		});
		delete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				redesign();
			}
		});

		 // Column 0 stacks the description, the radio panel and, in row 2, both the checkbox and
		 // the period. The NORTHWEST and SOUTHEAST anchors place those two in opposite corners of
		 // that single cell.
		 add(getTextArea("Изменяется таблица contract_tariff_group"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		 add(addOrRemovePanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
			  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		 add(addOnlyMissing, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				 GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		 add(period, new GridBagConstraints(0, 2, 1, 1, 0, 0,GridBagConstraints.SOUTHEAST,
		 	  GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0 ,0));
		 // The start date defaults to the current date, so the add-mode check in doItemOperation
		 // passes unless the user clears it.
		 period.setDateCalendar1(new GregorianCalendar());


		tariffGroups.setBorder(new BGTitleBorder(" Группы тарифов "));
		tariffGroups.setMinimumSize(new Dimension(180, 200));
		tariffGroups.setPreferredSize(new Dimension(180, 200));
		// Spans rows 0 to 2. Weights 0.4 and 0.6 split the extra width between the list and the
		// comment panel, and the left column's weight of 0 keeps it at its natural size.
		add(tariffGroups, new GridBagConstraints(1, 0, 1, 3, 0.4, 0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
		  GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		commentPanel.setBorder(new BGTitleBorder(" Комментарий "));

		commentPanel.setMinimumSize(new Dimension(150, 200));
		commentPanel.setPreferredSize(new Dimension(150, 200));
		add(commentPanel, new GridBagConstraints(2, 0, 1, 3, 0.6, 0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
	}

	protected void setData(){
		ClientUtils.buildList(tariffGroups.getList(), getTariffGroups());
	}

	private Element getTariffGroups()
	{
		// A cached element skips the request; on a failed status result stays null, so the next
		// call requests again.
		Element result = elements.get("tariffGroups");
		if(result == null)
		{
			Request req = new Request();
			req.setModule("tariff");
			req.setAction("ListTariffGroups");
			Document doc = TransferManager.getDocument(req);
			if(ClientUtils.checkStatus(doc))
			{
				result = XMLUtils.getElement(doc, "list");
				elements.put("tariffGroups", result);
			}
		}
		return result;
	}

	protected boolean doItemOperation(String checkedCids){
		Request req = new Request();
		req.setModule("contract");
		req.setAction("ContractGroupOperation");
		req.setAttribute("cids", checkedCids);
		// Sent in both modes, so delete also carries the groups selected in the list.
		req.setAttribute("tariff_groups", tariffGroups.getListValues());
		if(add.isSelected()){
			req.setAttribute("type", "addTariffGroup");
			// In add mode an empty start date shows an error and returns false before any request
			// is sent; date2 is not checked.
			if(Utils.isEmptyString(period.getDateString1())){
				JOptionPane.showMessageDialog(this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			req.setAttribute("date1", period.getDateString1());
			req.setAttribute("date2", period.getDateString2());
			req.setAttribute("comment", comment.getText());
			req.setAttribute("addOnlyMissing", addOnlyMissing.isSelected());
		}
		if(delete.isSelected()){
			req.setAttribute("type", "deleteTariffGroup");
		}
		return ClientUtils.checkStatus(TransferManager.getDocument(req));
	}

	protected String getOperationTitle(){
		return "Добавление(Удаление) группы тарифов";
	}

	/**
	 * All three visibilities follow add.isSelected, so the same call serves both radio buttons.
	 */
	private void redesign(){
		addOnlyMissing.setVisible(add.isSelected());
		period.setVisible(add.isSelected());
		commentPanel.setVisible(add.isSelected());
	}
}
