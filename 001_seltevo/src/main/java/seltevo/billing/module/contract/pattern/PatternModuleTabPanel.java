/*
 * Lets the user choose which billing modules a contract pattern uses and edit module-specific
 * settings for each one. loadModules fetches every module and uses each module's package name to
 * look up two optional classes: a tab-item factory and a service properties panel. Any tabs found
 * go into one card, keyed by the module title. The left list shows the chosen module IDs, and
 * selecting an entry switches the right side to that module's card. setPatternData loads the items
 * and the chosen set from a pattern. setRequestData writes the chosen modules, their item XML and
 * their selected services back into a request.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.common.Writable;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.model.IdTitle;

public class PatternModuleTabPanel extends PatternBaseTabPanel
{
	/**
	 * Card name for the placeholder that stays visible when nothing is selected or the selected
	 * module has no card.
	 */
	private static String NOT_PANEL = "not";

	/**
	 * Base class for module-supplied tabs. setRequestData serialises an item only when its mid is
	 * in the chosen set, so a subclass must assign mid for its settings to be saved.
	 */
	public static abstract class PatternModuleTabPanelItem extends JPanel
	{
		protected int mid;
		protected Map<String, Element> cache;
		protected PatternModuleTabPanel patternModuleTabPanel;

		public PatternModuleTabPanelItem(LayoutManager layout)
		{
			super(layout);
		}

		/**
		 * Marked final so the owner and cache are always stored before the subclass init runs,
		 * which lets that init use getDocument, initBGPanel and checkStatus. It returns this so
		 * the loader can register and initialise an item in one expression.
		 */
		protected final PatternModuleTabPanelItem init(Map<String, Element> cache, PatternModuleTabPanel patternModuleTabPanel)
		{
			this.cache = cache;
			this.patternModuleTabPanel = patternModuleTabPanel;
			init();
			return this;
		}

		protected abstract void init();

		protected Document getDocument(Request request)
		{
			return patternModuleTabPanel.getDocument(request);
		}

		protected void initBGPanel(BGPanel panel, String module, int mid)
		{
			panel.init(patternModuleTabPanel.getParentFrame(), module, mid);
		}

		protected boolean checkStatus(Document doc)
		{
			return ClientUtils.checkStatus(patternModuleTabPanel, doc);
		}

		public int getMid()
		{
			return mid;
		}

		protected abstract boolean isItemEnabled();

		protected abstract void setData(Element pattern);

		protected abstract void reset();

		protected abstract void serialise(Element modules);

		public abstract String getTitle();
	}

	/**
	 * Looked up by reflection as "<package>.PatternModuleTabPanelItemFactory" and created through
	 * its no-argument constructor. It receives the module ID and title.
	 */
	public static interface PatternModuleTabPanelItemFactory
	{
		Collection<PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int mid, String module);
	}

	public static interface PatternModuleTabPanelItemParams
	{
		void serializeParams(Element modules);

		void setParams(Element node);

		void initParams(int mid);
	}

	/**
	 * Filled by loadModules. setPatternData, resetData and setRequestData walk these lists in load
	 * order.
	 */
	private Collection<PatternModuleTabPanelItem> moduleTabPanelItems = new ArrayList<PatternModuleTabPanelItem>();
	private Collection<PatternModuleServicePanel> serviceModuleTabPanelItems = new ArrayList<PatternModuleServicePanel>();

	private JPanel tabbed = new JPanel();
	/**
	 * Holds one card per module title plus the NOT_PANEL card, so showConfigPanel can switch cards
	 * by title.
	 */
	private CardLayout tabbedLayout = new CardLayout();

	private JList moduleList = new JList(new DefaultListModel());
	private JPanel editor = new JPanel(new GridBagLayout());
	private BGComboBox avaliableModuleCombo = new BGComboBox();

	/**
	 * allModulesMap keeps every loaded module in server order and fixes the display order.
	 * modulesList holds the chosen IDs; because it is a set, adding an ID twice has no effect.
	 */
	private List<IdTitle> allModulesMap = new ArrayList<IdTitle>();
	private Set<Integer> modulesList = new HashSet<Integer>();

	private DialogToolBar propertyToolBar = new DialogToolBar();

	public PatternModuleTabPanel(Document moduleDoc, JFrame parent)
	{
		// The parent frame is stored before jbInit, so it is already available when loadModules
		// builds module items that pass it on through initBGPanel. A failure in jbInit is printed
		// and swallowed, which can leave the panel partly built.
		this.parentFrame = parent;
		
		try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	private void jbInit()
	{
		tabbed.setLayout(tabbedLayout);
		
		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridBagLayout());
		panel1.add(new JLabel("Свойства недоступны"), new GridBagConstraints(	0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// CardLayout shows the first card added, so the placeholder is what appears at start.
		tabbed.add(panel1, NOT_PANEL);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getModulePanel(), tabbed);
		split.setDividerSize(5);
		split.setDividerLocation(250);
		
		setLayout(new GridBagLayout());
		add(split, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Modules are loaded last, so a failed load still leaves the split pane and module list.
		loadModules();
	}

	public JPanel getModulePanel()
	{
		JPanel modulePanel = new JPanel();
		modulePanel.setLayout(new GridBagLayout());
		modulePanel.add(propertyToolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		modulePanel.add(new JScrollPane(moduleList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		modulePanel.add(editor, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		propertyToolBar.setOrientation(SwingConstants.HORIZONTAL);
		propertyToolBar.setMargin(new Insets(5, 5, 0, 5));
		propertyToolBar.setBorderPainted(false);
		propertyToolBar.setFloatable(false);
		
		// Every selection change switches the card, including the clearing caused by rebuildList.
		moduleList.addListSelectionListener(new ListSelectionListener() 
        {
            public void valueChanged(ListSelectionEvent e)
            {
                showConfigPanel();
            }
        });
		
		propertyToolBar.setDefaultButtons(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	if("newItem".equals(e.getActionCommand()))
            		newItem();
            	else if("deleteItem".equals(e.getActionCommand()))
            		deleteItem();
            }
        });
		propertyToolBar.setToolBar(new String[] {"newItem", "deleteItem"});
		
		editor.setBorder(new BGTitleBorder(" Редактор "));
		editor.add(new JLabel("Модуль: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		editor.add(avaliableModuleCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		editor.add(okCancel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	String command = e.getActionCommand();
            	// Any command other than "ok" hides the editor without touching the chosen set.
            	if(command.equals("ok"))
            		stopEdit();
            	else
            	    editor.setVisible(false);
            }
        });
		
		editor.setVisible(false);
		
		return modulePanel;
	}
	
	/**
	 * Takes the ID picked in the combo, adds it to the chosen set and refreshes the list. A blank
	 * ID, as from an empty combo, changes nothing. The editor is hidden in every case.
	 */
	private void stopEdit()
	{
		String id = ClientUtils.getIDFromComboBox(avaliableModuleCombo);
		if(Utils.notBlankString(id))
		{
			modulesList.add(Utils.parseInt(id));
			rebuildList();
		}

		editor.setVisible(false);
	}

	@SuppressWarnings("unchecked")
	private void rebuildList()
	{
		DefaultListModel model = (DefaultListModel)moduleList.getModel();
		model.removeAllElements();
		for(IdTitle module : allModulesMap)
		{
			if(modulesList.contains(module.getId()))
				model.addElement(module);
		}
	}

	@Override
	public void newItem()
	{
		// Offers only the modules not yet chosen. When every module is already chosen the combo is
		// empty, so pressing OK adds nothing.
		avaliableModuleCombo.removeAllItems();
		
		for(IdTitle module : allModulesMap)
		{
			if(!modulesList.contains(module.getId()))
			{
				ComboBoxItem item = new ComboBoxItem(module.getId(), module.getTitle());
				avaliableModuleCombo.addItem(item);
			}
		}
		
		editor.setVisible(true);
	}

	@Override
	public void deleteItem()
	{
		IdTitle item = (IdTitle)moduleList.getSelectedValue();
		if(item != null)
		{
			int id = item.getId();
			if(ClientUtils.confirm(parentFrame, "Удалить модуль?", "Удаление модуля"))
			{
				modulesList.remove(id);
				rebuildList();
			}
		}
	    
	    // This call runs even when nothing was selected or the user declined the deletion.
	    setData();
	}

	public void loadModules()
	{
		// A new cache is made on each call and shared by the items of every module built in that
		// call.
		Map<String, Element> cache = new HashMap<String, Element>();

		allModulesMap.clear();
		Request req = new Request();
		req.setModule("service");
		req.setAction("GetModules");
		Document doc = getDocument(req);
		// Each element row under table/data supplies the ID in f0, the title in f1 and, in f4, the
		// package used for class lookup. A non-numeric f0 gives ID -1.
		Element data = XMLUtils.getElement(XMLUtils.getElement(doc, "table"), "data");

		NodeList nodeList = data.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element el = (Element) node;
				String mid = el.getAttribute("f0");
				String title = el.getAttribute("f1");
				String pkg = el.getAttribute("f4");
				int m = Utils.parseInt(mid, -1);
				IdTitle module = new IdTitle(m, title);
				allModulesMap.add(module);

				JTabbedPane panel = new JTabbedPane();
				panel.setVisible(false);
				// Shared by both lookups, so the card is added to tabbed once, on the first tab
				// from either source. A module that produces no tab never gets a card, so
				// selecting it leaves the placeholder showing.
				boolean add = false;

				try
				{
					Class<?> clazz = Class.forName(pkg + ".PatternModuleTabPanelItemFactory");
					if (clazz != null && PatternModuleTabPanelItemFactory.class.isAssignableFrom(clazz))
					{
						PatternModuleTabPanelItemFactory f = (PatternModuleTabPanelItemFactory) clazz.newInstance();
						for (PatternModuleTabPanelItem o : f.getPatternModuleTabPanelItems(m, title))
						{
							moduleTabPanelItems.add(o.init(cache, this));
							panel.add(o, o.getTitle());
							
							if (!add)
							{
								tabbed.add(panel, title);
								add = true;
							}
						}
					}
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					Class<?> clazz = Class.forName(pkg + ".ServicePropertiesPanel");
					// The allowed-services tab is added only when
					// ServicePanel.isAllowedServiceAvaliable accepts the class.
					if(ServicePanel.isAllowedServiceAvaliable(clazz))
					{
						PatternModuleServicePanel servicePanel = new PatternModuleServicePanel(m);
						serviceModuleTabPanelItems.add(servicePanel);
						panel.add(servicePanel, "Разрешенные услуги");
						
						if (!add)
						{
							tabbed.add(panel, title);
							add = true;
						}
					}
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void setData(Document doc)
	{
	}

	/**
	 * The items are filled first. The chosen set is then replaced by the IDs parsed from
	 * "module_list", which discards additions that were never saved.
	 */
	public void setPatternData(Element pattern)
	{
		for (PatternModuleTabPanelItem i : moduleTabPanelItems)
			i.setData(pattern);
		
		for (PatternModuleServicePanel i : serviceModuleTabPanelItems)
			i.setData(pattern);

		this.modulesList = Utils.stringToIntegerSet(pattern.getAttribute("module_list"));
		rebuildList();
	}

	/**
	 * The chosen set and the visible list are left unchanged here.
	 */
	public void resetData()
	{
		for (PatternModuleTabPanelItem i : moduleTabPanelItems)
			i.reset();

		for (PatternModuleServicePanel i : serviceModuleTabPanelItems)
			i.reset();
	}

	public void setRequestData(Request request)
	{
		final Document doc = XMLUtils.newDocument();
		Element data = doc.createElement("data");
		Element modules = doc.createElement("modules");

		doc.appendChild(data);
		data.appendChild(modules);

		// This local set shadows the field and keeps only chosen IDs that match loaded modules, so
		// unknown IDs are dropped from "module_list".
		Set<Integer> modulesList = new HashSet<Integer>();
		for (IdTitle module : allModulesMap)
		{
			if (this.modulesList.contains(module.getId()))
				modulesList.add(module.getId());
		}
		request.setAttribute("module_list", Utils.listToString(modulesList));

		// Items of modules that are not chosen write nothing, so their settings never reach the
		// request.
		for (PatternModuleTabPanelItem i : moduleTabPanelItems)
		{
			if (modulesList.contains(i.getMid()))
				i.serialise(modules);
		}

		// The XML is serialised only when the request writes this attribute, so items must have
		// filled "modules" before then. A transform error is passed on to the caller as an
		// IOException.
		request.setAttribute("modules", new Writable(Writer.class)
		{
			public void write(Object w) throws IOException
			{
				try
				{
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer serializer;
					serializer = tf.newTransformer();
					serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					serializer.setOutputProperty(OutputKeys.INDENT, "yes");
					serializer.transform(new DOMSource(doc), new StreamResult((Writer) w));
				}
				catch (Exception e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}
		});

		// Services are collected only from the panels of chosen modules and sent as one joined
		// string.
		List<String> serviceList = new ArrayList<String>();
		for (PatternModuleServicePanel i : serviceModuleTabPanelItems)
		{
			if (modulesList.contains(i.getMid()))
				i.serialise(serviceList);
		}

		request.setAttribute("services", Utils.listToString(serviceList));
	}

	private void showConfigPanel()
	{
		// The placeholder is shown first. If nothing is selected, or the title has no card,
		// CardLayout ignores the unknown name and the placeholder remains.
		tabbedLayout.show(tabbed, NOT_PANEL);
		IdTitle item = (IdTitle)moduleList.getSelectedValue();
		
		if(item != null)
			tabbedLayout.show(tabbed, item.getTitle());
	}
}
