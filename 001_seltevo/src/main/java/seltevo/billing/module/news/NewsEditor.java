/*
 * Provides a Swing tab for listing, creating, editing and deleting news items through server
 * requests sent under the module "admin.news". The panel splits vertically, with a news list on
 * top and, below it, a card panel that switches between an "info" prompt and the "editor" form.
 * Selecting an item, or calling editItem or newItem, sets nid and calls setNewsData, which fetches
 * the item, fills title, date, text and group selection, and shows the editor. The button panel's
 * ok sends the edited fields with nid, then setData reloads the list and returns to the info card.
 * Group membership travels as a 64-bit mask, each selected group id setting one bit.
 */
package seltevo.billing.module.news;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class NewsEditor extends BGTabPanel
{
	/**
	 * Id of the news item shown in the editor, sent as nid with NewsInfo and UpdateNewsInfo; empty
	 * until an item is chosen and "-1" after newItem.
	 */
	private String		nid	= "";

	BGButtonPanelRestoreOkCancelHelp restoreOkCancelHelpPanel = new BGButtonPanelRestoreOkCancelHelp();
	BGControlPanelListSelect groupList	= new BGControlPanelListSelect();
	BGControlPanelDate bGControlPanelDate = new BGControlPanelDate();
	BGTextField newsTitle = new BGTextField();
	
	/**
	 * Switches the lower half of the split pane between the "editor" and "info" cards.
	 */
	CardLayout cardLayout = new CardLayout();
	JSplitPane jSplitPane = new JSplitPane();
	JTextArea source = new JTextArea();
	JPanel cardPanel = new JPanel();
	JLabel infoLabel = new JLabel();
	JList newsList = new JList();	
	JCheckBox checkBox = new JCheckBox();

	/**
	 * Builds the layout first, then wires the listeners, then calls setData, so the list is filled
	 * and the info card shown when the tab opens. A failure in jbInit is only printed and
	 * construction goes on.
	 */
	public NewsEditor()
	{
        super("newsEditor", "Редактор новостей");
        this.parentFrame = ShellFrame.getFrame();
        this.module = "admin.news";
        try
        {
            jbInit();
        }catch(Exception e){
            e.printStackTrace();
        }
        newsList.addListSelectionListener(new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e)
        {
        	newsList_valueChanged(e);
        }
        });
        this.restoreOkCancelHelpPanel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	bGControlPanel_02_actionPerformed(e);
            }
        });
        this.checkBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	// Word wrap follows the checkbox; setWrapStyleWord below makes wrapping break at
            	// word boundaries once it is on.
            	source.setLineWrap(checkBox.isSelected());
            }
        });
        this.source.setWrapStyleWord(true);
        setData();
    }


	private void jbInit() throws Exception
	{
		Dimension dimension = null;
		this.cardPanel.setLayout(cardLayout);
		this.jSplitPane.setBorder(null);
		this.jSplitPane.setDividerSize(5);
		// The list sits above the editor.
		this.jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.restoreOkCancelHelpPanel
				.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel newsListPanel = new JPanel(new GridBagLayout());
		newsListPanel.setBorder(new BGTitleBorder(" Список новостей "));
		newsListPanel.add(new JScrollPane(newsList),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
		
		this.jSplitPane.setTopComponent(newsListPanel);
		
		JPanel newsEditorTopPanel = new JPanel(new GridBagLayout());
		
		JPanel newsTitlePanel = new JPanel(new GridBagLayout());
		newsTitlePanel.setBorder(new BGTitleBorder(" Заголовок "));
		newsTitlePanel.add(newsTitle,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
		// The title sits in column 1 with weightx 1 so it takes spare width, while the date panel
		// in column 0 keeps its preferred size.
		newsEditorTopPanel.add(newsTitlePanel,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
		
		newsEditorTopPanel.add(bGControlPanelDate,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
		
		
		JPanel newsEditorMiddlePanel = new JPanel(new GridBagLayout());
		
		JPanel newsTextPanel = new JPanel(new GridBagLayout());
		newsTextPanel.setBorder(new BGTitleBorder(" Редактор "));
		newsTextPanel.add(new JScrollPane(source),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
		
		this.checkBox.setText(" перенос строк");
		newsTextPanel.add(this.checkBox,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
						new Insets(0,0,0,0), 0, 0));
		
		newsEditorMiddlePanel.add(newsTextPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                		GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                		new Insets(0,0,0,0), 0, 0));
		
		// The group list is pinned to 300 pixels wide for both minimum and preferred size while
		// keeping its own preferred height.
		dimension = this.groupList.getPreferredSize();
		this.groupList.setTitledBorder1(new BGTitleBorder("Группы договоров"));
		this.groupList.setMinimumSize(new Dimension(300, dimension.height));
		this.groupList.setPreferredSize(new Dimension(300, dimension.height));
		
		newsEditorMiddlePanel.add(groupList,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		
		JPanel newsEditorPanel = new JPanel(new GridBagLayout());
		newsEditorPanel.add(newsEditorTopPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		newsEditorPanel.add(newsEditorMiddlePanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		newsEditorPanel.add(restoreOkCancelHelpPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
		
		// The "editor" card is added first, so CardLayout shows it until setData switches to
		// "info".
		cardPanel.add(newsEditorPanel, "editor");
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.infoLabel.setText("Выберите новость для редактирования");
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(infoLabel, BorderLayout.CENTER);
		cardPanel.add(infoPanel, "info");
		jSplitPane.setBottomComponent(cardPanel);
		this.setLayout(new GridBagLayout());
		this.add(jSplitPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
	}
		
	/**
	 * Fetches the news list with ListNews and rebuilds newsList only when the status check passes;
	 * the info card is shown either way, so an open edit is closed.
	 */
	public void setData()
	{
		Request request = new Request();
      	request.setModule(module);
      	request.setAction("ListNews");

      	Document doc = this.getDocument(request);
      	if(ClientUtils.checkStatus(this, doc))
          	setDocument(doc);
      	
      	cardLayout.show(cardPanel, "info");
	}

	public void setDocument(Document doc)
	{
		ClientUtils.buildList(newsList, XMLUtils.selectNode(doc, "//news"));
	}

	/**
	 * Loads the item named by nid with NewsInfo; on a failed status it returns early and leaves
	 * the form and the current card as they were.
	 */
	public void setNewsData(){
		Request request = new Request();
        request.setModule(module);
        request.setAction("NewsInfo");
        request.setAttribute("nid", nid);
		
		Document doc = this.getDocument(request);
		if(!ClientUtils.checkStatus(this, doc))
			return;
		// Groups are rebuilt before setGroupSelected marks entries in them further down.
		ClientUtils.buildList(groupList.getList(), XMLUtils.selectNode(doc, "//groups"));
		
		// Defaults used when the reply has no news element: no date, group mask 0 and a
		// placeholder title.
		String date = null;
		String group = "0";
		String title = "Без заголовка";
		StringBuffer buf = new StringBuffer();
		Element news = XMLUtils.selectElement(doc, "//news");
		if(news != null){
			date = XMLUtils.getAttribute(news, "date", null);
			group = XMLUtils.getAttribute(news, "group", "0");
			title = XMLUtils.getAttribute(news, "title", "Без заголовка");
			// The text arrives as child elements, one per line: each child whose first child is a
			// text node (DOM type 3) adds that text plus a newline, so two children holding "a"
			// and "b" give "a\nb\n".
			if(news.hasChildNodes()){
				NodeList nodeList = news.getChildNodes();
				for(int i = 0; i < nodeList.getLength(); i++){
					Node row = nodeList.item(i);
					if(row.hasChildNodes()){
						Node text = row.getFirstChild();
						if(text.getNodeType() == 3)
							buf.append(text.getNodeValue() +"\n");
					}
				}
			}
		}
		newsTitle.setText(title);
		// The group attribute is a decimal mask, decoded bit by bit in setGroupSelected.
		setGroupSelected(Utils.parseLong(group));
		// Without a date attribute the form starts at the current date.
		if(date == null)
			bGControlPanelDate.setDate(new Date());
		else
			bGControlPanelDate.setDateString(date);
		source.setText(buf.toString());
		
		cardLayout.show(cardPanel, "editor");
	}
	
	/**
	 * Sets nid to "-1" and loads it through setNewsData, so the editor shows whatever NewsInfo
	 * returns for that id, or the defaults if no news element comes back; ok later sends "-1" as
	 * nid.
	 */
	public void newItem(){
		nid  = "-1";
		setNewsData();
	}

	/**
	 * Works like the list selection handler, but shows an error dialog instead of acting when
	 * nothing is selected.
	 */
	public void editItem(){
        if (newsList.isSelectionEmpty()){
            JOptionPane.showMessageDialog(this, "Выберите новость для редактирования!",
                    "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ListItem item = (ListItem) newsList.getSelectedValue();
        nid = (String)item.getAttribute("id");
        
        setNewsData();
    }

	/**
	 * Deletes the selected list item by its own id, not by nid, after a confirmation dialog; a
	 * refusal or a failed status stops before the list is reloaded.
	 */
	public void deleteItem(){
        if (newsList.getSelectedValue() == null){
            JOptionPane.showMessageDialog(this, "Выберите новость для удаления!",
                    "Сообщение", JOptionPane.ERROR_MESSAGE);
            return;
        }
        ListItem item = (ListItem) newsList.getSelectedValue();
        if (!ClientUtils.confirmDelete(this, item))
            return;
        
        Request request = new Request();
        request.setModule(module);
        request.setAction("DeleteNewsInfo");
        request.setAttribute("nid", item.getAttribute("id"));
        if (!ClientUtils.checkStatus(this, this.getDocument(request)))
            return;

        setData();
	}

	/**
	 * Dispatches on the button panel's action command; unknown commands are ignored.
	 */
	void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        
        // reset discards unsaved edits by reloading the item from the server.
        if("reset".equals(actionCommand)){
        	setNewsData();
        }
        else if("ok".equals(actionCommand)){
        	// Title and text are trimmed, so the trailing newline setNewsData adds after the last
        	// line is not sent back; the group mask is sent as a signed decimal string.
        	Request request = new Request();
        	request.setModule(module);
        	request.setAction("UpdateNewsInfo");
        	request.setAttribute("nid", nid); 
        	request.setAttribute("title", newsTitle.getText().trim()); 
        	request.setAttribute("date", bGControlPanelDate.getDateString()); 
        	request.setAttribute("txt", source.getText().trim()); 
        	request.setAttribute("group", String.valueOf(getGroup())); 
		
        	if(!ClientUtils.checkStatus(this, this.getDocument(request)))
        		return;
        	// On success the list is reloaded, which also hides the editor behind the info card.
        	setData();
        }
        else if("cancel".equals(actionCommand))
            cardLayout.show(cardPanel, "info");
        else if("help".equals(actionCommand))
            this.openHelp(NewsEditor.class.getName());
    }

	/**
	 * Acts only on events where the value has stopped adjusting. With nothing selected, nid keeps its
	 * previous value and that item is reloaded.
	 */
	void newsList_valueChanged(ListSelectionEvent e){
        if (!e.getValueIsAdjusting())
        {
            ListItem item = (ListItem) newsList.getSelectedValue();
            if(item != null)
                nid = (String)item.getAttribute("id");
            setNewsData();
        }
    }

	// selected group ids are packed as bits of a 64-bit mask
	private long getGroup(){
		long value = 0;		
		JList list = groupList.getList();
		// The list model must be a DefaultListModel, or this cast throws.
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++)
		{
			ListItem item = (ListItem) model.elementAt(i);
			if(item.isSelected()){
				// Java takes long shift distances modulo 64, so only ids 0 to 63 map to distinct
				// bits; ids 0 and 3 give 9. A non-numeric id throws NumberFormatException.
				value |= 1L << Integer.parseInt((String)item.getAttribute("id"));
			}
		}
		return value;
	}
	
	/**
	 * Turns the mask back into a comma-separated id string for setListValues: 9 (bits 0 and 3)
	 * becomes "0,3," with a trailing comma.
	 */
	private void setGroupSelected(long group){
        StringBuffer buf = new StringBuffer();
        
        for(int i = 0; i < 64; i++){
        	// The unsigned shift further down brings in zeros, so bit 63 is read like any other
        	// and a negative mask still covers all 64 positions.
        	if((group & 1) == 1){
        		buf.append(i);
        		buf.append(",");
        	}
        	group >>>= 1;
        }
        groupList.setListValues(buf.toString());
	}
}
