/*
 * Read-only table of the services of one module on a contract: id (zero width), service name,
 * period and comment. setData keeps only the rows whose mid matches and turns each sid into a name
 * through the supplied map.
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

public class TableServices extends BGTable
{
    public TableServices()
    {
        tableModel=new DefaultTableModel()
        {
            public Class<?> getColumnClass(int c)
            {
                return super.getColumnClass(c);
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false;
            }
        };

        this.setModel(tableModel);

        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableModel.setColumnCount(4);
        
        setColumnProperties(0, "ID", 0, 0, 0);
        setColumnProperties(1, "Наименование", 100, 250, 300);
        setColumnProperties(2, "Период действия", 100, 150, 150);
        setColumnProperties(3, "Комментарий", 100, -1, -1);
    }
    
    public void setData(Node rows, Hashtable<String, String> servicesName, String mid)
    {
        removeRows();

        // A null node, no children or a null mid leaves the table empty after removeRows.
        if(rows!=null && rows.hasChildNodes() && mid!=null)
        {
            NodeList list=rows.getChildNodes();

            for(int i=0; i<list.getLength(); i++)
            {
                Node node=list.item(i);
                
                // An absent mid attribute reads as 0, so such rows appear only when mid is 0.
                if(mid.equals(XMLUtils.getAttributeValue(node, "mid", "0"))==false) continue;
                
                Vector<String> rowData=new Vector<String>();
                rowData.addElement(XMLUtils.getAttributeValue(node, "id", "0"));

                String sid=XMLUtils.getAttributeValue(node, "sid", "");
                // servicesName must be non-null once any row passes the filter; a sid not in it,
                // including an absent one read as the empty string, shows a fixed not-defined
                // text.
                rowData.addElement(servicesName.containsKey(sid) ? servicesName.get(sid) : "значение не определено");

                // Period is date1 - date2, so attributes A and B give A - B.
                rowData.addElement((new StringBuilder()).append(XMLUtils.getAttributeValue(node, "date1", "")).append(" - ").append(XMLUtils.getAttributeValue(node, "date2", "")).toString());
                rowData.addElement(XMLUtils.getAttributeValue(node, "comment", ""));

                tableModel.addRow(rowData);
            }
        }
    }
 
}
