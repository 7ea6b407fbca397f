/*
 * Swing panel that edits one contract object: its period and title, and a table of its parameters.
 * setData loads the object header with "ObjectGet" and then calls loadObjectParams.
 * loadObjectParams refills the table while the fl field is false, so the table-model listener
 * sends no updates for rows that are only being loaded. Text and flag parameters are edited in the
 * cell and sent by that listener, and date parameters go through a modal calendar. Address and
 * list parameters open an editor card above a button panel whose OK reloads the table. A single
 * click in column 2 switches the outer card layout to a history table and keeps that parameter's
 * id and type so its history can be cleared.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CalendarDialog;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.object.table.ContractObjectAddressEditor;
import seltevo.billing.module.contract.object.table.ListParamEditor;
import seltevo.billing.module.contract.object.table.ObjectParameterTableRow;
import seltevo.billing.module.contract.object.table.ParameterEditor;
import seltevo.billing.module.contract.object.table.TableObjectParameters;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class ObjectParamEditor extends BGPanel {

	private TableObjectParameters tableObjectParameters = new TableObjectParameters();

	private ContractObjectAddressEditor addressEditor = new ContractObjectAddressEditor();
	private ListParamEditor listEditor = new ListParamEditor();

	/**
	 * Switches editorPanel between the "address" and "list" cards.
	 * bGControlPanel_02_actionPerformed finds the current card by checking which child is visible.
	 */
	private CardLayout editorLayout = new CardLayout();

	private JPanel editorPanel = new JPanel();
	private JPanel paramEditorsPanel = new JPanel();

	private ContractObjectEditor contractObjectEditor;

	private BGTextField title_TF = new BGTextField();
    private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
    private String typeId;

    private BGTable historyTable = new BGTable();
    /**
     * Switches tablePanel between the "param" card, which holds the parameter table and editors,
     * and the "history" card.
     */
    private CardLayout tableLayout = new CardLayout();
    private JPanel tablePanel = null;

	/**
	 * Both values stay -1 until renewHistoryTable first runs.
	 */
	private int selectedPid = -1;
	private int selectedPt = -1;

	public ObjectParamEditor() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// jbInit failures are only printed, so the panel may be partly built, but these listeners
		// are still attached.
		tableObjectParameters.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				tableContract_mouseClicked(e);
			}
		});
		((DefaultTableModel) tableObjectParameters.getModel()).addTableModelListener(new TableModelListener(){
			public void tableChanged(TableModelEvent e) {
				// Column 0 holds the ObjectParameterTableRow and column 1 the value. Only types 1
				// and 5, which openEditor edits in place with editCellAt, are sent from here. For
				// example, editing a type 1 row with pid 7 sends TextParamValueUpdate with param 7
				// and the new cell text.
				if(fl && tableObjectParameters.getRowCount()>0){
					ObjectParameterTableRow row = (ObjectParameterTableRow)tableObjectParameters.getValueAt(e.getFirstRow(), 0);
					int pt = row.getParameterType();
					int pid = row.getParameterID();
					Object value = tableObjectParameters.getValueAt(e.getFirstRow(), 1);
					if(pt==1 || pt==5){
						Request request = new Request();
						request.setModule(ObjectParamEditor.this.module);
						if(pt==1)
							request.setAction("TextParamValueUpdate");
						else
							request.setAction("FlagParamValueUpdate");
						request.setAttribute("object", ObjectParamEditor.this.id);
						request.setAttribute("param", pid);
						request.setAttribute("value", value);
						// Only the status is checked here, and the table is not reloaded, so the
						// cell keeps the value as typed.
						ClientUtils.checkStatus(ObjectParamEditor.this, getDocument(request));
					}
				}
			}
		});
	}

	private void jbInit() throws Exception {

		//после сохранения параметров контракта, обновляем основную табл. параметров
		BGButtonPanelRestoreOkCancelHelp bGControlPanel_02=new BGButtonPanelRestoreOkCancelHelp();
		// The panel's action commands "reset", "ok" and "cancel" are handled in
		// bGControlPanel_02_actionPerformed.
		bGControlPanel_02.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
			bGControlPanel_02_actionPerformed(e);
		}});


		paramEditorsPanel.setLayout(new GridBagLayout());
		// Stays hidden until openEditor shows an address or list editor. Cancel, or an OK whose
		// update succeeds, hides it again.
		paramEditorsPanel.setVisible(false);
		paramEditorsPanel.add(editorPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		paramEditorsPanel.add(bGControlPanel_02,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		// The address editor is given the same OK button that the shared button panel dispatches.
		addressEditor.setOkButton(bGControlPanel_02.getButtonOK());

		editorPanel.setLayout(editorLayout);
		editorPanel.setBorder(new BGTitleBorder(" Редактор "));
		editorPanel.add(addressEditor, "address");
		editorPanel.add(listEditor, "list");
		editorLayout.show(editorPanel, "address");

        JButton updateButton = new JButton("Применить");
        updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateObject();
			}
		});

        JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.add(new JLabel("Период: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(period, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(new JLabel("Название: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(title_TF, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(updateButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

    // панель с табл. истории параметра

        JPanel historyPanel = new JPanel(new GridBagLayout());
        JButton deleteHistory = new JButton("Очистить историю");
        deleteHistory.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		clearContractHistory();
        	}
        });
        JButton returnButton = new JButton(" К списку параметров ");
        returnButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		// tablePanel is assigned further down in jbInit, but this listener reads it only
        		// when clicked, after it has been set.
        		tableLayout.show(tablePanel, "param");
        	}
        });
        historyTable.init(parentFrame, "kernel", 0);
        historyTable.setHeader(rb_name, moduleDoc, "parameter_history");
        historyPanel.add(new JScrollPane(historyTable), new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(deleteHistory, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 0), 0, 0));
        historyPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(returnButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 15), 0, 0));

    //-----------------------------------------

        JPanel paramPanel = new JPanel(new GridBagLayout());
		paramPanel.setLayout(new GridBagLayout());
		paramPanel.add(namePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
		paramPanel.add(new JScrollPane(tableObjectParameters), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		paramPanel.add(paramEditorsPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        tablePanel = new JPanel(tableLayout);
        tablePanel.add(paramPanel, "param");
        tablePanel.add(historyPanel, "history");

		setLayout(new GridBagLayout());
		add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	}

	public void setData() {
		Request request = new Request();
		request.setModule(module);
		request.setAction("ObjectGet");
		request.setAttribute("id", id);
		Document doc = getDocument(request);
        // If the status check fails, the fields and typeId keep their earlier values, but the
        // parameter table is still reloaded.
        if(ClientUtils.checkStatus(this, doc)) {
		Element object = XMLUtils.getElement(doc, "object");
		period.setDateString1(object.getAttribute("date1"));
		period.setDateString2(object.getAttribute("date2"));
		title_TF.setText(object.getAttribute("title"));
		typeId = object.getAttribute("type_id");
        }
		loadObjectParams();
	}

	public void loadObjectParams(){

		// fl is set back to true even when the request fails, so later cell edits are sent again.
		fl = false;
		Request req = new Request();
		req.setModule(module);
		req.setAction("ObjectParamTable");
		req.setAttribute("object", id);
		Document doc = getDocument(req);
		if (ClientUtils.checkStatus(this, doc)) {
			tableObjectParameters.setRowsData(XMLUtils.getNode(doc, "table"));
		}
		fl = true;
	}

	private void tableContract_mouseClicked(MouseEvent e) {

		// Only clicks that include the left button are handled.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
			return;

		int row = tableObjectParameters.getSelectedRow();
		// A double click opens the editor for the row. A single click opens the history only when
		// column 2 is the selected column.
		if (e.getClickCount() == 2 && row > -1) {
			openEditor(row);
		} else if (e.getClickCount() == 1 && row > -1) {
			ObjectParameterTableRow tr = (ObjectParameterTableRow)tableObjectParameters.getValueAt(row, 0);
			int col = tableObjectParameters.getSelectedColumn();
			if (col == 2){
				// The history card is shown first. If the history request fails, the parameter list
				// is shown again.
				tableLayout.show(tablePanel, "history");
				renewHistoryTable(tr.getParameterID(), tr.getParameterType());
			}
		}
	}

	/**
	 * Chooses the editor by parameter type: 4 is address, 3 is date, 2 is list, and 1 and 5 are
	 * edited in the cell. A type of -1, or any other value, opens nothing.
	 */
	private void openEditor(int row) {
		ObjectParameterTableRow tr = (ObjectParameterTableRow)tableObjectParameters.getValueAt(row, 0);
		int pt = tr.getParameterType();
		int pid = tr.getParameterID();
		if (pt != -1) {
			ParameterEditor editor = null;
			if (pt == 4) {
				addressEditor.setID(String.valueOf(pid));
				addressEditor.setObjectID(id);
				addressEditor.setData();
				editorLayout.show(editorPanel, "address");
				paramEditorsPanel.setVisible(true);
			} else if (pt == 3) {
				// The stored value is read as dd.MM.yyyy. If it does not parse, the exception is
				// swallowed and the calendar opens on the current date and time.
				String dateStr = (String)tr.getValue();
				DateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
				Calendar dt = new GregorianCalendar();
				try {
					dt.setTime(format1.parse(dateStr));
				} catch (Exception ex) {
				}
				CalendarDialog calendar = new CalendarDialog(getParentFrame());
				calendar.setCalendar(dt);
				calendar.setModal(true);
				calendar.setVisible(true);
				Calendar time = calendar.getCalendar();
				// A null calendar from the dialog is sent as an empty value string. Otherwise the
				// picked date is formatted back to dd.MM.yyyy.
				dateStr = time == null ? "" : format1.format(time.getTime());

				Request request = new Request();
				request.setModule(module);
				request.setAction("DateParamValueUpdate");
				request.setAttribute("object", id);
				request.setAttribute("param", String.valueOf(tr.getParameterID()));
				request.setAttribute("value", dateStr);
				// Reloading sets fl to false, so the refilled rows do not pass back through the
				// model listener.
				if(ClientUtils.checkStatus(this, getDocument(request)))
					loadObjectParams();
			} else if (pt == 2){
				editor = listEditor;
				editorLayout.show(editorPanel, "list");
				paramEditorsPanel.setVisible(true);
			} else if (pt == 1){
				tableObjectParameters.editCellAt(row, 1);
			} else if (pt == 5){							//флаг
				tableObjectParameters.editCellAt(row, 1);
			}
			// Only the list branch sets editor. The address editor was configured inline above,
			// and the date, text and flag paths need no panel editor.
			if (editor != null) {
				editor.setObjectID(id);
				editor.setID(String.valueOf(pid));
				editor.setData();
			}
		}
	}

	/**
	 * Under CardLayout only the shown card is visible, so the loops act on the current editor and
	 * stop at the first visible one. Reset calls setData on it to reload its data.
	 */
	private void bGControlPanel_02_actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if("reset".equals(actionCommand)) {
			for (int i = 0; i < editorPanel.getComponentCount(); i++) {
				Component comp = editorPanel.getComponent(i);
				if (comp.isVisible()) {
					((BGPanel)comp).setData();
					break;
				}
			}
		} else if("ok".equals(actionCommand)) {
			for (int i = 0; i < editorPanel.getComponentCount(); i++) {
				Component comp = editorPanel.getComponent(i);
				if (comp.isVisible()) {
					boolean update = false;
					// Two ParameterEditor types from different packages are accepted. A visible
					// card of neither type leaves update false, so the panel stays open.
					if(comp instanceof ParameterEditor)
						update = ((ParameterEditor)comp).updateData();
					else if(comp instanceof seltevo.billing.module.contract.ParameterEditor)
						update = ((seltevo.billing.module.contract.ParameterEditor)comp).updateData();
					if (update){
						paramEditorsPanel.setVisible(false);
						loadObjectParams();
					}
					break;
				}
			}
		} else if("cancel".equals(actionCommand)) {
			paramEditorsPanel.setVisible(false);
		}
	}


	@Override
	public void init(JFrame frame, String module, int mid) {
		// super.init runs first, so this.module and parentFrame are already set when they are
		// passed to both child editors.
		super.init(frame, module, mid);
		addressEditor.init(parentFrame, this.module, mid);
		listEditor.init(parentFrame, this.module, mid);
	}

	public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
		this.contractObjectEditor = contractObjectEditor;
	}

	/**
	 * Sends the period, title and the typeId loaded by setData. On success the title is taken from
	 * the response's root element and the owning editor is refreshed, so setContractObjectEditor
	 * must be called before Apply is pressed.
	 */
	private void updateObject() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("ObjectUpdate");
        req.setAttribute("id", id);
        req.setAttribute("type", typeId);
        req.setAttribute("title", title_TF.getText());
        req.setAttribute("date1", period.getDateString1());
        req.setAttribute("date2", period.getDateString2());
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(this, doc)) {
        	title_TF.setText(doc.getDocumentElement().getAttribute("title"));
        	contractObjectEditor.setData();
        }
    }

    private void renewHistoryTable(int pid, int pt){
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetParamHistory");
		request.setAttribute("object", id);
		request.setAttribute("param", pid);
		request.setAttribute("pt", pt);
		// Goes through TransferManager.getDocument and the one-argument checkStatus, not this
		// panel's getDocument.
		Document doc = TransferManager.getDocument(request);
		// selectedPid and selectedPt always hold the last requested parameter, and they are what
		// clearContractHistory sends.
		selectedPid = pid;
		selectedPt = pt;
		if(ClientUtils.checkStatus(doc)){
			historyTable.updateData(doc);
		} else {
			// A failed request leaves the history card only after it was shown, which returns the
			// user to the parameter list.
			tableLayout.show(tablePanel, "param");
		}
	}

	protected void clearContractHistory(){
		// The history is cleared only after confirmation.
		if(JOptionPane.showConfirmDialog(this, "Вы уверены, что хотите очистить историю данного параметра?", "Подтверждение", JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION){
			Request request = new Request();
			request.setModule(module);
			request.setAction("ClearParamHistory");

			request.setAttribute("object", id);
			request.setAttribute("param", selectedPid);
			request.setAttribute("pt", selectedPt);

			Document doc = TransferManager.getDocument(request);
			if(ClientUtils.checkStatus(doc))
				renewHistoryTable(selectedPid, selectedPt);
		}
	}
}
