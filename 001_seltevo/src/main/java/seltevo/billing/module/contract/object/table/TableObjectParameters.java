/*
 * A single-selection table of object parameters with three columns. Column 0 is the row object,
 * shown by its title. Column 1 is the value, edited with `MultiEditor`. Column 2 is a history icon
 * button. `setRowsData` rebuilds the model from an XML node. Each child element is turned into an
 * `ObjectParameterTableRow` and spread across the three columns.
 */
package seltevo.billing.module.contract.object.table;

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

public class TableObjectParameters extends BGTable
{
    private DefaultTableModel tableModel = null;
    protected String[] headers = new String[] {"Параметр", "Значение", ""};

    public TableObjectParameters()
    {
        tableModel = new DefaultTableModel()
        {
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // Column 0 holds the whole `ObjectParameterTableRow`, so the type is read from it
                // rather than from the displayed value.
                ObjectParameterTableRow row = (ObjectParameterTableRow)tableModel.getValueAt(rowIndex, 0);
                int pt = row.getParameterType();

                // Only the value column of types 1 and 5 is editable. Type 5 holds a Boolean and
                // gets the check box in `MultiEditor`; type 1 holds a String and gets the text
                // field.
                if ( columnIndex == 1 && ( pt == 1 || pt == 5 ) )
                    return true;
                else
                    return false;
            }
        };

        setModel(tableModel);

        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableModel.setColumnCount(3);
        setColumnProperties(0, "Параметр", 100, -1, -1);
        setColumnProperties(1, "Значение", 200, -1, -1);
        setColumnProperties(2, " ", 20, 20, 20);

        // Renderer and editor for column 1 must handle both Boolean and String cell values.
        TableColumn column = getColumnModel().getColumn(1);
        column.setCellRenderer(new MultiRenderer());
        column.setCellEditor(new MultiEditor());

        column = getColumnModel().getColumn(2);
        column.setCellEditor(new ButtonTableCellEditor());
        column.setCellRenderer(new ButtonTableCellRenderer());
    }

    public void setRowsData(Node parameters)
    {
        // Removes row 0 repeatedly until the model is empty, so old rows never mix with the new
        // ones.
        while( tableModel.getRowCount() > 0 )
            tableModel.removeRow(0);

        ObjectParameterTableRow row;
        if( parameters.hasChildNodes() )
        {
            NodeList list = parameters.getChildNodes();

            for(int i=0; i<list.getLength(); i++)
            {
                // Each child node is cast to `Element` before building its row.
                Element node = (Element)list.item(i);

                row = new ObjectParameterTableRow(node);
                Vector<Object> rowData = new Vector<>();

                // Order must match the columns: the row object, then its value, then the icon
                // button.
                rowData.addElement(row);
                rowData.addElement(row.getValue());
                rowData.addElement(row.getHistoryValue());

                tableModel.addRow(rowData);
            }
        }
    }
}
