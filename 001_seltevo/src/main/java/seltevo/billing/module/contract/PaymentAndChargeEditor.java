/*
 * Modal dialog that creates or edits one contract payment (mode 0) or charge (mode 1). setData
 * requests the record from the contract module, fills the date, amount and comment fields, loads
 * the type tree from the same response and selects the stored type; for a new payment it may also
 * attach a distribution panel that reallocates each change of the amount. The OK button checks the
 * type, the date and the plugins, sends an update request with the form values and, on success,
 * passes the returned id to the plugin panel, closes the dialog and publishes a contract tree
 * refresh. Call setMode before setData to edit a charge, because the request actions and XML node
 * names are chosen from mode.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.tree.DefaultTreeTableModel;
import seltevo.billing.module.common.table.tree.InfoTreeNode;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.common.table.tree.TreeTableModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class PaymentAndChargeEditor extends BGDialog
{
	/**
	 * 0 selects payment, 1 selects charge; setData and the OK handler pick request actions and XML
	 * element names from it.
	 */
	private int mode = 0;
	/**
	 * Contract id, passed to the distribution panel, sent with the update request and carried by
	 * the refresh event.
	 */
	private int cid = -1;

	private JTextArea comment = new JTextArea();
	private BGControlPanelDate date = new BGControlPanelDate();
	private FloatTextField summa = new FloatTextField();
	private JTreeTable infoTree;
	private DefaultTreeTableModel<InfoTreeNode> model;

	private BGButtonPanelRestoreOkCancelHelp okPanel = new BGButtonPanelRestoreOkCancelHelp();

	private BGControlPanelPluginControls bgPluginnedPanel;

	/**
	 * Exists only for a new payment whose debt table has more than one row, otherwise null; each
	 * use checks for null first.
	 */
	private PaymentDistributePanel paymentDictributePanel;

	/**
	 * Layout errors from jbInit are printed and swallowed, so the dialog is still sized to 500x500
	 * and centred; no data is loaded until setData is called.
	 */
	public PaymentAndChargeEditor(JFrame frame, String id, int cid)
	{
		super(frame);

		this.id = id;
		this.cid = cid;

		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		pack();
		setSize(500, 500);
		moveWindowToCenterScreen();
	}

	private void jbInit() throws Exception
	{

		date.setButtonMove(true);		
		getContentPane().setLayout(new GridBagLayout());
		setModal(true);

		comment.setLineWrap(true);
		comment.setWrapStyleWord(true);
		comment.setRows(3);

		JPanel typePanel = new JPanel(new GridBagLayout());
				// Synthetic root with type 1; the OK check accepts only type 0, so the root itself
				// can never be saved as the type.
				InfoTreeNode root = new InfoTreeNode();
		root.title = "Все типы";
		root.type = 1;

		// Builds a node from each element of the type list; a missing or unparsable id becomes -1,
		// while edit and type default to 0, which makes an element without a type attribute
		// selectable.
		DefaultTreeTableModel.GetTreeNodeFromElement<InfoTreeNode> getTreeNodeFromElement = new DefaultTreeTableModel.GetTreeNodeFromElement<InfoTreeNode>()
		{
			@Override
			public InfoTreeNode getFromElement(Element el)
			{
				InfoTreeNode result = new InfoTreeNode();
				result.id = Utils.parseInt(el.getAttribute("id"), -1);
				result.title = el.getAttribute("title");
				result.edit = Utils.parseInt(el.getAttribute("edit"), 0);
				result.type = Utils.parseInt(el.getAttribute("type"), 0);
				result.loaded = true;
				return result;
			}
		};

		model = new DefaultTreeTableModel<InfoTreeNode>(root, new String[] { "Типы", "ID" }, new Class[] { TreeTableModel.class, String.class }, getTreeNodeFromElement);
		infoTree = new JTreeTable(model);

		infoTree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The large preferred width lets the tree column take almost all the space while the ID
		// column stays near 40 px.
		infoTree.getColumnModel().getColumn(0).setPreferredWidth(1000);
		infoTree.getColumnModel().getColumn(1).setMinWidth(40);
		infoTree.getColumnModel().getColumn(1).setPreferredWidth(40);

		typePanel.add(new JScrollPane(infoTree), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));				
		JPanel summaPanel = new JPanel(new GridBagLayout());
		summaPanel.setBorder(new BGTitleBorder(" Сумма "));
		summaPanel.setOpaque(false);

		JPanel datePanel = new JPanel(new GridBagLayout());

		summa.setMinimumSize(new Dimension(110, 24));
		summa.setPreferredSize(new Dimension(110, 24));
		summa.setColumns(10);

		okPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okPanelActionPerformed(e);
			}
		});
		JPanel commentPanel = new JPanel(new GridBagLayout());
		commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5),0,0));

		JTabbedPane typeAndComment = new JTabbedPane();
		typeAndComment.addTab("Тип", typePanel);
		typeAndComment.addTab("Комментарий", commentPanel);

		summaPanel.add(summa, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5),0,0));
		datePanel.add(summaPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		datePanel.add(date, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Grid rows 0, 1, 4 and 5 are filled here; row 3 stays free for the distribution panel
		// that setData may add.
		add(datePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		add(typeAndComment, new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		bgPluginnedPanel = new BGControlPanelPluginControls(PaymentAndChargeEditor.class.getName(), this);
		add(bgPluginnedPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
		add(okPanel, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				summa.requestFocusInWindow();
			}
		});
		// Plugins are initialised with no object and id -1; their data is loaded later by
		// invokeSetData at the end of setData.
		bgPluginnedPanel.invokeInitBGPanel(this.frame, null, -1);
		// Every insert, removal or change in the amount field pushes the raw text to the
		// distribution panel so it can reallocate; while that panel is null, edits trigger nothing
		// more.
		summa.getDocument().addDocumentListener(new DocumentListener(){
			public void changedUpdate(DocumentEvent e){ updated(); }
			public void insertUpdate(DocumentEvent e){ updated(); }
			public void removeUpdate(DocumentEvent e){ updated(); }
			private void updated(){
				if(paymentDictributePanel != null)
					paymentDictributePanel.summaChanged(summa.getText());
			}
		});
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Requests ContractPayment or ContractCharge for the current id. The first payment or charge
	 * element found anywhere in the response supplies the fields; if none exists an empty one is
	 * appended, so every lookup falls back to its default: nowDate formatted as dd.MM.yyyy, empty
	 * amount and comment, and no preselected type. The distribution step below runs whether or not
	 * the status check passed. Reset calls this again.
	 */
	public void setData()
	{
		Request request = new Request();
		request.setModule("contract");

		if(mode == 0)
			request.setAction("ContractPayment");
		else if(mode == 1)
			request.setAction("ContractCharge");

		request.setAttribute("id", id);

		Document doc = TransferManager.getDocument(request, this);
		if(ClientUtils.checkStatus(this, doc))
		{
			String nodeName1 = "payment";
			String nodeName2 = "paymentTypes";

			if(mode == 1)
			{
				nodeName1 = "charge";
				nodeName2 = "chargeTypes";
			}

			Element node = XMLUtils.selectElement(doc, "//" + nodeName1);
			if(node == null)
			{
				node = doc.createElement(nodeName1);
				doc.getDocumentElement().appendChild(node);
			}

			String nowDateStr = TimeUtils.format(nowDate, "dd.MM.yyyy");

			date.setDateString(XMLUtils.getAttribute(node, "date", nowDateStr));
			summa.setText(XMLUtils.getAttribute(node, "summa", ""));
			comment.setText(XMLUtils.getAttribute(node, "comment", ""));

			String pt = XMLUtils.getAttribute(node, "pt", null);

			Node info = XMLUtils.selectNode(doc, "//" + nodeName2);

			// Loads the paymentTypes or chargeTypes node into the model, opens every branch below
			// the root, then selects the node whose id matches the stored pt.
			model.load(info, null, false);

			expandNode(infoTree.getTree(), model.getRoot());

			model.expandAndSelect(pt);
		}

		// Distribution applies only to payments whose id parses to zero or less, i.e. records not
		// yet saved. The panel is placed in grid row 3 only when the debt table has more than one
		// row; with one row or none it is dropped and the save sends no distribution.
		if(mode == 0 && Utils.parseInt(id) <= 0)
		{
			paymentDictributePanel = new PaymentDistributePanel(PaymentDistributePanel.PAYMENT_MODE, this);
			paymentDictributePanel.init(frame, "contract", 0);
			paymentDictributePanel.setContractId(cid);
			paymentDictributePanel.setData();

			if(paymentDictributePanel.getRowCount() > 1)
				add(paymentDictributePanel, new GridBagConstraints(0,3,1,1,1,0.5,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,5),0,0));
			else
			{
				paymentDictributePanel = null;
			}
		}
		// Plugins load their own data after the form fields are set.
		bgPluginnedPanel.invokeSetData();
	}

	/**
	 * Depth-first walk that expands each non-leaf child below start and recurses into it; start
	 * itself is not expanded here, and a null child list ends the walk.
	 */
	private static void expandNode( JTree tree, TreeNode<?> start )
	{
		if(start.child != null)
			for( TreeNode<?> n : start.child )
			{
				if( !n.isLeaf() )
				{
					TreePath tp = new TreePath( n.getPath() );
					tree.expandPath( tp );
					expandNode( tree, n );
				}
			}
	}

	/**
	 * Dispatches on the button's action command: reset reloads through setData, ok validates and
	 * saves, cancel closes, help opens help keyed by this class name.
	 */
	private void okPanelActionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("reset".equals(actionCommand))
		{
			setData();

		} else if("ok".equals(actionCommand))
		{
			// Only a node of type 0 is a real type; no selection, the root (type 1) or any other
			// type shows a message and nothing is sent.
			InfoTreeNode node = model.getSelectedNode();
			if(node == null || node.type != 0)
			{
				JOptionPane.showMessageDialog(this, "Выберите тип", "Сообщение", JOptionPane.OK_OPTION);
				return;
			}

			if(date.getDateCalendar() == null)
			{
				JOptionPane.showMessageDialog(this, "Укажите дату", "Сообщение", JOptionPane.OK_OPTION);
				return;
			}

			// Plugins may veto the save given the id and amount text; on false the dialog stays
			// open and shows no message from here.
			if(!bgPluginnedPanel.invokeBeforeAction(id, summa.getText()))
				return;

			Request request = new Request();
			request.setModule("contract");
			if(mode == 0)
			{
				request.setAction("UpdateContractPayment");

				// With a distribution panel, the distributed total must equal the trimmed amount;
				// on success its comma-separated cid:sum pairs are attached, otherwise the panel's
				// message is shown and nothing is sent.
				if(paymentDictributePanel != null)
				{
					String check = paymentDictributePanel.checkValidDistribution(summa.getText().trim());
					if("ok".equals(check))
						request.setAttribute("distribution",paymentDictributePanel.getDistribution());
					else {
						JOptionPane.showMessageDialog(this, check, "Сообщение", JOptionPane.OK_OPTION);
						return;
					}
				}

			}
			else if(mode == 1)
				request.setAction("UpdateContractCharge");

			// The amount is sent as typed, untrimmed, while date and comment are trimmed.
			request.setAttribute("id", id);
			request.setContractID(cid);
			request.setAttribute("pt", node.id);
			request.setAttribute("date", date.getDateString().trim());
			request.setAttribute("summa", summa.getText());
			request.setAttribute("comment", comment.getText().trim());

			Document doc = TransferManager.getDocument(request, this);
			if(ClientUtils.checkStatus(this, doc))
			{
				// The saved id comes from the data element's id attribute, falling back to its ids
				// attribute; plugins receive whichever is non-blank. If both are blank a warning
				// is shown, yet the dialog still closes and the refresh event is still published.
				String newid = XMLUtils.selectElement(doc, "//data").getAttribute("id");
				if(Utils.isBlankString(newid))
				{
					String newids = XMLUtils.selectElement(doc, "//data").getAttribute("ids");
					if(Utils.isBlankString(newids))
					{
						JOptionPane.showMessageDialog(ShellFrame.getFrame(), "Не пришёл id платежа, плагины не сработают");
					}
					else
					{
						bgPluginnedPanel.invokeDoAction(newids, summa.getText());
					}
				}
				else
				{
					bgPluginnedPanel.invokeDoAction(newid, summa.getText());
				}
				// The dialog is disposed first, then a tree update with 0 and the contract id is
				// published on the event bus.
				dispose();
				EventBus.publish(new UpdateContractTreeEvent(0, cid));
			}
		} else if("cancel".equals(actionCommand))
		{
			dispose();
		} else if("help".equals(actionCommand))
		{
			openHelp(PaymentAndChargeEditor.class.getName());
		}
	}

	/**
	 * Setting the text fires the document listener, so the distribution panel reallocates the new
	 * amount.
	 */
	public void setSumma(String fullSumma)
	{
		summa.setText(fullSumma);
	}

	public FloatTextField getSummaTextField()
	{
		return summa;
	}

	/**
	 * Same rule as the OK check: returns the selected node's id only for type 0, otherwise null.
	 */
	public Integer getSelectedId()
	{
		InfoTreeNode node = model.getSelectedNode();
		if( node != null && node.type == 0 )
		{
			return node.id;
		}

		return null;
	}

	public int getContractId()
	{
		return cid;
	}

	public BGButtonPanelRestoreOkCancelHelp getOkPanel()
	{
		return okPanel;
	}

	/**
	 * The id string parsed as an int, or -1 when it is not a number.
	 */
	public int getId()
	{
		return Utils.parseInt(id, -1);
	}

	public BGControlPanelDate getDatePanel()
	{
		return date;
	}

	public JTreeTable getTreeTable()
	{
		return infoTree;
	}

}
