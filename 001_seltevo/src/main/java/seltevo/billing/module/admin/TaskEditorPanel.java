/*
 * Swing editor for one scheduled task in the admin module. It loads the task from the server,
 * shows it in form fields, and writes the edited values back. setData sends a GetScheduledTaskInfo
 * request through TransferManager.getDocument and hands the reply to setDocument, which fills the
 * widgets. The button panel's commands go to controlPanelActionPerformed: "reset" reloads through
 * setData, and "ok" sends UpdateScheduledTask. The buildList flag is shared between setData and
 * setDocument, so the list of task names is requested only until one non-empty list has arrived.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class TaskEditorPanel extends BGPanel
{
	/**
	 * True until setDocument has built the procName model from a non-empty list. While it stays
	 * true, every setData call asks the server to include that list again.
	 */
	private boolean buildList = true;
	
	BGButtonPanelRestoreOkCancelHelp controlPanel = new BGButtonPanelRestoreOkCancelHelp();
	
	BGControlPanelPeriod period = new BGControlPanelPeriod();
	
	JTabbedPane tabbedPane = new JTabbedPane();
	JTextArea comment = new JTextArea();
	ConfigEditorPane params = new ConfigEditorPane();
	
	/**
	 * Its items come from the reply's list element. On OK, the selected item's object is sent as
	 * class_id, so an item must be selected then.
	 */
	JComboBox procName = new JComboBox();
	JComboBox prior = new JComboBox();
	JComboBox status = new JComboBox();
	
	JTextField min = new JTextField(); // 0-59
	JTextField hh = new JTextField(); // 0-23
	JTextField dm = new JTextField(); // 1-31
	JTextField dw = new JTextField(); // 1-7
	JTextField mm = new JTextField(); // 1-12
	
	JPanel taskPanel = new JPanel();
	JPanel commentPanel = new JPanel();
	JPanel paramsOfRunPanel = new JPanel();
	JPanel timeOfRunPanel = new JPanel();
	
	/**
	 * Any exception from building the layout is printed and swallowed, so the panel can still be
	 * constructed, possibly with only part of its layout.
	 */
	public TaskEditorPanel()
	{
		// Sets the inherited module field, which setData and the OK handler copy into every
		// request they build.
		module = "admin";
		
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception
	{
		timeOfRunPanel.setLayout(new GridBagLayout());
		taskPanel.setLayout(new GridBagLayout());
		commentPanel.setLayout(new GridBagLayout());
		paramsOfRunPanel.setLayout(new GridBagLayout());
		min.setText("");
		hh.setText("");
		dm.setText("");
		dw.setText("");
		mm.setRequestFocusEnabled(true);
		mm.setText("");
		comment.setText("");
		params.setText("");
		taskPanel.setBorder(new BGTitleBorder("Задача"));
		
		// All four commands (reset, ok, cancel, help) reach this single listener and are told
		// apart by their action command string.
		controlPanel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						controlPanelActionPerformed(e);
					}
				});
		
		// timeOfRun Panel
		timeOfRunPanel.add(new JLabel("Минуты:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		timeOfRunPanel.add(min, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		timeOfRunPanel.add(new JLabel("Часы:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		timeOfRunPanel.add(hh, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		timeOfRunPanel.add(new JLabel("Дни месяца:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		timeOfRunPanel.add(dm, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		timeOfRunPanel.add(new JLabel("Дни недели:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		timeOfRunPanel.add(dw, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		timeOfRunPanel.add(new JLabel("Месяцы:"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		timeOfRunPanel.add(mm, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		
		// task panel
		taskPanel.add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		taskPanel.add(procName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		taskPanel.add(new JLabel("Приоритет:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		taskPanel.add(prior, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		taskPanel.add(new JLabel("Состояние:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		taskPanel.add(status, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
		
		// задаем значения приоритетов выполнения
		prior.addItem("минимальный");
		prior.addItem("нормальный");
		prior.addItem("максимальный");
		
		// задаем значения статуса выполнения
		status.addItem("выключено");
		status.addItem("включено");
		
		// tabbedPane
		tabbedPane.add(timeOfRunPanel, "Время запуска");
		tabbedPane.add(paramsOfRunPanel, "Параметры запуска");
		tabbedPane.add(commentPanel, "Комментарий");
		
		// comment panel
		commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		// params panel
		paramsOfRunPanel.add(new JScrollPane(params), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		// default panel
		setLayout(new GridBagLayout());
		add(controlPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(period, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
		add(taskPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		add(tabbedPane, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
	}
	
	/**
	 * Uses getID() as the task id. The list is requested only while buildList is still true.
	 */
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetScheduledTaskInfo");
		request.setAttribute("id", getID());
		if(buildList)
		{
			request.setAttribute("list", "1");
		}
		// TransferManager.getDocument returns null after a connection or transport failure, so
		// setDocument must cope with a null document.
		setDocument(TransferManager.getDocument(request));
	}
	
	public void setDocument(Document doc)
	{
		// If the reply fails the status check, nothing is touched and every field keeps its
		// current value.
		if(!ClientUtils.checkStatus(this, doc))
		{
			return;
		}
		
		Element list = ru.seltevo.common.XMLUtils.selectElement(doc, "//list");
		// An empty or absent list leaves the existing combo model in place and keeps buildList
		// true, so the next load asks for the list again.
		if(list != null && list.getChildNodes().getLength() > 0)
		{
			procName.setModel(ClientUtils.buildComboBox(list, ""));
			buildList = false;
		}
		
		Element task = ru.seltevo.common.XMLUtils.selectElement(doc, "//task");
		if(task != null)
		{
			ClientUtils.setComboBoxSelection(procName, ru.seltevo.common.XMLUtils.getAttribute(task, "class_id", ""));
			// The attributes are parsed as indexes into the combo items. A missing prior selects
			// "нормальный" (index 1) and a missing status selects "выключено" (index 0). Text that
			// is not a number makes Integer.parseInt throw.
			prior.setSelectedIndex(Integer.parseInt(ru.seltevo.common.XMLUtils.getAttribute(task, "prior", "1")));
			status.setSelectedIndex(Integer.parseInt(ru.seltevo.common.XMLUtils.getAttribute(task, "status", "0")));
			mm.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "mm", ""));
			dm.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "dm", ""));
			dw.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "dw", ""));
			hh.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "hh", ""));
			min.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "min", ""));
			period.setDateString1(ru.seltevo.common.XMLUtils.getAttribute(task, "date1", ""));
			period.setDateString2(ru.seltevo.common.XMLUtils.getAttribute(task, "date2", ""));
			comment.setText(ru.seltevo.common.XMLUtils.getAttribute(task, "comment", ""));
			
			// The editor is cleared first because the loop below only appends.
			params.setText("");
			
			// Every row under every params element becomes one line. For example, rows "a=1" and
			// "b=2" give the text "a=1\nb=2\n". A row is skipped if it is empty or its first child
			// is not text.
			NodeList paramsNode = task.getElementsByTagName("params");
			for(int i = 0; i < paramsNode.getLength(); i++)
			{
				Element item = (Element)paramsNode.item(i);
				NodeList rows = item.getElementsByTagName("row");
				for(int j = 0; j < rows.getLength(); j++)
				{
					Element row = (Element)rows.item(j);
					if(row.hasChildNodes() && row.getFirstChild().getNodeType() == Node.TEXT_NODE)
					{
						params.append(row.getFirstChild().getNodeValue() + "\n");
					}
				}
			}
		}
	}
	
	void controlPanelActionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		
		if("reset".equals(actionCommand))
		{
			setData();
		}
		else if("ok".equals(actionCommand))
		{
			// Each schedule field is checked against its range from the field declarations before
			// the request is built. Days of week and months start at 1; minutes and hours start at
			// 0.
			ClientUtils.checkValues(min, 0, 59);
			ClientUtils.checkValues(hh, 0, 23);
			ClientUtils.checkValues(dw, 1, 7);
			ClientUtils.checkValues(dm, 1, 31);
			ClientUtils.checkValues(mm, 1, 12);
			
			Request request = new Request();
			request.setModule(module);
			request.setAction("UpdateScheduledTask");
			request.setAttribute("id", id);
			
			request.setAttribute("status", String.valueOf(status.getSelectedIndex()));
			request.setAttribute("mm", mm.getText());
			request.setAttribute("hh", hh.getText());
			request.setAttribute("dw", dw.getText());
			request.setAttribute("dm", dm.getText());
			request.setAttribute("min", min.getText());
			request.setAttribute("date1", period.getDateString1());
			request.setAttribute("date2", period.getDateString2());
			// The cast requires the selected item to be a ComboBoxItem that wraps a String. With
			// nothing selected, getSelectedItem returns null and this line throws.
			request.setAttribute("class_id", (String)((ComboBoxItem)procName.getSelectedItem()).getObject());
			// The comment is trimmed before sending, but the params text is sent exactly as typed,
			// trailing newlines included.
			request.setAttribute("comment", comment.getText().trim());
			request.setAttribute("prior", String.valueOf(prior.getSelectedIndex()));
			request.setAttribute("status", String.valueOf(status.getSelectedIndex()));
			request.setAttribute("params", params.getText());
			
			// The panel hides only when the server's reply passes the status check. Otherwise it
			// stays open with the user's edits intact.
			if(ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
			{
				setVisible(false);
			}
		}
		else if("cancel".equals(actionCommand))
		{
			// Hides the panel without sending anything, so unsaved edits stay in the fields until
			// the next setData.
			setVisible(false);
		}
		else if("help".equals(actionCommand))
		{
			// The help topic is keyed by this class's fully qualified name, so renaming or moving
			// the class changes which help page opens.
			openHelp(getClass().getName());
		}
	}
}
