/*
 * Shows contract parameters as name, value and a button column, building one
 * ContractParameterTableRow from each child of the parameters node. Column 0 holds the row object
 * itself, which isCellEditable reads to decide whether a value cell may be edited, while columns 1
 * and 2 get their own renderers and editors.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.ButtonTableCellEditor;
import seltevo.billing.module.common.table.ButtonTableCellRenderer;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableContractParameters extends BGTable
{
    private DefaultTableModel tableModel=null;
    protected String[] headers={"Параметр","Значение", ""};

    public TableContractParameters()
    {
        this.tableModel = new DefaultTableModel()
        {

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // Every row must hold a ContractParameterTableRow in column 0, since it is read
                // whichever column is asked about.
                ContractParameterTableRow row=(ContractParameterTableRow)tableModel.getValueAt(rowIndex,0);

                int pt = row.getParameterType();
                // && binds before ||: the value column is editable only for parameter types 1 and
                // 5 and the button column always, so type 5 edits column 1 while type 2 does not.
                if(columnIndex == 1 && (pt == 1 || pt == 5) || columnIndex==2)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };
        this.setModel(tableModel);
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


        tableModel.setColumnCount(3);
        
        setColumnProperties(0, "Параметр", 100, -1, -1);
        setColumnProperties(1, "Значение", 600, 600, -1);
        setColumnProperties(2, " ", 20, 20, 20);
        
        // The value column is drawn and edited through MultiRenderer and MultiEditor instead of
        // the default text handling.
        TableColumn column=getColumnModel().getColumn(1);
        column.setCellRenderer(new MultiRenderer(this));
        column.setCellEditor(new MultiEditor());
        
        column=getColumnModel().getColumn(2);
        column.setCellEditor(new ButtonTableCellEditor());
        column.setCellRenderer(new ButtonTableCellRenderer());
        
        
        // The same listener class is registered for both click and motion events on the whole
        // table.
        this.addMouseListener(new BGTableForwardedMouseListener(this));
        this.addMouseMotionListener(new BGTableForwardedMouseListener(this));

    }

    /**
     * Добавление строк в таблицу параметров договора.
     */
    public void setRowsData(Node parameters)
    {
        // Existing rows are removed first, so each call replaces the whole table.
        while (tableModel.getRowCount() > 0)
        {
            tableModel.removeRow(0);
        }

        // parameters must not be null here.
        if (parameters.hasChildNodes())
        {
            NodeList list=parameters.getChildNodes();
            for(int i=0; i<list.getLength(); i++)
            {
                // Every child must be an Element; a text node such as whitespace between elements
                // would make this cast throw ClassCastException.
                Element node=(Element)list.item(i);
                ContractParameterTableRow row=new ContractParameterTableRow(node);

                Vector<Object> rowData=new Vector<Object>();
                rowData.addElement(row);
                // Columns 1 and 2 take the row's value and history value as they are when the row
                // is added.
                rowData.addElement(row.getValue());
                rowData.addElement(row.getHistoryValue());

                tableModel.addRow(rowData);
            }
        }
    }
}
