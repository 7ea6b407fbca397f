/*
 * Read-only six-column table of contract entries showing name, period and comment. Columns 0, 4
 * and 5 have zero width and hold the id, param1 and param2 attributes, which callers can still
 * read through getDefaultModel.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.table.BGTable;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

public class TableDeleteContract extends BGTable
{
    public TableDeleteContract(int type)
    {
        tableModel=new DefaultTableModel()
        {
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false;
            }
        };
        setModel(tableModel);

        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableModel.setColumnCount(6);

        // Zero widths here and on columns 4 and 5 hide those values on screen while keeping them
        // in the model.
        setColumnProperties(0, "ID", 0, 0, 0);
        setColumnProperties(1, "Название", 150, 150, 150);
        setColumnProperties(2, "Период", 150, 150, 150);
        setColumnProperties(3, "Комментарий", -1, -1, -1);
        setColumnProperties(4, "Ограничение", 0, 0, 0);
        setColumnProperties(5, "Группа", 0, 0, 0);
    
    }
    public void setRowData(int type,Node nodeRows,Hashtable<?, ?> servicesName)
    {
    	
        // All rows are removed first; a null or childless node then leaves the table empty.
        while (tableModel.getRowCount() > 0)
        {
            tableModel.removeRow(0);
        }
        
        if(nodeRows!=null && nodeRows.hasChildNodes())
        {
            NodeList list=nodeRows.getChildNodes();
            for(int i=0; i<list.getLength(); i++)
            {
                // Every child node becomes a row, with no filter on node type.
                Node item=list.item(i);

                Vector<String> rowData=new Vector<String>();
                // Missing attributes fall back to 0, except the two dates.
                rowData.addElement(XMLUtils.getAttributeValue(item, "id", "0"));
                rowData.addElement(XMLUtils.getAttributeValue(item, "name", "0"));
                // Period is date1 - date2; with both dates absent the cell shows only the
                // separator " - ".
                rowData.addElement((new StringBuilder()).append(XMLUtils.getAttributeValue(item, "date1", "")).append(" - ").append(XMLUtils.getAttributeValue(item, "date2", "")).toString());
                rowData.addElement(XMLUtils.getAttributeValue(item, "comment", "0"));
                rowData.addElement(XMLUtils.getAttributeValue(item, "param1", "0"));
                rowData.addElement(XMLUtils.getAttributeValue(item, "param2", "0"));
             
             tableModel.addRow(rowData);

            }
        }
    }
    /**
     * Returns the live model rather than a copy, so changes made through it show in the table.
     */
    public DefaultTableModel getDefaultModel()
    {
    	return tableModel;
    }
}
