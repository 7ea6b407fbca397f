/*
 * Shows contract groups as rows of code, check box and title, with each check state taken from a
 * bit mask on the groups node. The code column has zero width, column 1 is typed Boolean so JTable
 * draws it as a check box, and editing is decided per column by the cellEditable array, which
 * starts all false and can be replaced through setCellEditable.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.table.BGTable;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

/**
 * Таблица групп договоров.
 */
public class TableContractGroup extends BGTable
{
	/**
	 * Per-column editable flags; columns beyond its length, or every column while it is null, are
	 * read-only.
	 */
	private boolean[] cellEditable=null;
    public TableContractGroup()
    {
        tableModel=new DefaultTableModel()
        {
            public Class<?> getColumnClass(int c) 
            {
                Class<?> _Class=super.getColumnClass(c);

                if(c==1) 
                {
                    _Class=Boolean.class;
                }

                return _Class;
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
            	boolean edit=false;

            	if(cellEditable!=null && cellEditable.length>columnIndex) edit=cellEditable[columnIndex];

            	return edit;
            }
        };

        this.setModel(tableModel);

        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableModel.setColumnCount(3);
        
        setColumnProperties(0, "Код", 0, 0, 0);
        setColumnProperties(1, "", 30, 30, 30);
        setColumnProperties(2, "Наименование группы", -1, -1, -1);
        
		// Sized to the three columns created above; until this line runs isCellEditable sees null
		// and reports every cell read-only.
		cellEditable=new boolean[tableModel.getColumnCount()];
		
		for(int i=0;i<tableModel.getColumnCount();i++){
			cellEditable[i]=false;
		}
    }
    
	public void setCellEditable(boolean[] cellEditable_)
	{
		cellEditable=cellEditable_;
	}

    public void setData(Node groups)
    {
        // A missing or childless node returns before clearing, leaving the current rows shown.
        if(groups==null || !groups.hasChildNodes()) return;
        
        // Stays -1 when the selected attribute does not parse as a long.
        long selected = -1;
        
        try{
            selected = Long.parseLong(XMLUtils.getAttributeValue(groups, "selected", "0"));
        }catch (Exception e) { }
        
        while(tableModel.getRowCount()>0)
        {
            tableModel.removeRow(0);
        }

        NodeList list=groups.getChildNodes();

        for(int i=0; i<list.getLength(); i++)
        {
            Node node=list.item(i);
            String id = XMLUtils.getAttributeValue(node, "id", null);
            String title = XMLUtils.getAttributeValue(node, "title", null);

            // Children lacking either id or title produce no row.
            if(id!=null && title!=null)
            {
                Boolean selectGroup = new Boolean(false);
                
                try{
                    // Bit number id of the mask marks the group: mask 10 (binary 1010) ticks group
                    // 3 (10 & 8 = 8) but not group 2 (10 & 4 = 0). A non-numeric id leaves the box
                    // unticked, and since the result must be positive, bit 63 never ticks.
                    selectGroup = new Boolean((selected&(1l<<Integer.parseInt(id)))>0);
                }catch (Exception e) { }
                


                Vector<Object> rowData=new Vector<Object>();
                rowData.addElement(id);
                rowData.addElement(selectGroup);
                rowData.addElement(title);

                tableModel.addRow(rowData);
            }

        }

    }
 
}
