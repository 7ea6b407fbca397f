/*
 * Builds the group-operation panel that adds a chosen script to, or deletes it from, a batch of
 * contracts. jbInit lays out the controls and connects the two radio buttons to redesign. For add,
 * redesign shows the add-only fields: the only-missing box, the period and the comment. For
 * delete, it hides them. setData fills the script combo from getScripts, which requests the script
 * list once and keeps it in the inherited elements map. doItemOperation sends one
 * ContractGroupOperation request for the given contract ids, using the type and fields of the
 * selected radio button, and returns the reply's status.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Добавление скрипта пакету договоров
 */
public class AddScript
	extends ContractGroupOperation.ContractGroupOperationItem
{
	/**
	 * Checked by default; its value is sent as addOnlyMissing in add mode only.
	 */
	private JCheckBox addOnlyMissing = new JCheckBox("Добавлять только отсутствующие", true);
	private BGComboBox script_CB = new BGComboBox();
	private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
	private BGTextField commentTf = new BGTextField();
	/**
	 * add starts selected, and every add-only control starts visible, so the form is consistent
	 * before redesign has ever run.
	 */
	private JRadioButton add = new JRadioButton("Добавить", true);
	private JRadioButton del = new JRadioButton("Удалить", false);
	private JLabel commentL = new JLabel("Комментарий:");

	public AddScript() {
		super(new GridBagLayout());
	}

	protected void jbInit()
	{
		JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.add(add, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		leftPanel.add(del, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		JTextArea ta = getTextArea("Изменяется таблица contract_script");
		// A 20-pixel minimum and preferred width keeps the description text from setting the width
		// of the three columns it spans; fill BOTH still stretches it to the space GridBag gives
		// it.
		ta.setMinimumSize(new Dimension(20, ta.getMinimumSize().height));
		ta.setPreferredSize(new Dimension(20, ta.getPreferredSize().height));
		add(ta, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		add(addOnlyMissing, new GridBagConstraints(0, 2, 3, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		add(new JLabel("Скрипт:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		add(script_CB,	new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(periodPanel,	new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		add(commentL, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		add(commentTf, new GridBagConstraints(1, 4, 2, 1, 1, 0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		// The group makes add and del mutually exclusive, so redesign and doItemOperation each
		// follow one branch.
		ButtonGroup bg = new ButtonGroup();
		bg.add(add);
		bg.add(del);

		add.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				redesign();
			}
		});
		del.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				redesign();
			}
		});
	}

	/**
	 * Called only from the two radio listeners. Both branches switch the comment label together
	 * with its field, so del hides the whole add-only block and add brings it back.
	 */
	private void redesign(){
		if(add.isSelected()){
			addOnlyMissing.setVisible(true);
			periodPanel.setVisible(true);
			commentTf.setVisible(true);
			commentL.setVisible(true);
		}
		if(del.isSelected()){
			addOnlyMissing.setVisible(false);
			periodPanel.setVisible(false);
			commentTf.setVisible(false);
			commentL.setVisible(false);
		}
	}

	protected void setData(){
		// Goes through getScripts, so the first call may contact the server; later calls reuse the
		// cached list.
		ClientUtils.buildComboBox(script_CB, getScripts(), "");
	}

	protected boolean doItemOperation(String checkedCids){
		Request req = new Request();
		req.setModule("contract");
		req.setAction("ContractGroupOperation");
		req.setAttribute("cids", checkedCids);
		// The selected item's object is sent as the script. With an empty combo box the operation
		// is refused.
		ComboBoxItem script = (ComboBoxItem)script_CB.getSelectedItem();
		if(script == null)
			return false;
		req.setAttribute("script", script.getObject());

		// Delete sends only cids, script and type. The period, comment and only-missing flag are
		// read in add mode only, even if hidden fields still hold values.
		if(add.isSelected()){
			req.setAttribute("type", "addScript");
			req.setAttribute("date1", periodPanel.getDateString1());
			req.setAttribute("date2", periodPanel.getDateString2());
			req.setAttribute("comment", commentTf.getText());
			req.setAttribute("addOnlyMissing", addOnlyMissing.isSelected());
		}
		if(del.isSelected()){
			req.setAttribute("type", "deleteScript");
		}

		// A failed status in the reply makes this return false to the caller.
		return ClientUtils.checkStatus(TransferManager.getDocument(req));
	}


	@Override
	protected String getOperationTitle(){
		return "Добавление/Удаление скрипта";
	}

	/**
	 * Получение списка скриптов
	 */
	private Element getScripts()
	{
		// A cache hit skips the request. A failed status or a reply without /data/list leaves
		// result null and caches nothing, so the next call asks the server again.
		Element result = elements.get("scripts");
		if(result == null)
		{
			Request req = new Request();
			req.setModule("script");
			req.setAction("ScriptList");
			Document doc = TransferManager.getDocument(req);
			if(ClientUtils.checkStatus(doc))
			{
				result = XMLUtils.selectElement(doc, "/data/list");
				if(result != null)
					elements.put("scripts", result);
			}
		}
		return result;
	}
}
