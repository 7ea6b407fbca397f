/*
 * Edits which services a contract uses through one panel that holds a service list, a validity
 * period and a comment. setData fills all of these from the server's "ContractService" reply and
 * rebuilds the list. The button panel routes every command to bGControlPanel_02_actionPerformed,
 * which checks the input, sends one "UpdateContractService" request per selected service, hides
 * the panel and publishes UpdateContractTreeEvent. Toggling the list panel's filter checkbox calls
 * setData again, so the list is reloaded with the new onlyUsing flag. Every hide, including the
 * one in the constructor, fires the "closeEditor" property change.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JOptionPane;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.BGControlPanelTextArea;

public class ServiceEditor extends BGPanel
{
    private BGControlPanelPeriod bgControlPanelPeriod = new BGControlPanelPeriod();
    private ServiceEditorListPanel listPanel = new ServiceEditorListPanel();
    private BGControlPanelTextArea bGControlPanel_TextArea = new BGControlPanelTextArea();
    private BGButtonPanelRestoreOkCancelHelp bgControlPanelOkCancel = new BGButtonPanelRestoreOkCancelHelp();
    
    public ServiceEditor()
    {
        // Layout errors are only printed, so a failed jbInit still produces a panel object.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Because setVisible is overridden, this already fires "closeEditor" once during
        // construction.
        setVisible(false);
    }
    
    /**
     * In the grid, the service list spans rows 0 and 1 of column 0 and takes the spare space. The
     * period and comment stack in column 1, and the button panel spans both columns in row 2.
     */
    private void jbInit() throws Exception
    {
        setBorder(new BGTitleBorder("Выбор услуги"));
        setLayout(new GridBagLayout());
        bGControlPanel_TextArea.setTitle(" Комментарий ");
        bGControlPanel_TextArea.getJTextArea().setColumns(50);
        bGControlPanel_TextArea.getJTextArea().setRows(5);
        bgControlPanelPeriod.setTitleBorderName(" Период действия ");
        
        add(listPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 10, 0, 0), 0, 0));
        add(bgControlPanelPeriod, new GridBagConstraints(1, 0, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 10), 0, 0));
        add(bGControlPanel_TextArea, new GridBagConstraints(1, 1, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        add(bgControlPanelOkCancel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        
        // Every button of the panel arrives here, and the action command picks the branch.
        bgControlPanelOkCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                bGControlPanel_02_actionPerformed(e);
            }
        });
        
        // In the shown code the list panel fires from its filter checkbox handler, so each filter
        // change queries the server again.
        listPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setData();
            }
        });
    }
    
    public void setServicesBoxEnable(boolean enable)
    {
        listPanel.setEnabled(enable);
    }
    
    /**
     * If checkStatus rejects the reply, nothing on screen changes. The start date is first reset
     * to the current date, so a reply without date1 shows that instead of the previous record's
     * start. A missing date2 or comment becomes an empty string, and a missing sid falls back to
     * "0".
     */
    public void setData()
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractService");
        request.setAttribute("id", id);
        request.setModuleID(mid);
        request.setAttribute("onlyUsing", listPanel.isShowOnlyUsing());
        
        Document doc = TransferManager.getDocument(request, this);
        if(ClientUtils.checkStatus(this, doc))
        {
            Node service = XMLUtils.getNode(doc, "service");
            String sid = XMLUtils.getAttributeValue(service, "sid", "0");
            bgControlPanelPeriod.setDateCalendar1(new GregorianCalendar());
            String date1 = XMLUtils.getAttributeValue(service, "date1", null);
            if(date1 != null)
            {
                bgControlPanelPeriod.setDateString1(date1);
            }
            bgControlPanelPeriod.setDateString2(XMLUtils.getAttributeValue(service, "date2", ""));
            bGControlPanel_TextArea.setText(XMLUtils.getAttributeValue(service, "comment", ""));
            
            Node treeNode = XMLUtils.getNode(doc, "tree");
            listPanel.buildList(treeNode, sid);
        }
    }
    
    /**
     * OK needs a start date, then sends the same period and comment once for each selected id. The
     * panel closes and the contract tree refreshes only when at least one update passed
     * checkStatus. Example: with three ids selected and one server error, selectedCount is 2 and
     * the panel closes. With zero ids, or all three failing, the panel stays open and asks for a
     * service.
     */
    void bGControlPanel_02_actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if("ok".equals(actionCommand))
        {
            if("".equals(bgControlPanelPeriod.getDateString1()))
            {
                JOptionPane.showMessageDialog(this, "Укажите начало периода", "Сообщение",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            int selectedCount = 0;
            List<String> idList = listPanel.getSelectedIdList();
            for(String idService : idList)
            {
                Request request = new Request();
                request.setModule("contract");
                request.setAction("UpdateContractService");
                request.setAttribute("id", id);
                request.setContractID(cid);
                request.setAttribute("sid", idService);
                request.setAttribute("date1", bgControlPanelPeriod.getDateString1());
                request.setAttribute("date2", bgControlPanelPeriod.getDateString2());
                request.setAttribute("comment", bGControlPanel_TextArea.getText());
                
                if(ClientUtils.checkStatus(this, TransferManager.getDocument(request, this)))
                {
                    selectedCount++;
                }
            }
            if(selectedCount == 0)
            {
                JOptionPane.showMessageDialog(this, "Выберите услугу", "Сообщение",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            setVisible(false);
            EventBus.publish(new UpdateContractTreeEvent(mid, cid));
        }
        else if("cancel".equals(actionCommand))
        {
            setVisible(false);
        }
        else if("reset".equals(actionCommand))
        {
            // Reset drops local edits by loading the record from the server again.
            setData();
        }
        else if("help".equals(actionCommand))
        {
            openHelp(ServiceEditor.class.getName());
        }
    }
    
    /**
     * Fires only on hide. The old and new values "0" and "1" differ, so the property change is
     * delivered on every call instead of being suppressed as unchanged.
     */
    public void setVisible(boolean flag)
    {
        super.setVisible(flag);
        if(flag == false)
        {
            firePropertyChange("closeEditor", "0", "1");
        }
    }
    
    
    /**
     * date is split on "-" and applied only when that yields at least two parts. "A-B" sets the
     * start to A and the end to B, a string without "-" leaves the period unchanged, and any parts
     * after the second are ignored. date must not be null. serviceId goes unchanged to the list's
     * selectByIds.
     */
    public void setEditData(String serviceId, String comment, String date)
    {
        listPanel.selectByIds(serviceId);
        String[] s = date.split("-");
        if(s.length > 1)
        {
            bgControlPanelPeriod.setDateString1(s[0]);
            
            bgControlPanelPeriod.setDateString2(s[1]);
        }
        bGControlPanel_TextArea.setText(comment);
    }
}
