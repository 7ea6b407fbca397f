/*
 * Panel that loads, shows and edits the allowed values of one list parameter, talking to the
 * module by requests. setData asks for "ListValues" with the parameter id from getID() and fills
 * the list. newItem and editItem open an inline string editor, and stopEdit sends
 * "UpdateListValue" with editID, the title and the parameter id. deleteItem sends
 * "DeleteListValue" after the user confirms. Each successful change reloads the list through
 * setData. ListParamsEditor calls init and setID on this panel before setData.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.BGControlPanelStringInput;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор значений для выбора параметра.
 */
public class ListParamValuesEditor extends BGPanel implements ActionListener
{
    /**
     * Id of the value whose edit is in progress, or "new" after newItem; stopEdit sends it as
     * "id". It keeps its value until the next edit starts.
     */
    private String editID = null;
    private JList valueList = new JList();
    private DialogToolBar toolBar = new DialogToolBar();
    /**
     * Inline text input, hidden until newItem or editItem shows it; its action listener ends the
     * edit.
     */
    private BGControlPanelStringInput editor = new BGControlPanelStringInput();
    private JButton close_Button = new JButton();    

    public ListParamValuesEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[] {"newItem", "editItem", "deleteItem"});
        toolBar.setFloatable(false);
        editor.setVisible(false);
        editor.setActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the "ok" command saves; any other command, including a null one, cancels
                // and hides the editor.
                stopEdit(e.getActionCommand() != null && e.getActionCommand().equals("ok"));
            }
        });
        valueList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click edits the selected value; editItem does nothing when no row is
                // selected.
                if (e.getClickCount() == 2) editItem();
            }
        });
        valueList.addKeyListener(new KeyAdapter()
        {
        	public void keyPressed( KeyEvent e)
        	{
        		if ( ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)&&(e.getKeyCode() == KeyEvent.VK_I) )
        		{
        			ListItem li = (ListItem) valueList.getSelectedValue();
        			if (li != null)
        			{					
    					JOptionPane.showMessageDialog(ListParamValuesEditor.this,"Код = " + (String)li.getAttribute("id"), "Код значения", JOptionPane.INFORMATION_MESSAGE);
        			}
        		}
        	}
        });
    }

    private void jbInit() throws Exception
    {
        close_Button.setToolTipText("");
        close_Button.setText("Закрыть");
        close_Button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close_Button_actionPerformed(e);
            }
        });
        // In the bottom row the strut in column 0 takes all spare width (weightx 1.0), which
        // pushes the close button in column 1 to the right edge.
        JPanel jPanel2 = new JPanel(new GridBagLayout());
        jPanel2.add(close_Button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(Box.createHorizontalStrut(8), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane valuesListPane = new JScrollPane(valueList);
        valuesListPane.setPreferredSize(new Dimension(50, 150));
        valuesListPane.setMinimumSize(new Dimension(50, 150));   
        // Rows from top: toolbar 0, list 1, editor 2, close row 3; only the list has weighty, so
        // it gets all extra height.
        this.setLayout(new GridBagLayout());
        this.setBorder(new BGTitleBorder(" Допустимые значения"));
        this.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        this.add(jPanel2, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.add(editor, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        this.add(valuesListPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));            
    }

    public void setData()
    {
        // Sends the parameter id as "pid". The list is rebuilt from the "values" node only when
        // checkStatus accepts the reply; otherwise it keeps its old rows.
        Request req = new Request();
        req.setModule(module);
        req.setAction("ListValues");
        req.setAttribute("pid", getID());
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(valueList, XMLUtils.selectNode(doc, "//values"));
    }

    public void deleteItem()
    {
        // This local variable shadows the field, so a delete leaves the id of any open edit
        // untouched.
        String editID = getSelectedID();
        if (editID != null)
        {
            // Nothing is sent unless the user answers yes; a delete the server accepts reloads the
            // list.
            if (JOptionPane.showConfirmDialog(this, "Удалить значение?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                Request req = new Request();
                req.setModule(module);
                req.setAction("DeleteListValue");
                req.setAttribute("id", editID);

                if (ClientUtils.checkStatus(this, getDocument(req)))
                    setData();
            }
        }
    }

    public void editItem()
    {
        // The field takes null when no row is selected, and the editor is then left as it was.
        editID = getSelectedID() ;
        if (editID != null)
        {
            ListItem item = (ListItem)valueList.getSelectedValue() ;
            // The selected item's current text becomes the starting value for the edit.
            editor.setValue(item.getText()) ;
            editor.setVisible(true);
        }
    }

    public void newItem()
    {
        // The marker "new" is sent as the id in place of an existing value's id.
        editID = "new";
        editor.setValue("");
        editor.setVisible(true);
    }

    /**
     * Returns the "id" attribute of the selected ListItem, or null when no row is selected.
     */
    private String getSelectedID()
    {
        String id = null ;
        ListItem li = (ListItem)valueList.getSelectedValue() ;
        if (li != null) id = (String)li.getAttribute("id") ;
        return id ;
    }

    private void stopEdit(boolean save)
    {
        String title = editor.getValue();
        // A save with a null or empty title shows an error and keeps the editor open. If the
        // server reply fails checkStatus, the editor also stays open so the text can be corrected.
        // Only an accepted save hides it and reloads.
        if(save) {
            if(title != null && title.length() != 0) {
                Request request = new Request();
                request.setModule(module);
                request.setAction("UpdateListValue");
                request.setAttribute("id", editID);
                request.setAttribute("pid", getID());
                request.setAttribute("title", title);

                if (ClientUtils.checkStatus(this, getDocument(request)))
                {
                    editor.setVisible(false);
                    setData();
                }
            } else
                JOptionPane.showMessageDialog(this, "Введите строку", "Ошибка", JOptionPane.ERROR_MESSAGE); }
        else editor.setVisible(false);
    }

    /**
     * Hides the whole panel; no request is sent.
     */
    public void close_Button_actionPerformed(ActionEvent e)
    {
        setVisible(false);
    }    
}
