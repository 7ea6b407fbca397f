/*
 * Edits a comma-separated list of rounding rules as a Swing panel: setData splits the string into
 * RoundListItem entries of a list model, and getData joins them back. A vertical toolbar sends the
 * newItem, editItem and deleteItem commands to actionPerformed, and a double-click on the list
 * acts as editItem. New and edited entries go through one shared RangeEditor. When that editor is
 * hidden, a pending new item held in the listItem field is appended if its data was set.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Список диапазонов с правилами округления
 * 
 */
class RangeList extends JPanel implements ActionListener
{
    /**
     * Holds the item created by newItem until the editor closes. editItem resets it to null, so
     * closing the editor after an edit appends nothing.
     */
    private RoundListItem listItem;
    private JList list = new JList(new DefaultListModel());
    private DialogToolBar toolBar = new DialogToolBar();
    private RangeEditor editor = new RangeEditor();

    public RangeList()
    {
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Правила округления "));
        
        JScrollPane listScroll = new JScrollPane(list);
        
        // The toolbar sits top-left and does not stretch. The list takes all spare space to its
        // right, and the editor spans both columns below and grows only in width.
        add(toolBar, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTH, GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        add(listScroll, new GridBagConstraints(1,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(0,0,5,5),0,0));
        add(editor, new GridBagConstraints(0,1,2,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(5,0,0,0),0,0));
        
        // Runs when the editor is hidden. It appends the pending item only if the item is non-null
        // and its data was set, so a new item closed without data is dropped. The repaint happens
        // in every case.
        editor.addComponentListener(new ComponentAdapter()
        {
            public void componentHidden(ComponentEvent e)
            {
                if (listItem!=null && listItem.getData()!=null)
                {
                    ((DefaultListModel)list.getModel()).addElement(listItem);
                }
                list.repaint();
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click opens the selected entry in the editor, the same as the editItem
                // button.
                if (e.getClickCount()==2)
                {
                    actionPerformed(new ActionEvent(this,0,"editItem"));
                }
            }
        });
    }
    public void setData(String data)
    {
        DefaultListModel model = (DefaultListModel) list.getModel();
        model.removeAllElements();
        // Each comma-separated piece becomes one item, so "0:60:10,60:3600:60" gives two entries.
        // An empty or blank string still yields one item, whose title is empty because it has no
        // three parts. The data must not be null.
        String[] lines = data.split(",");
        int size = lines.length;
        for (int i=0; i<size; i++)
        {
            RoundListItem listItem = new RoundListItem();
            listItem.setData(lines[i]);
            model.addElement(listItem);
        }
        list.repaint();
    }
    public String getData()
    {
        // Joins item data with commas, mirroring setData. An empty list yields a single space
        // rather than an empty string.
        StringBuffer result = new StringBuffer(320);
        DefaultListModel model = (DefaultListModel) list.getModel();
        int size = model.getSize();
        for (int i=0; i<size; i++)
        {
            RoundListItem listItem = (RoundListItem) model.getElementAt(i);
            if (result.length()!=0)
            {
                result.append(",");
            }
            result.append(listItem.getData());
        }
        if (result.length()==0)
        {
            result.append(" ");
        }
        return result.toString();
    }
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if ("deleteItem".equals(command))
        {
            // Nothing is removed when no row is selected, which is index -1.
            int pos = list.getSelectedIndex();
            if (pos>=0)
            {
                ((DefaultListModel)list.getModel()).removeElementAt(pos);
            }
        }
        else if ("editItem".equals(command))
        {
            // Clears the pending field. The local variable below shadows it and holds the selected
            // entry, which goes to the editor without being added to the list again.
            listItem = null;
            RoundListItem listItem = (RoundListItem) list.getSelectedValue();
            if (listItem!=null)
            {
                editor.setData(listItem);
                editor.setVisible(true);
            }
        }
        else if ("newItem".equals(command))
        {
            // The fresh item is kept in the field so that componentHidden can append it once the
            // editor closes.
            listItem = new RoundListItem();
            editor.setData(listItem);
            editor.setVisible(true);
        }
    }
}
