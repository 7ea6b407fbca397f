/*
 * Edits a contract parameter whose value is chosen from a list. setData asks the server for the
 * allowed values and the current one, then fills the list; updateData sends the selected item's id
 * back. A double-click on the list fires an "ok" property change from false to true, which
 * listeners can treat like pressing OK.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGBorderFactory;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор параметра договора, значение которого выбирается из списка.
 */
public class ListParamEditor
    extends ParameterEditor
{
    /**
     * Holds ListItem entries; the id attribute of the selected one is the value that gets saved.
     */
    JList valuesList = new JList();
    
    /**
     * Конструктор.
     */
    public ListParamEditor()
    { 
        try {
            jbInit();
        }
        catch (Exception ex)
        {
            // A layout failure is only printed, and construction goes on.
            ex.printStackTrace();
        }
          
        valuesList.setBorder(BGBorderFactory.createEmptyBorder());
        
        valuesList.addMouseListener(new MouseAdapter()
        {
            @Override
			public void mouseClicked(MouseEvent e)
            {
                if(e.getClickCount() == 2)
                    fireOk();
            }
        });
    }
    
    private void jbInit()
        throws Exception
    {
        setLayout(new GridBagLayout());
        add(new JScrollPane(valuesList), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
    }
    
    private void fireOk()
    {
        firePropertyChange("ok", false, true);
    }
    
    @Override
	public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetListParam");
        req.setContractID(cid);
        req.setAttribute("pid", getID());
        Document doc = getDocument(req);
        
        if(ClientUtils.checkStatus(this, doc))
        {
            Element values = XMLUtils.getElement(doc, "values");
            String currentValue = values.getAttribute("value");
            // The current value is passed along with the values element so the list can mark it.
            ClientUtils.buildList(valuesList, values, currentValue);
        }
    }
    
    @Override
	public boolean updateData() 
    {
    	// Stays false when nothing is selected, so the caller can keep the editor open.
    	boolean result = false;
    	
        ListItem li = (ListItem)valuesList.getSelectedValue();
        
        if(li == null)
            JOptionPane.showMessageDialog(this, "Выберите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE);
        else
        {
            // The id attribute, not the shown text, is what the server stores.
            String value = (String)li.getAttribute("id");        
            Request req = new Request();
            req.setModule(module);
            req.setAction("UpdateListParam");
            req.setAttribute("pid", getID());
            req.setAttribute("cid", getContractId());
            req.setAttribute("value", value);
            // The result is the server status; the contract tree event is published whether or not
            // the update succeeded.
            result = ClientUtils.checkStatus(this, getDocument(req));
            EventBus.publish(new UpdateContractTreeEvent(mid, cid));
        }
        
        return result;
    }
}
