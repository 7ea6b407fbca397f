/*
 * Base panel for service module screens that loads a resource bundle named after the subclass's
 * package and builds tabbed editors from numbered entries in it. Frame, cid, mid and object id,
 * plus an id and a parameter map, are passed down to each tab that is itself a ServicePanel.
 * actionPerformed drives those tabs with the "reset", "ok", "cancel" and "help" commands and
 * switches to the "table" card. Helpers also fill an object combo from a server request and read
 * the AllowedServiceAvaliable flag from a class's module document.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.voiceip.ServicePropertiesPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ServicePanel extends BGPanel {
	protected JTabbedPane editorsTabbedPane;
	protected CardLayout cardLayout1;
	/**
	 * Stays null when the bundle cannot be loaded; setTabbedPanel then leaves the tabbed pane
	 * empty.
	 */
	protected ResourceBundle rb;
	/**
	 * Zero unless the four-argument init sets it; a positive value locks the object combo.
	 */
	protected int objectId;
	protected Map<String, Object> params;

	public ServicePanel() {
		init();
	}

	private void init() {
		// The bundle is named after the runtime class's package, so a subclass in this package
		// reads "seltevo.billing.module.services.setup".
		rb_name = this.getClass().getPackage().getName() + ".setup";
		if (rb_name != null) {
			try {
				rb = ResourceBundle.getBundle(rb_name);
				// A missing "module.id" key leaves rb loaded but module unchanged; all exceptions
				// here are ignored.
				module = rb.getString("module.id");
			} catch (Exception ex) {
			}
		}
	}

	public void init(JFrame frame, int cid, int mid) {
		parentFrame = frame;
		this.cid = cid;
		this.mid = mid;
	}

	public void init(JFrame frame, int cid, int mid, int objectId) {
		// The object id is stored first, then the three-argument init sets the rest.
		this.objectId = objectId;
		init(frame, cid, mid);
	}

	protected void initServiceSubPanel(JTabbedPane jTabbedPane, int id) {
		initServiceSubPanel(jTabbedPane, String.valueOf(id));
	}

	/**
	 * Tabs that are not ServicePanels are skipped; each one that is gets this panel's context and
	 * the shared pane, and its id is set before setData so it loads data for that id.
	 */
	protected void initServiceSubPanel(JTabbedPane jTabbedPane, String id) {
		ServicePanel sp;
		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				sp = (ServicePanel) panel;
				sp.init(parentFrame, cid, mid, objectId);
				sp.editorsTabbedPane = jTabbedPane;
				sp.setID(id);
				sp.setData();
			}
		}
	}

	protected void setTabbedPanel() {
		setTabbedPanel("module.contract.tab.");
	}

	protected void setTabbedPanel(String pref) {
		int i = 1;

		editorsTabbedPane = new JTabbedPane();
		cardLayout1 = new CardLayout();

		if (rb == null) {
			return;
		}

		// tabs are read from the bundle until the next index is missing
		while (true) {
			// With the default prefix and i = 1, the keys read are "module.contract.tab.1.title"
			// and "module.contract.tab.1.class".
			String prefix = pref + i + ".";
			try {
				String title = rb.getString(prefix + "title");
				String className = rb.getString(prefix + "class");

				// The named class must be a JPanel with a public no-argument constructor.
				JPanel panel = (JPanel) Class.forName(className).newInstance();

				editorsTabbedPane.add(panel, title);
			} catch (MissingResourceException re) {
				// A missing title or class ends the scan, so for indexes 1, 2 and 4 only tabs 1
				// and 2 are built.
				break;
			} catch (Exception ex) {
				// Other failures, such as an unknown class, are printed and only that index is
				// skipped.
				ex.printStackTrace();
			}
			i++;
		}
	}

	public void initModuleToollBar(DialogToolBar toolBar) {
		toolBar.removeAll();
	}

	protected void buildObjectCombo(JComboBox object_CB, boolean showAll, String selected) {
		if (Utils.isBlankString(selected)) {
			// "0" matches the placeholder item inserted below.
			selected = "0";
		}

		Request req = new Request();
		req.setModule("contract.object");
		req.setAction("ContractObjectList");
		req.setAttribute("showAll", showAll);
		req.setAttribute("currentObjectId", selected);
		req.setContractID(cid);
		Document doc = getDocument(req);
		if (ClientUtils.checkStatus(this, doc)) {
			ClientUtils.buildComboBox(object_CB, XMLUtils.selectElement(doc, "//list"), "");
		}

		// The placeholder is added at the top even when the status check fails and the list is not
		// built.
		object_CB.insertItemAt(new ComboBoxItem("0", "-----"), 0);
		// A positive object id fixes the selection to that object and disables the combo.
		if (objectId > 0) {
			object_CB.setEnabled(false);
			ClientUtils.setComboBoxSelection(object_CB, String.valueOf(objectId));
		} else {
			object_CB.setEnabled(true);
			ClientUtils.setComboBoxSelection(object_CB, selected);
		}
	}

	protected void showMessageDialog() {
		JOptionPane.showMessageDialog(parentFrame, "Операция недоступна. Не закрыт редактор.", "Сообщение", JOptionPane.ERROR_MESSAGE);
	}

	public final boolean isAllowedServiceAvaliable() {
		return isAllowedServiceAvaliable(getClass());
	}

	/**
	 * Returns true only when the module document has an AllowedServiceAvaliable element whose
	 * value attribute parses to true; anything else gives false.
	 */
	public static boolean isAllowedServiceAvaliable(Class<?> clazz) {
		boolean isAval = false;
		if (clazz != null) {
			Document mDoc = ClientUtils.getModuleDoc(clazz);
			if (mDoc != null) {
				Element serviceAvaliable = XMLUtils.getElement(mDoc, "AllowedServiceAvaliable");
				if (serviceAvaliable != null) {
					String isAvaliable = serviceAvaliable.getAttribute("value");
					if (isAvaliable != null) {
						Boolean b = Utils.parseBoolean(isAvaliable);
						if (b != null) {
							isAval = b;
						}
					}
				}
			}
		}
		return isAval;
	}

	public boolean updateData() {
		// The default refusal makes "ok" stop at any tab that does not override this.
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		if ("reset".equals(actionCommand)) {
			for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
				((ServicePanel) editorsTabbedPane.getComponentAt(i)).setData();
			}
		} else if ("ok".equals(actionCommand)) {
			for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
				Component comp = editorsTabbedPane.getComponentAt(i);
				// Saving stops at the first tab that returns false; earlier tabs are already
				// saved, later ones are not, and the view stays on the editors.
				if (!((ServicePanel) comp).updateData()) {
					return;
				}
			}
			// Once every tab has saved, this panel reloads its own data and returns to the "table"
			// card.
			setData();
			cardLayout1.show(this, "table");
		} else if ("cancel".equals(actionCommand)) {
			cardLayout1.show(this, "table");
		} else if ("help".equals(actionCommand)) {
			// Help is always opened for ServicePropertiesPanel, whatever the subclass.
			openHelp(ServicePropertiesPanel.class.getName());
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Passes only frame, cid, mid and object id; unlike the other overloads it sets no id, pane or
	 * data.
	 */
	protected void initServiceSubPanel(JTabbedPane jTabbedPane) {
		ServicePanel sp;
		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				sp = (ServicePanel) panel;
				sp.init(parentFrame, cid, mid, objectId);
			}
		}
	}

	protected void setID(JTabbedPane jTabbedPane, String id) {
		ServicePanel sp;
		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				sp = (ServicePanel) panel;
				sp.setID(id);
			}
		}
	}

	protected void setParams(Map<String, Object> params) {
		this.params = params;
	}

	protected void setParams(JTabbedPane jTabbedPane, Map<String, Object> params) {
		ServicePanel sp;
		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				sp = (ServicePanel) panel;
				// Every ServicePanel tab gets the same map.
				sp.setParams(params);
			}
		}
	}
}
