/*
 * Edits one access group, whose id is the inherited id field. setData loads the group through
 * GetGroup and fills the title, the action tree, the allowed contract groups, the forbidden
 * contract parameters, the match mode and the menu restrictions. The two Save buttons send the
 * title through UpdateGroup and the permissions through UpdateGroupActions. The contract group and
 * parameter lists are fetched once, on the first setData, and the action tree is built in
 * init(frame, module, mid), before any group's codes are applied.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 *
 * Редактор группы - во вкладках панель выбора действий и группы договоров,
 * по которым применяется группа.
 * Также на этой панели настраивается параметр режим совпадения (или/и) выбранных
 * договорных групп с договорными группами пользователя.
 *
 */
public class GroupEditor extends BGPanel
{
	/**
	 * After a successful title save, this manager is refreshed so that its list shows the new
	 * title.
	 */
	private GroupManager groupManager;

	private BGTextField titleTF = new BGTextField();
	private ActionsPanel actionsPanel = new ActionsPanel();

	private BGControlPanelListSelect groupList = new BGControlPanelListSelect();
	private BGControlPanelListSelect contractParameterList = new BGControlPanelListSelect();

	/**
	 * Selecting "И" saves contractGroupsMode "1", and selecting "ИЛИ" saves "0".
	 */
	private JRadioButton contractGroupsMode1 = new JRadioButton("И");
	private JRadioButton contractGroupsMode0 = new JRadioButton("ИЛИ");

	private JTabbedPane tabbed = new JTabbedPane();

	private MenuRestrictPanel mrPanel = new MenuRestrictPanel(true);

	public GroupEditor(GroupManager groupManager)
	{
		this.groupManager = groupManager;

    	jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setBorder(new BGTitleBorder(" Название "));
		topPanel.add(titleTF, new GridBagConstraints(0, 0 ,1 ,1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		JButton changeTitleButton = new JButton("Сохранить");
		topPanel.add(changeTitleButton, new GridBagConstraints(1, 0 ,1 ,1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		changeTitleButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateTitle();
			}
		});

		add(topPanel, 			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		JPanel bottomPanel = new JPanel(new GridBagLayout());

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(contractGroupsMode0);
		buttonGroup.add(contractGroupsMode1);

		JPanel contractGroupPanel = new JPanel(new GridBagLayout());
		contractGroupPanel.add(new JLabel("Режим совпадения:"), 	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
		contractGroupPanel.add(contractGroupsMode1, 			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		contractGroupPanel.add(contractGroupsMode0, 			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		contractGroupPanel.add(groupList,		 				new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		// There are four tabs: actions, contract groups with the match mode, forbidden parameters
		// and menu items.
		tabbed.addTab(" Действия ", actionsPanel);
		tabbed.addTab(" Группы договоров ", contractGroupPanel);
		tabbed.addTab(" Запрещенные параметры ", contractParameterList);
		tabbed.addTab("Пункты меню", mrPanel);

		groupList.setToolTipText("Группы договоров, с которыми возможны выбранные действия");
		contractParameterList.setToolTipText("Запрещенные к редактированию параметры договора");

		bottomPanel.add(tabbed, 				new GridBagConstraints(0, 0 ,2 ,1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

		JButton restoreActionButton = new JButton("Восстановить");
		bottomPanel.add(restoreActionButton, new GridBagConstraints(0, 1 ,1 ,1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		restoreActionButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Restore reloads the group from the server and drops any unsaved edits on every
				// tab.
				setData();
			}
		});

		JButton changeActionButton = new JButton("Сохранить");
		bottomPanel.add(changeActionButton, new GridBagConstraints(1, 1 ,1 ,1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		changeActionButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updatePermitions();
			}
		});

		add(bottomPanel, 			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Fills the action tree once, up front, so that later setData calls only need to set its
	 * codes.
	 */
	public void init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);

		actionsPanel.init(frame, module, mid);
		actionsPanel.setData();
	}

    /**
     * The flag is set before the loading starts, so the lists are requested only once, even if a
     * request fails.
     */
    private boolean init = false;
    private void init()
    {
        Request req = new Request();
        req.setModule("contract");
        req.setAction("ListGroups");

        Document doc = TransferManager.getDocument(req);
        if(ClientUtils.checkStatus(this, doc))
        {
            // Fills the list of contract groups that can be selected.
            ClientUtils.buildList(groupList.getList(), XMLUtils.getNode(doc, "groups"));
        }

        req = new Request();
        req.setModule("admin");
        req.setAction("ContractParameters");

        doc = TransferManager.getDocument(req);
        if(ClientUtils.checkStatus(this, doc))
        {
            // The parameters come inside a table/data element of the reply.
            ClientUtils.buildList(contractParameterList.getList(), XMLUtils.getElement(XMLUtils.getElement(doc, "table"), "data"));
        }
    }

    public void setData()
    {
        if(!init)
        {
            init = true;
            init();
        }

		Request req = new Request();
		req.setModule(module);
		req.setAction("GetGroup");
		// Loads the group whose id is currently set on this panel.
		req.setAttribute("id", id);

		Document doc = TransferManager.getDocument(req);
		if(ClientUtils.checkStatus(this, doc))
		{
			Element group = XMLUtils.getElement(doc, "group");

			titleTF.setText(group.getAttribute("title"));
			// The codes are applied to a tree that was already built in init.
			actionsPanel.setActions(group.getAttribute("actions"));

			groupList.setListValues(group.getAttribute("contractGroups"));
			contractParameterList.setListValues(group.getAttribute("pids"));

			// A mode greater than 0 selects "И"; a missing or unparsable value becomes 0 and
			// selects "ИЛИ", so "2" gives "И" and "" gives "ИЛИ".
			if(Utils.parseInt(group.getAttribute("contractGroupsMode"), 0) > 0)
				contractGroupsMode1.setSelected(true);
			else
				contractGroupsMode0.setSelected(true);

            // The menu restriction panel is pointed at this group's numeric id before it loads.
            mrPanel.setUserOrGroupID(Utils.parseInt(id));
            mrPanel.setData();
		}
	}

	/**
	 * A blank title shows an error dialog and returns without sending any request.
	 */
	private void updateTitle()
	{
		String title = titleTF.getText();
		if(Utils.isBlankString(title))
		{
			javax.swing.JOptionPane.showMessageDialog(GroupEditor.this, "Введите название", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}

    	Request request = new Request();
        request.setModule(module);
	    request.setAction("UpdateGroup");
	    request.setAttribute("id", id);
	    request.setAttribute("title", title);

        // The manager is refreshed only when the server reports success.
        if(ClientUtils.checkStatus(GroupEditor.this, TransferManager.getDocument(request)))
        	groupManager.setData();
	}

	/**
	 * Sends the settings from the actions, contract group and parameter tabs in one request; the
	 * menu tab is not part of it.
	 */
	private void updatePermitions()
	{
    	Request request = new Request();
        request.setModule(module);
	    request.setAction("UpdateGroupActions");
	    request.setAttribute("id", id);
	    request.setAttribute("actions", actionsPanel.getActions());
	    request.setAttribute("groups", groupList.getValue());
	    request.setAttribute("pids", contractParameterList.getListValues());
	    // If neither radio button is selected, which is the case before any group has loaded, "1"
	    // is sent.
	    request.setAttribute("contractGroupsMode", contractGroupsMode0.isSelected() ? "0" : "1");

        // The outcome is shown only through the status check, and the editor is not reloaded
        // afterwards.
        ClientUtils.checkStatus(GroupEditor.this, TransferManager.getDocument(request));
	}
}
