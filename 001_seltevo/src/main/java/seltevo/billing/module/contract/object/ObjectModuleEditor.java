/*
 * Panel for one object's modules: a fixed summary tab shows a table from the ObjectModuleTable
 * response, and each module listed in that response gets its own tab, a ServicePanel created by
 * reflection from the module's client package and cached by module id. Selecting the summary tab
 * reloads everything through setData; selecting a module tab hands that panel the shared module
 * toolbar and refreshes it. Toolbar actions go to the selected ServicePanel. The ignoreStateChange
 * flag keeps the tab listener quiet while setData adds and removes tabs.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ObjectModuleEditor extends BGPanel {

	private DialogToolBar propertyToolBar = new DialogToolBar();
	private DialogToolBar moduleToolBar = new DialogToolBar();
	/**
	 * Maps a module id to its panel. setData fills it lazily and nothing clears it, so one
	 * instance is reused across refreshes.
	 */
	private Map<Integer, ServicePanel> moduleEditors = new HashMap<Integer, ServicePanel>();
	private JTabbedPane tabPanel = new JTabbedPane();
	private BGTable table = new BGTable();

	private boolean ignoreStateChange = false;

	public ObjectModuleEditor() {
		jbInit();
		table.setHeader(rb_name, moduleDoc, "object_module");
	}

	private void jbInit() {

		setLayout(new GridBagLayout());

		tabPanel.addTab("Сводная", new JScrollPane(table));

		add(propertyToolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		add(moduleToolBar, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		add(tabPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));

		propertyToolBar.setOrientation(SwingConstants.HORIZONTAL);
		propertyToolBar.setMargin( new Insets(5, 5, 0, 5));
		propertyToolBar.setBorderPainted(false);
		propertyToolBar.setFloatable(false);

		moduleToolBar.setOrientation(SwingConstants.HORIZONTAL);
		moduleToolBar.setMargin( new Insets(5, 5, 0, 5));
		moduleToolBar.setBorderPainted(false);
		moduleToolBar.setFloatable(false);

		tabPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (ignoreStateChange)
					return;

				Component selectedComponent = tabPanel.getSelectedComponent();

				// Only the summary tab is a JScrollPane; every tab setData adds is a ServicePanel,
				// so the cast holds for the tabs built here.
				if (selectedComponent instanceof JScrollPane) {
					setData();
				} else {
					// установка тулбара
					((ServicePanel) selectedComponent)
							.initModuleToollBar(moduleToolBar);
					((ServicePanel) selectedComponent).setData();
				}
			}
		});

		buildPropertyToolBar();
	}

	private void buildPropertyToolBar() {

		ActionListener actionListener = new PropertyToolBarActionListener();

		propertyToolBar.setDefaultButtons(actionListener);
		propertyToolBar.setToolBar(new String[] { "newItem", "editItem", "deleteItem",
				"separator", "refresh"		});
		// Both toolbars share one listener, so module toolbar buttons are forwarded exactly like
		// the property buttons.
		moduleToolBar.setActionListener(actionListener);
	}

	class PropertyToolBarActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Component selectedComponent = tabPanel.getSelectedComponent();
			if (selectedComponent instanceof ServicePanel) {
				((ServicePanel) selectedComponent).actionPerformed(e);
			}
		}
	}

	public void setData() {

		Request req = new Request();
		req.setModule(module);
		req.setAction("ObjectModuleTable");
		req.setAttribute("object_id", id);

		// удаление закладок
		for (int i = tabPanel.getTabCount() - 1; i > 0; i--) {
			// A removal can move the selection and fire the change listener; the flag keeps that
			// listener from calling setData or a module panel in the middle of the rebuild.
			ignoreStateChange = true;
			tabPanel.removeTabAt(i);
			ignoreStateChange = false;
		}

		// The tabs are already gone at this point, so a failed request leaves only the summary
		// tab, still holding the previous table.
		Document doc = getDocument(req);
		if (ClientUtils.checkStatus(this, doc)) {

			Element tableEl = XMLUtils.getElement(doc, "table");
			table.updateData(tableEl);

			Element modulesEl = XMLUtils.getElement(doc, "modules");
			NodeList moduleList = modulesEl.getElementsByTagName("module");
			int size = moduleList.getLength();

			for (int i = 0; i < size; i++) {
				Element moduleEl = (Element) moduleList.item(i);

				int mid = Utils.parseInt(moduleEl.getAttribute("id"));
				String clientPack = moduleEl.getAttribute("pack_client");
				String moduleTitle = moduleEl.getAttribute("title");

				// A module whose panel failed to load has nothing cached, so it is tried again on
				// the next refresh.
				ServicePanel servicePanel = moduleEditors.get(mid);

				if (servicePanel == null) {
					try
					{
						// The class name is fixed by convention: pack_client x.y loads
						// x.y.ServicePropertiesPanel.
						Class<?> clazz = Class.forName(clientPack + ".ServicePropertiesPanel");

						// The bundle name is that class's package plus .setup. Its module.id key
						// replaces this.module for the context, and a missing bundle or key only
						// prints a stack trace and keeps this.module.
						String rb_name = clazz.getPackage().getName() + ".setup";

						String module = this.module;
						if (rb_name != null)
						{
							try
							{
								ResourceBundle rb = ResourceBundle.getBundle(rb_name);
								module = rb.getString("module.id");
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						ClientContext context = new ClientContext(module, mid, cid, Utils.parseInt(id), rb_name);
						// The context is pushed before newInstance, so it is already in place
						// while the panel's constructor runs.
						ClientContext.push(context);

						// newInstance needs an accessible no-argument constructor; otherwise
						// IllegalAccessException or InstantiationException is thrown and caught
						// below.
						servicePanel = (ServicePanel) clazz.newInstance();
						moduleEditors.put(mid, servicePanel);
					} catch (ClassNotFoundException e) {
						JOptionPane.showMessageDialog(
								this,
								"Класс " + clientPack
										+ ".ServicePropertiesPanel"
										+ " не найден!");
					} catch (InstantiationException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(
								this,
								"Класс " + clientPack
										+ ".ServicePropertiesPanel"
										+ " не может быть создан!");
					} catch (IllegalAccessException e) {
						// This case shows no dialog; the panel stays null and its tab is skipped.
						e.printStackTrace();
					}
				}

				// панель модуля не создана - закладку не добавляем
				if (servicePanel == null) {
					continue;
				}

				// init runs on every refresh, for cached and new panels alike.
				servicePanel.init(parentFrame, cid, mid, Utils.parseInt(id));

				ignoreStateChange = true;
				tabPanel.addTab(moduleTitle, servicePanel);
				ignoreStateChange = false;
			}
		}

		tabPanel.setSelectedIndex(0);
	}
}
