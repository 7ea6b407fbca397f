/*
 * Shows a modal dialog around a given combo of folders and records the object of the chosen item
 * as the folder name, which the caller reads with getFolder after the constructor returns. Because
 * the dialog is modal and is shown at the end of the constructor, construction blocks until OK,
 * Cancel or closing the window hides it.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Вспомогательное окно для выбора папки сохранения.
 */
class FolderSelect extends JDialog
{
    private JComboBox comboBox;
    /**
     * Null until OK or closing the window stores the selected item's object; Cancel leaves it
     * unchanged.
     */
    private String folder;
    
    /**
     * Конструктор.
     * 
     * @param combo
     *            Список папок.
     * @param parent
     *            Родительское окно.
     */
    public FolderSelect(JComboBox combo, JFrame parent)
    {
        super(parent, "Выбор папки сохранения:", true);
        
        comboBox = combo;
        
        getContentPane().setLayout(new GridBagLayout());
        
        getContentPane().add(combo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        
        JButton okButton = new JButton("OK");
        getContentPane().add(okButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        okButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                ComboBoxItem item = (ComboBoxItem)comboBox.getSelectedItem();
                // The selected item's object must be a String.
                folder = (String)item.getObject();
                FolderSelect.this.setVisible(false);
            }
        });
        
        JButton cancelButton = new JButton("Отмена");
        getContentPane().add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                FolderSelect.this.setVisible(false);
            }
        });
        
        addWindowListener(new WindowAdapter()
        {
            @Override
			public void windowClosing(WindowEvent e)
            {
                // Closing the window keeps the current selection, as OK does, rather than
                // cancelling.
                ComboBoxItem item = (ComboBoxItem)comboBox.getSelectedItem();
                folder = (String)item.getObject();
            }
        });
        
        setSize(300, 80);
        // Centres the 300 by 80 dialog over the parent; for example, a parent at x 100 with width
        // 900 gives x = 100 + (900 - 300) / 2 = 400.
        setLocation(parent.getX() + (parent.getWidth() - getWidth()) / 2, parent.getY() + (parent.getHeight() - getHeight()) / 2);
        setResizable(false);
        
        // Because the dialog is modal, this call returns only after it is hidden.
        setVisible(true);
    }
    
    /**
     * Возвращает имя папки.
     * 
     * @return Имя папки.
     */
    public String getFolder()
    {
        return folder;
    }
}
