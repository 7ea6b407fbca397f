/*
 * Shows a paged table of users fetched from the server, with an editor panel below it. setData
 * requests one page using the page panel's index and size, fills the table, and updates the paging
 * controls and record count from the returned table element. Double-clicking a row, or calling
 * editItem, passes that row's ID to the editor and shows it. Hiding the editor reloads the table,
 * and so does a page panel property change whose name starts with "to". init must run before any
 * request so that this panel and the editor both have the module name.
 */
package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.Page;

public class UserManager
	extends BGPanel
{
    /**
     * ID handed to the editor by startEdit: "0" for a new user, otherwise the selected row's ID.
     */
    private String userID;

    private JLabel recordCountLabel = new JLabel();
    private BGTable table = new BGTable();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private UserEditor editor = new UserEditor();

    public UserManager()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The editor starts hidden. startEdit shows it, and hiding it again reloads the table
        // through the listener added in jbInit.
        editor.setVisible(false);

        table.setHeader(rb_name, moduleDoc, "user");

        ClientUtils.addShowCodeListener(table);
    }

    private void jbInit() throws Exception
    {
		JPanel filterPanel = new JPanel(new GridBagLayout());

		recordCountLabel.setFont(new Font("Dialog", Font.BOLD, 14));

		filterPanel.add(recordCountLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
		    GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
		    new Insets(5, 5, 5, 5), 0, 0));
		filterPanel.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
		    GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
		    new Insets(5, 5, 5, 5), 0, 0));

		editor.setBorder(new BGTitleBorder("Редактор"));
		editor.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});

		// Only property names beginning with "to" trigger a reload, so other property changes on
		// the page panel leave the table alone.
		pagePanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String name = e.getPropertyName();
				if(name != null && name.startsWith("to"))
					setData();
			}
		});
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
					editItem();
			}
		});

		setLayout(new GridBagLayout());
		add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
		    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1,
		    GridBagConstraints.CENTER, GridBagConstraints.BOTH,	new Insets(
		    0, 5, 5, 5), 0, 0));
		add(editor,   new GridBagConstraints(0, 2, 1, 1, 1, 0,
		    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		    new Insets(0, 0, 0, 0), 0, 0));

    }

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule(module);
		request.setAction("UserTable");
		// Page index and size come from the page panel, so the server is asked for only the
		// current page.
		request.setPageIndex(pagePanel.getPageIndex());
		request.setPageSize(pagePanel.getPageSize());
		Document doc = TransferManager.getDocument(request);

		if(ClientUtils.checkStatus(this, doc))
		{
			// updateData returns the table element, which also carries the page info and record
			// count read below.
			Element tableElement = table.updateData(doc);

			pagePanel.setPageInfo(tableElement);
			recordCountLabel.setText("Всего записей: " + Page.getRecordCount(tableElement));
		}
	}

    public void newItem()
    {
		userID = "0";
        startEdit();
    }

    public void editItem()
    {
		// A null ID means no row was chosen, so the method returns without opening the editor.
		userID = ClientUtils.getRowID(this, table, "Выберите пользователя для редактирования");
        if(userID == null)
            return;
        startEdit();
    }

    public void deleteItem()
    {
		String id = ClientUtils.getRowID(this, table, "Выберите пользователя для удаления");
        if(id == null)
			return;

        // Any answer other than Yes cancels the delete, including closing the dialog.
        if(JOptionPane.showConfirmDialog(this, "Удалить пользователя?", "Удаление",
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;

    	Request request = new Request();
    	request.setModule(module);
    	request.setAction("DeleteUser");
    	request.setAttribute("id", id);
    	// The table reloads only after the server reports success.
    	if(ClientUtils.checkStatus(this, TransferManager.getDocument(request)))
			setData();
    }

    private void startEdit()
    {
        // The ID must be set before editor.setData so the editor loads the right record. The
        // editor is shown only after it has been filled.
        editor.setID(userID);
        editor.setData();
        editor.setVisible(true);
    }

	public void init(JFrame frame, String module, int mid)
	{
		// The inherited init receives frame, module and mid first. The editor gets the same values
		// so its requests use the same module.
		super.init(frame, module, mid);

        editor.init(frame, module, mid);

		pagePanel.init();
		// The page panel is keyed by this class's full name.
		pagePanel.setKey(getClass().getName());
	}
}
