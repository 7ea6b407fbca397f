/*
 * Builds the group-operation panel that either breaks for a period or deletes services allowed to
 * a batch of contracts within one module. setData runs setModule, which requests the module list
 * and installs the usable modules in the module combo. A module counts as usable only if its
 * ServicePropertiesPanel class loads and passes ServicePanel.isAllowedServiceAvaliable. Every
 * module change, and the end of setModule, calls showConfigPanel, which points the service panel
 * at the selected module's id. doItemOperation sends the checked contracts, the module id and the
 * serialised service list, plus the period when breaking. Choosing delete disables the period
 * panel.
 */
package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.pattern.PatternModuleServicePanel;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class BreakResolvedService extends ContractGroupOperation.ContractGroupOperationItem {
	/**
	 * Created with -1 and retargeted by showConfigPanel each time the selected module changes.
	 */
	PatternModuleServicePanel servicePanel = new PatternModuleServicePanel(-1);
	private JRadioButton br = new JRadioButton("Прервать", true);
	private JRadioButton del = new JRadioButton("Удалить", false);
	private BGComboBox modules_CB = new BGComboBox();
	private BGControlPanelPeriod period = new BGControlPanelPeriod();

	public BreakResolvedService(){
		super(new GridBagLayout());
	}

	protected void jbInit()
	{
		JPanel leftPanel = new JPanel(new GridBagLayout());
		JPanel modulePanel = new JPanel(new GridBagLayout());
		JPanel actionPanel = new JPanel(new GridBagLayout());

		leftPanel.add(modulePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel.add(period, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		leftPanel.add(actionPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		modulePanel.setBorder(new BGTitleBorder("Модуль"));
		modulePanel.add(modules_CB, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		actionPanel.setBorder(new BGTitleBorder("Действие"));
		actionPanel.add(br, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		actionPanel.add(del, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


		add(leftPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		add(servicePanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The start date defaults to the current date, so a break has a start unless the user
		// clears it.
		period.setDateCalendar1(new GregorianCalendar());

		modules_CB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				showConfigPanel();
			}
		});

		ButtonGroup bg = new ButtonGroup();
		bg.add(del);
		bg.add(br);
		// setPeriodVisible compares these action commands, so renaming them changes which branch
		// it takes.
		br.setActionCommand("br");
		del.setActionCommand("del");
		del.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setPeriodVisible(e);
			}
		});
		br.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setPeriodVisible(e);
			}
		});
	}

	/**
	 * Toggles enabled state rather than visibility. The del command disables the period and any
	 * other command (only br here) enables it, while the period stays on screen in both modes.
	 */
	private void setPeriodVisible(ActionEvent e){
		if(e.getActionCommand().equals("del")){
			period.setEnabled(false);
		}
		else{
			period.setEnabled(true);
		}
	}

	protected void setData()
	{
		setModule();
	}

	protected boolean doItemOperation(String cids){
		Request req = new Request();
		req.setModule("contract");
		req.setAction("ContractGroupOperation");
		if(br.isSelected()){
			req.setAttribute("type", "breakResolvedService");
			// Only the break branch needs a start date; without one it shows an error and returns
			// false before any request is sent.
			if(Utils.isEmptyString(period.getDateString1())){
				JOptionPane.showMessageDialog(this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			req.setAttribute("date1", period.getDateString1());
			req.setAttribute("date2", period.getDateString2());
		}
		if(del.isSelected()){
			req.setAttribute("type", "deleteResolvedService");
		}
		req.setAttribute("cids", cids);
		// Sends a single module id; when the combo has no usable id, -1 is passed as the fallback.
		req.setAttribute("mids", Utils.parseInt(ClientUtils.getIDFromComboBox(modules_CB), -1));
		List<String> serviceList = new ArrayList<String>();
		// serialise is given an empty list to fill, and Utils.listToString joins the result into
		// the sids attribute.
		servicePanel.serialise(serviceList);
		req.setAttribute("sids", Utils.listToString(serviceList));
		return ClientUtils.checkStatus(TransferManager.getDocument(req));
	}

	@Override
	protected String getOperationTitle(){
		return "Удаление(Прерывание на период) разрешенных услуг";
	}


	/**
	 * Получить список доступных модулей
	 */
	private void setModule()
	{
		Request req = new Request();
		req.setModule("service");
		req.setAction("GetModules");
		Document doc = TransferManager.getDocument(req);
		// Each row under //table/data carries the module name in f1, its id in f0 and its Java
		// package in f4.
		Element node = XMLUtils.selectElement(doc, "//table/data");
		if(modules_CB == null)
			return;

		// A fresh model replaces the old one, so repeated setData calls do not pile up entries;
		// with no data rows the combo ends up empty.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		if(node != null && node.hasChildNodes())
		{
			for(Element item : XMLUtils.elements(node.getChildNodes()))
			{
				String itemName = XMLUtils.getAttribute(item, "f1", null);
				String mid = XMLUtils.getAttribute(item, "f0", null);
				String pkg = XMLUtils.getAttribute(item, "f4", null);
				Class<?> clazz;
				try
				{
					// Reflection ties each module to a client class. A missing
					// ServicePropertiesPanel skips the module silently, and any other failure is
					// printed and skipped, so one bad module does not stop the rest of the list.
					clazz = Class.forName(pkg + ".ServicePropertiesPanel");
					if(!ServicePanel.isAllowedServiceAvaliable(clazz))
					{
						continue;
					}
				}
				catch(ClassNotFoundException e)
				{
					continue;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					continue;
				}
				ComboBoxItem li = new ComboBoxItem(mid, itemName);
				model.addElement(li);
			}
		}
		modules_CB.setModel(model);
		// Called directly after setModel so the service panel follows the new model's selection;
		// with an empty model the id falls back to -1.
		showConfigPanel();
	}

	private void showConfigPanel()
	{
		servicePanel.setMid(Utils.parseInt(ClientUtils.getIDFromComboBox(modules_CB), -1));
		servicePanel.setData(null);
	}
}
