/*
 * Provides the base panel for transaction lists: a filter row, a paged and sortable table, and a
 * total-sum row. Changing the status, the period, the page, the sort order, or pressing Enter in
 * the contract field triggers performAction("refresh"). Every one of these except the page change
 * first resets the page to 1. Subclasses supply transactionModel before the table is built and
 * fill the filter and bottom panels through hook methods. They can also add a row popup menu. The
 * loading logic behind "refresh" sits in the BGUPanel subclass, not here.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;

/**
 * Subclasses must set transactionModel before jbInit runs, because the table is built around it
 * once, on first use.
 */
public abstract class AbstractTransactionPanel
    extends BGUPanel
{
    /**
     * The popup listener checks getPopupMenu() but shows this field, so a subclass needs to return
     * a menu and also store it here.
     */
    protected JPopupMenu popupMenu = null;

    /**
     * Created lazily by getTable and reused afterwards.
     */
    protected BGUTable transactionTable = null;
    protected JLabel recordCountLabel = new JLabel();
    protected AbstractTransactionTableModel<?> transactionModel = null;

    protected BGSummaTextField summaField = new BGSummaTextField( 10 );
    protected BGTextField contractTitleField = new BGTextField( 10 );

    /**
     * Each filter or sort change resets this to page 1 before the reload.
     */
    protected BGControlPanelPages pagePanel = new BGControlPanelPages();

    protected BGControlPanelPeriodNavigation periodPanel = new BGControlPanelPeriodNavigation();

    /**
     * initListeners and getFilterPanel both skip the status filter when this is null.
     */
    protected BGComboBox statusComboBox = new BGComboBox();

    /**
     * Listeners go first; initListeners already calls getTable(), which builds the table. Only the
     * middle row with the scrolled table has weight, so it takes the extra space.
     */
    @Override
    protected void jbInit()
    {
        initListeners();

        this.setLayout( new GridBagLayout() );

        add( getFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( new JScrollPane( getTable() ), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        add( getBottomPanel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    protected void initListeners()
    {
        if( statusComboBox != null )
        {
            // The first item is selected before the listener is attached, so this initial
            // selection does not trigger a refresh.
            if( statusComboBox.getItemCount() > 0 )
            {
                statusComboBox.setSelectedIndex( 0 );
            }

            statusComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged( ItemEvent itemevent )
                {
                    // A change of selection fires both DESELECTED and SELECTED; filtering on
                    // SELECTED gives one refresh per change.
                    if( itemevent.getStateChange() == ItemEvent.SELECTED )
                    {
                        pagePanel.setPageIndex( 1 );
                        performAction( "refresh" );
                    }
                }
            } );
        }

        pagePanel.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                // A page change reloads while keeping the chosen page, unlike the other triggers.
                performAction( "refresh" );
            }
        } );

        // The period starts at 00:00:00.000 on the 1st of the current month, e.g.
        // 17:45 on the 14th becomes midnight on the 1st.
        Calendar now = new GregorianCalendar();
        now.set( Calendar.DAY_OF_MONTH, 1 );
        now.set( Calendar.HOUR_OF_DAY, 0 );
        now.set( Calendar.MINUTE, 0 );
        now.set( Calendar.SECOND, 0 );
        now.set( Calendar.MILLISECOND, 0 );
        periodPanel.setDateFrom( now.getTime() );

        periodPanel.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent propertychangeevent )
            {
                // The panel's date properties and "period" count as a period change; other
                // properties are ignored.
                if( propertychangeevent.getPropertyName().startsWith( "date" ) || "period".equals( propertychangeevent.getPropertyName() ) )
                {
                    pagePanel.setPageIndex( 1 );
                    performAction( "refresh" );
                }
            }
        } );

        getTable().getRowSorter().addRowSorterListener( new RowSorterListener(){
            @Override
            public void sorterChanged( RowSorterEvent e )
            {
                // Only a change of sort order starts again from page 1 and reloads; other sorter
                // events are ignored.
                if( e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED )
                {
                    pagePanel.setPageIndex( 1 );
                    performAction( "refresh" );
                }
            }
        } );
    }

    /**
     * jbInit does not call this, so a subclass that wants a popup must call it after the table
     * exists.
     */
    protected void initPopupListener()
    {
        getTable().addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent mouseevent )
            {
               // A right click opens the menu only on the row that is already selected. Clicking
               // an unselected row shows nothing.
               if( getPopupMenu() != null && SwingUtilities.isRightMouseButton( mouseevent ) && getTable().getSelectedRow() == getTable().rowAtPoint( mouseevent.getPoint() ) )
               {
                  popupMenu.show( getTable(), mouseevent.getX(), mouseevent.getY() );
               }
            }
        } );
    }

    /**
     * Returns null by default, which turns the popup off.
     */
    protected JPopupMenu getPopupMenu()
    {
        return null;
    }

    /**
     * The item acts on the model's selected row. A null row, a row that is not a
     * BGAbstractTransaction, or a contract id of zero or less does nothing.
     */
    protected JMenuItem getOpenContractMenuItem()
    {
        return new JMenuItem( "Открыть договор" )
        {{
            addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent actionevent )
                {
                    Object selectedPayment = transactionModel.getSelectedRow();

                    if( selectedPayment != null && selectedPayment instanceof BGAbstractTransaction )
                    {
                        int contractId = ((BGAbstractTransaction)selectedPayment).getContractId();

                        if( contractId > 0 )
                        {
                            openContract( contractId );
                        }
                    }
                }
            } );
        }};
    }

    /**
     * The index counter places the cells one after another, so leaving out the status pair leaves
     * no gap. The record count label has weight 1.0, so it takes the free space and pushes the
     * page panel to the right edge.
     */
    protected JPanel getFilterPanel()
    {
        JPanel filterPanel = new JPanel( new GridBagLayout() );

        int index = 0;
        filterPanel.add( new JLabel("Период:" ), new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        filterPanel.add( periodPanel, new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        if( statusComboBox != null )
        {
            filterPanel.add( new JLabel("Статус:" ), new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 15, 0, 5 ), 0, 0 ) );
            filterPanel.add( statusComboBox, new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0 ,5 ), 0, 0 ) );
        }

        filterPanel.add( getExtraFilterPanel(), new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        filterPanel.add( recordCountLabel, new GridBagConstraints( index++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        filterPanel.add( pagePanel, new GridBagConstraints( index++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 ));

        return filterPanel;
    }

    protected JPanel getExtraFilterPanel()
    {
        return new JPanel( new GridBagLayout() );
    }

    protected JPanel getExtraBottomPanel()
    {
        return new JPanel( new GridBagLayout() );
    }

    /**
     * This swaps the contractTitleField field for a new instance, so any code reading that field
     * must run after this call. Pressing Enter in it goes back to page 1 and reloads.
     */
    protected JPanel getContractFilterPanel()
    {
        contractTitleField = new BGTextField( 10 );
        contractTitleField.addKeyListener( new KeyAdapter() {
            @Override
            public void keyReleased( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    pagePanel.setPageIndex( 1 );
                    performAction( "refresh" );
                }
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel("Договор:"), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 15, 0, 5 ), 0, 0 ) );
        panel.add( contractTitleField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Single selection keeps the selected row unambiguous for the popup and for
     * getOpenContractMenuItem.
     */
    protected BGUTable getTable()
    {
        if( transactionTable == null )
        {
           transactionTable = new BGUTable( transactionModel );
           transactionTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        return transactionTable;
    }

    /**
     * The subclass's extra panel on the left takes the free width, leaving the sum label and
     * summaField at the right.
     */
    protected JPanel getBottomPanel()
    {
        JPanel bottomPanel = new JPanel( new GridBagLayout() );
        {
            bottomPanel.add( getExtraBottomPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            bottomPanel.add( new JLabel( "Сумма итого: " ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
            bottomPanel.add( summaField, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        }

        return bottomPanel;
    }

    /**
     * Returns -1 by default; subclasses can override it to give a specific contract.
     */
    protected int getContractId()
    {
        return  -1;
    }
}
