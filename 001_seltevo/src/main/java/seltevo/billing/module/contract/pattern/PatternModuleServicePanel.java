/*
 * Lists one module's services as a selectable tree and reports the selected service IDs. setData
 * asks the server for the module's service tree and builds the list when the status check passes.
 * It then selects the IDs stored in the pattern. serialise appends the selected IDs to a list the
 * caller supplies. The module ID from the constructor or setMid chooses which module's services
 * are requested, so it must be set before setData.
 */
package seltevo.billing.module.contract.pattern;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServiceEditorListPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class PatternModuleServicePanel extends BGPanel
{
	private int mid = -1;

	private JPanel editPanel = null;
	private ServiceEditorListPanel listPanel = new ServiceEditorListPanel();

	public PatternModuleServicePanel(int mid)
	{
		this.mid = mid;
		jbInit();
	}

	public void setMid(int mid)
	{
		this.mid = mid;
	}

	public int getMid()
	{
		return mid;
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());
		add(getEditPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	public void setData(Element pattern)
	{
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ModuleServices");
		request.setModuleID(mid);
		request.setAttribute("treeMode", "true");
		Document doc = getDocument(request);

		// If the status check fails, the list keeps its earlier contents, but the pattern's
		// selection below is still applied.
		if (ClientUtils.checkStatus(this, doc))
		{
			Node treeNode = XMLUtils.getNode(doc, "tree");
			listPanel.buildList(treeNode, "");
		}

		// отметка услуг, выбранных в шаблоне
		if(pattern != null)
		{
			// A non-null pattern is expected to carry a "selected" child. Its "sids" attribute is
			// passed whole to selectByIds as one string.
			Element sids = XMLUtils.getElement(pattern, "selected");
			String selected = sids.getAttribute("sids");
			listPanel.selectByIds(selected);
		}
	}

	private JPanel getEditPanel()
	{
		// The panel is built on first use and then reused, so repeated calls return the same
		// instance.
		if (editPanel == null)
		{
			editPanel = new JPanel();
			editPanel.setLayout(new GridBagLayout());
			editPanel.add(listPanel, new GridBagConstraints(0, 0, 1, 2, 1.0,
					1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));
		}
		return editPanel;
	}

	/**
	 * Left empty, so selections stay in place until the next setData call.
	 */
	public void reset()
	{
	}

	public void serialise(List<String> list)
	{
		list.addAll(listPanel.getSelectedIdList());
	}
}
