/*
 * Lists numbered resources for the category picked in a tree and lets the user add, re-date, move,
 * delete and reserve them. A filter row (number range, status, date) feeds addFilterParams, and
 * showForCategory reloads the table and updates the row count. Toolbar commands reach
 * actionPerformed, which handles moveItem here and passes the rest to the base class. newItem,
 * editItem and moveItem each set the editor field and call startEdit. Each editor's OK/Cancel
 * calls stopEdit, which uses that field to build a Request and then refreshes. Reserve menu
 * actions call the WSNumberResource port directly rather than building a Request.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.ShellFrame;
import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.resource.common.WSNumberResource;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class NumberResourceManager extends ResourceManager implements ActionListener
{    
    /**
     * Panel whose OK/Cancel is being handled; stopEdit compares it by identity with the three
     * editor panels, and it stays null until an editor is first opened.
     */
    private JPanel editor;    
    /**
     * Lower and upper bounds of the number filter, sent as raw text in from_number and to_number.
     */
    private BGTextField fromNumberTa;
    private BGTextField toNumberTa;
    /**
     * Its selected item id becomes the status request attribute, for example "free" or
     * "busy_reserve".
     */
    private BGComboBox numberStatusCb;
    /**
     * Date for the status filter; addFilterParams rejects a blank value for every status except
     * "any".
     */
    private BGControlPanelDateNoB onDate;
    
    
    //начальное добавление ресурсов для дат и категорий
    private JPanel resourceAddEditor;
    /**
     * Start date for newly added resources, reset to today by each startEdit of the add editor.
     */
    private BGControlPanelDateNoB date;    
    /**
     * Free-text list of numbers, sent unparsed as the numbers attribute of NumberResourceAdd.
     */
    private BGTextField numbers;
    
    //изменение периода ресурсов
    private JPanel resourcePeriodChangeEditor;
    /**
     * Supplies date1 and date2 for NumberResourcePeriodChange.
     */
    private BGControlPanelPeriodNoB resourcePeriod;
    
    //перемещение ресурса в другую категорию
    private JPanel categoryChangeEditor;
    private JPanel countPanel;
    /**
     * Shows table.getRowCount() after every showForCategory, so it counts filtered rows, not all
     * rows in the category.
     */
    private JLabel countLabel;
    /**
     * popupMenu1 serves rows whose reserve column is empty and offers only adding a reserve;
     * popupMenu2 serves reserved rows.
     */
    private JPopupMenu popupMenu1,popupMenu2;
    /**
     * True only while the category move editor is open; while set, left clicks in the category
     * tree choose a target and do not reload the table.
     */
    private boolean moveFlag = false;
    
    @Override
    protected void init()
    {
        // initManager dereferences categoriesTree and historyPanel, so they must be created here
        // before it runs.
        categoriesTree=new NumberResourceCategoriesTreePanel(false);
        historyPanel=new NumberResourceUseHistory();
        // Matches the prefix of the action names this class sends itself, such as
        // NumberResourceDelete.
        actionPrefix="NumberResource";
        table.setHeader(rb_name, moduleDoc, "number_resource");
    }

    //контекстное меню резерва и двойной щелчок по таблице
    private void initPopupMenus() {
	// Only one of these two menus is shown for a right-click, depending on whether the selected
	// row already has a reserve date.
	popupMenu1 = new JPopupMenu();
        
	popupMenu2 = new JPopupMenu();

	JMenuItem addToReserveItem = new JMenuItem("В резерв");
	popupMenu1.add(addToReserveItem);
	
	
	JMenuItem removeFromReserveItem = new JMenuItem("Из резерва");
	popupMenu2.add(removeFromReserveItem);
	
	JMenuItem changeReserveItem = new JMenuItem("Изменить дату резерва");
	popupMenu2.add(changeReserveItem);
	
	// Adding a reserve and changing its date both open the same dialog through changeReserve; for
	// an unreserved row the date column does not parse, so the dialog keeps its own default date.
	addToReserveItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		changeReserve();
	    }
	});
	
	removeFromReserveItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		removeReserve();
	    }
	});
	
	changeReserveItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		changeReserve();
	    }
	});

	// A double-click opens the period editor; the listener added later in initManager opens the
	// history panel on the same click.
	table.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
		    editItem();
		}}
	    // Popup checks run on both press and release because isPopupTrigger is true on press on
	    // some platforms and on release on others.
	    public void mousePressed(MouseEvent e) {
		showPopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
		showPopup(e);
	    }

	    private void showPopup(MouseEvent e) {

		// Needs a selected row, because the menu actions read columns 0, 5 and 6 of
		// getSelectedRow.
		if (e.isPopupTrigger() && table.getSelectedRow() != -1) {
		    // Column 5 holds the reserve date; an empty string means the row is not reserved.
		    if(Utils.isEmptyString(table.getModel().getValueAt(table.getSelectedRow(), 5).toString())){
			popupMenu1.show(e.getComponent(), e.getX(), e.getY());
		    }else{
			popupMenu2.show(e.getComponent(), e.getX(), e.getY());
		    }
		}
	    }

	});
    }
    
    
    @Override
    protected void initManager()
    {
	// Adds the popup and double-click listeners to table before the rest of the layout is built.
	initPopupMenus();
	
        DialogToolBar toolBar=new DialogToolBar();
        // Command names match the handler methods; only moveItem is handled in this class, the
        // others go to the base actionPerformed.
        toolBar.addButton("newItem", "/img/start_from.gif", "Открыть ресурсы");
        toolBar.addButton("editItem", "/img/item_edit.gif", "Изменить период ресурсов");
	toolBar.addButton("moveItem", "/img/link.gif", "Изменить категорию");
        toolBar.addButton("deleteItem", "/img/item_delete.gif", "Удалить ресурсы");
        toolBar.setActionListener(this);
        toolBar.setToolBar(new String[]{"newItem","editItem","moveItem","deleteItem"});
        toolBar.setFloatable(false);
        
        fromNumberTa=new BGTextField();        
        toNumberTa=new BGTextField();
        
        final JLabel onDateLabel=new JLabel("на дату:");
        onDate=new BGControlPanelDateNoB();        
        // The status filter defaults to today, which satisfies the non-blank date check in
        // addFilterParams.
        onDate.setDateCalendar(new GregorianCalendar());
            
        numberStatusCb=new BGComboBox();
        // The first item is "any", the only status that addFilterParams accepts without a date.
        numberStatusCb.addItem(new ComboBoxItem("any","Любые"));
        numberStatusCb.addItem(new ComboBoxItem("free","Свободные"));
        numberStatusCb.addItem(new ComboBoxItem("busy","Занятые"));        
        numberStatusCb.addItem(new ComboBoxItem("lastuse","Последнее использование"));	
	
	numberStatusCb.addItem(new ComboBoxItem("reserved","В резерве"));
	numberStatusCb.addItem(new ComboBoxItem("free_reserve","Свободные + в резерве"));
	numberStatusCb.addItem(new ComboBoxItem("busy_reserve","Занятые - в резерве "));
        
        
        numberStatusCb.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Only the label text is cleared for "lastuse"; the date field stays visible
                    // and is still required and sent as on_date.
                    if(ClientUtils.getIDFromComboBox(numberStatusCb).equals("lastuse"))
                        onDateLabel.setText("");
                    else
                        onDateLabel.setText("на дату:");
                }
            });
        
        JPanel manager=new JPanel(new GridBagLayout());
        
        JButton findButton=new JButton("Вывести");
        findButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showForCategory();
                }
            });
        
        // A left click on a category reloads the table unless a category move is in progress.
        categoriesTree.getTree().addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (SwingUtilities.isLeftMouseButton(e) && !moveFlag)
                    {
                        showForCategory();
                    }
                }
            });
        
        JPanel filterPanel=new JPanel(new GridBagLayout());
            
        filterPanel.add
        (
            new JLabel("Номера:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            fromNumberTa,
            new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            new JLabel("-"),
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            toNumberTa,
            new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            numberStatusCb,        
            new GridBagConstraints(4, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            onDateLabel,
            new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            onDate,        
            new GridBagConstraints(6, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        filterPanel.add
        (
            findButton,
            new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0)
        );
        
        // Shared by all three editors' OK/Cancel panels; stopEdit finds which editor is active
        // from the editor field, not from the event source.
        ActionListener al=new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    stopEdit(e.getActionCommand().equals("ok"));
                }
            };
        
        resourceAddEditor=new JPanel(new GridBagLayout());
        resourceAddEditor.setBorder(new BGTitleBorder(" Добавление ресурсов "));
            
        date=new BGControlPanelDateNoB();        
        numbers=new BGTextField();
        
        resourceAddEditor.add
        (
            new JLabel("С даты:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        resourceAddEditor.add
        (
            date,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        resourceAddEditor.add
        (
            new JLabel("Ресурсы:"),
            new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        resourceAddEditor.add
        (
            numbers,
            new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0)
        );
        

        // Its action command "ok" makes the shared listener pass true to stopEdit; any other
        // command is treated as cancel.
        BGButtonPanelOkCancel okCancel=new BGButtonPanelOkCancel();
        resourceAddEditor.add
        (
            okCancel,
            new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0)
        );
        
        okCancel.addActionListener(al);
        
        resourcePeriodChangeEditor=new JPanel(new GridBagLayout());
        resourcePeriodChangeEditor.setBorder(new BGTitleBorder(" Изменение периода ресурсов "));
        
        resourcePeriod=new BGControlPanelPeriodNoB();
        
        resourcePeriodChangeEditor.add
        (
            new JLabel("Новый период ресурсов: "),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        resourcePeriodChangeEditor.add
        (
            resourcePeriod,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0)
        );
        
        BGButtonPanelOkCancel dateChangeOkCancel=new BGButtonPanelOkCancel();
        resourcePeriodChangeEditor.add
        (
            dateChangeOkCancel,
            new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0)
        );
        dateChangeOkCancel.addActionListener(al);
        
        
        // The move editor has no inputs; the target category is read from the tree selection when
        // OK is pressed.
        categoryChangeEditor=new JPanel(new GridBagLayout());
        categoryChangeEditor.setBorder(new BGTitleBorder(" Перемещение ресурсов в категорию "));
        
        
        BGButtonPanelOkCancel categoryChangeOkCancel=new BGButtonPanelOkCancel();
        
        // The label spans the rest of the row and column.
        categoryChangeEditor.add
        (new JLabel("Выберите в дереве новую категорию для ресурсов и нажмите Ок"),
        
        new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        categoryChangeEditor.add
        (
            categoryChangeOkCancel,
            new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0)
        );
        categoryChangeOkCancel.addActionListener(al);
        
        //количество номеров, выведенных на экран
        Font font=ClientUtils.font14bold;
        countLabel=new JLabel();
        countLabel.setFont(font);
        JLabel countTextLabel=new JLabel("Всего номеров:");
        countTextLabel.setFont(font);
        
        // Row count display, the panel shown in the bottom cell whenever no editor or history is
        // open.
        countPanel=new JPanel(new GridBagLayout());
        countPanel.add
        (
            countTextLabel,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0)
        );
        countPanel.add
        (
            countLabel,
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0)
        );
        
        manager.add
        (
            toolBar,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );
        manager.add
        (
            filterPanel,
            new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0)
        );
        manager.add
        (
            new JScrollPane(table),
            new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
        );
    
        
	// Each of the five bottom panels gets the same cell at column 0, row 3, so only one is meant
	// to be visible at a time.
	manager.add
        (
            resourceAddEditor,
            new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        manager.add
        (
            historyPanel,
            new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        manager.add
        (
            resourcePeriodChangeEditor,
            new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        
        manager.add
        (
            categoryChangeEditor,
            new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        
        manager.add
        (
            countPanel,
            new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)
        );
        // Start with only the count panel visible.
        resourceAddEditor.setVisible(false);
        historyPanel.setVisible(false);
        resourcePeriodChangeEditor.setVisible(false);
        categoryChangeEditor.setVisible(false);
        countPanel.setVisible(true);
        // stopEdit only ever shows countPanel and never hides an editor itself, so closing the
        // editor relies on this listener registered on all five panels.
        ClientUtils.addOnlyOneShownListener(this.resourceAddEditor,historyPanel,resourcePeriodChangeEditor,categoryChangeEditor,countPanel);
        
        // Loads the double-clicked row's history into the shared bottom cell; clearing moveFlag
        // re-enables tree refreshes because the move editor is being replaced.
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount()==2)
                {
                    String id=ClientUtils.getRowID(table);
                    historyPanel.setID(id);
                    historyPanel.setData();
                    moveFlag=false;
                    historyPanel.setVisible(true);
                }
            }
        });
        
        // Sync button at column 0, row 1 of this panel; manager takes column 1 across two rows and
        // absorbs all extra space.
        add
        (
            createSyncButton(),
            new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0)
        );
        add
        (
            manager,
            new GridBagConstraints(1, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );
    }
            
    @Override
    public void init(JFrame owner, String module, int mid)
    {
        super.init(owner, module, mid);
        // The history panel gets the same owner, module and mid, so its requests go to the same
        // module instance.
        historyPanel.init(owner, module, mid);
    }
    
    @Override
    public void setData()
    {
        // Reloads the tree first, then the table for whichever category the tree then has
        // selected.
        categoriesTree.setData();
        showForCategory();
    }
    
    @Override
    public void deleteItem()
    {
        // Ids come from the "id" column of the selected rows; the last argument is the prompt used
        // when nothing is selected.
        String id=ClientUtils.getRowIDList(this, table, "id", "Выберите строку(и)");

        if (Utils.isBlankString(id))
        {
            JOptionPane.showMessageDialog(this, "Не выбран ресурс(ы)", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Only a YES answer sends the delete; the table is refreshed only if checkStatus reports
        // success.
        if (JOptionPane.showConfirmDialog(this, "Удалить ресурс(ы)?", "Удаление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
        {
            
            Request req=new Request();
            req.setModule(module);
            req.setAction("NumberResourceDelete");
            req.setModuleID(mid);
            req.setAttribute("id", id);
            
            if(ClientUtils.checkStatus(this, getDocument(req)))            
                showForCategory();
        }
    }
    
    @Override
    public void newItem()
    {
        // Opens the add editor; startEdit clears its fields.
        editor=resourceAddEditor;
        
        startEdit();
    }
    
    @Override
    public void editItem()
    {
        // Opens the period editor; its period control keeps whatever values it had last time.
        editor=resourcePeriodChangeEditor;
        
        startEdit();
    }
    
    private void moveItem()
    {
        editor=categoryChangeEditor;
        // Set before the editor opens, so tree clicks stop refreshing the table until the move
        // ends with OK or Cancel, or another editor opens.
        moveFlag=true;
        
        startEdit();
    }
    
    /**
     * Opening any editor resets moveFlag, so it stays true only while the move editor is the
     * active one.
     */
    private void startEdit()
    {
        if(editor==resourceAddEditor)
        {
            // Each time the add editor opens, the date resets to today and the number list is
            // cleared.
            date.setDateCalendar(new GregorianCalendar());
            numbers.setText("");
        }
        
        moveFlag=(editor==categoryChangeEditor);
        editor.setVisible(true);
    }
    
    /**
     * Validation failures return early and leave the editor open; after a successful request,
     * showing countPanel replaces the editor.
     */
    private void stopEdit(boolean ok)
    {
        if(ok)
        {
            if(editor==resourceAddEditor)
            {
                // The target category for new resources is the one selected in the tree, not
                // necessarily the one the table shows.
                String categoryId=categoriesTree.getSelectedId();
                String date=this.date.getDateString();
                
                // The checks run in order date, category, numbers, so only the first missing value
                // is reported.
                if (Utils.isBlankString(date))
                {
                    JOptionPane.showMessageDialog(this, "Выберите дату!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                if (Utils.isBlankString(categoryId))
                {
                    JOptionPane.showMessageDialog(this, "Выберите категорию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                String numbers=this.numbers.getText();
                if (Utils.isBlankString(numbers))
                {
                    JOptionPane.showMessageDialog(this, "Не указаны номера!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                Request req=new Request();
                req.setModule(module);
                req.setModuleID(mid);
                req.setAttribute("category_id", categoryId);
                req.setAttribute("date", date);
                req.setAttribute("numbers", numbers);
                req.setAction("NumberResourceAdd");                
                
                if(ClientUtils.checkStatus(this, getDocument(req)))
                {
                    countPanel.setVisible(true);
                    showForCategory();
                }                
            }
            else if(editor==resourcePeriodChangeEditor)
            {
                // With no rows selected nothing is sent and the editor stays open, because
                // countPanel is shown only after success.
                String ids=ClientUtils.getRowIDList(this, table, "id", "Выберите ресурс(ы)");              
            
                if(Utils.notBlankString(ids))
                {
                    Request req=new Request();
                    req.setModule(module);
                    req.setModuleID(mid);
                    req.setAction("NumberResourcePeriodChange");
                    req.setAttribute("ids", ids);                    
                    // The two period strings are sent exactly as the control returns them.
                    req.setAttribute("date1", resourcePeriod.getDateString1());
                    req.setAttribute("date2", resourcePeriod.getDateString2());

                    if(ClientUtils.checkStatus(this, getDocument(req)))
                    {
                        countPanel.setVisible(true);
                        showForCategory();
                    }
                }
            }
            else if(editor==categoryChangeEditor)
            {
                // The category is checked before rows, so a missing tree selection is reported
                // even when rows are selected.
                String categoryId=categoriesTree.getSelectedId();
                
                if (Utils.isBlankString(categoryId))
                {
                    JOptionPane.showMessageDialog(this, "Выберите категорию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                String ids=ClientUtils.getRowIDList(this, table, "id", "Выберите ресурс(ы)");              
                
                if(Utils.notBlankString(ids))
                {
                    Request req=new Request();
                    req.setModule(module);
                    req.setModuleID(mid);
                    req.setAction("NumberResourceCategoryChange");
                    req.setAttribute("ids", ids);                    
                    req.setAttribute("category_id", categoryId);
                    
                    if(ClientUtils.checkStatus(this, getDocument(req)))
                    {
                        countPanel.setVisible(true);
                        showForCategory();
                    }
                }
                
                // Cleared on the OK path, even when no rows were selected. A cancel goes to the
                // else branch below, which clears it too.
                moveFlag=false;
            }
        }
        else
        {
            // Cancel from any editor clears the move state and brings back the count panel.
            moveFlag=false;
            countPanel.setVisible(true);
        }
    }
    
    
    @Override
    protected void showForCategory()
    {
        // The base class reloads the table first, so the count reflects the new rows.
        super.showForCategory();
        
        countLabel.setText(String.valueOf(table.getRowCount()));
    }
    
    @Override
    protected boolean addFilterParams(Request req)
    {
        // Example: status "free" with a blank date shows the error and returns false, so no filter
        // attributes are put on req.
        String status=ClientUtils.getIDFromComboBox(numberStatusCb);
        String onDate=this.onDate.getDateString();
        
        if(!status.equals("any") && Utils.isBlankString(onDate))
        {
            JOptionPane.showMessageDialog(this, "Свободные или занятые номера можно получить только на дату!", "Ошибка", JOptionPane.ERROR_MESSAGE);            
            return false;
        }               
        
        // All four filter attributes are always set; blank range fields are sent as empty text.
        req.setAttribute("status", status);
        req.setAttribute("on_date", onDate);
        req.setAttribute("from_number",fromNumberTa.getText());
        req.setAttribute("to_number",toNumberTa.getText());        
        return true;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        String command=e.getActionCommand();
        // moveItem is private and the base class cannot dispatch to it, so it is handled here.
        if(command.equals("moveItem"))
            moveItem();
        else
            super.actionPerformed(e);
    }

    
    private void changeReserve() {
	// Resource id comes from column 0 and becomes -1 when it does not parse as an integer.
	SelectReserveDateDialog sdd = new SelectReserveDateDialog(ShellFrame.getFrame());
	int resourceId = Utils.parseInt(table.getModel().getValueAt(table.getSelectedRow(), 0).toString(), -1);
	// Pre-fills the dialog with the current reserve date only when column 5 parses as dd.MM.yyyy;
	// the comment in column 6 is always copied.
	Date dateReserve = TimeUtils.parseDate(table.getModel().getValueAt(table.getSelectedRow(), 5).toString(), "dd.MM.yyyy");
	if (dateReserve != null) {
	    Calendar calendar = new GregorianCalendar();
	    calendar.setTime(dateReserve);
	    sdd.setCalendar(calendar);
	}
	String comment = table.getModel().getValueAt(table.getSelectedRow(), 6).toString();
	sdd.setComment(comment);
	sdd.setVisible(true);
	// The calendar is read after setVisible returns; when it is null, no service call is made.
	Calendar calendar = sdd.getCalendar();
	if (calendar != null) {
	    try {
		// Sets or replaces the reserve date and comment for one resource through the number
		// resource web service port.
		getContext().getPort(WSNumberResource.class).setReserveDate(resourceId, calendar.getTime(), sdd.getComment());
	    } catch (BGException e) {
		// Service errors go to the context's handler, and the method still continues to setData.
		getContext().processException(e);
	    }
	}
	// Reloads both the tree and the table, whether the call succeeded, failed or was skipped.
	setData();
    }

    private void removeReserve() {
	// Uses the same column-0 id as changeReserve, with -1 when unparsable.
	int resourceId = Utils.parseInt(table.getModel().getValueAt(table.getSelectedRow(), 0).toString(), -1);
	try {
	    getContext().getPort(WSNumberResource.class).removeReserveDate(resourceId);
	} catch (BGException e) {
	    getContext().processException(e);
	}
	// Reloads tree and table so the row's reserve column and popup choice update.
	setData();
    }
}
