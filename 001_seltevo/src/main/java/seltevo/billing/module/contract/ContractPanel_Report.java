/*
 * Shows one report tab for each service package the server lists for the contract, and each tab is
 * that package's ServiceReportPanel created by reflection. init builds the tabs through
 * setDocument. Tab data is loaded only on the first setData call and whenever the user switches
 * tabs. The panel also listens on the EventBus for contract-tree updates, and an update for this
 * contract clears the tabs and builds them again. During that rebuild, the fl flag makes the
 * tab-change listener skip its loading.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ContractPanel_Report extends ContractPanel implements EventSubscriber<UpdateContractTreeEvent>
{
    public ContractPanel_Report(ContractEditor editor)
    {
        // Runs the overriding init below, which fetches the package list and builds the tabs
        // before jbInit puts the tabbed pane into the layout. reportTabbedPane already exists here
        // because field initializers run before the constructor body.
        init(editor);
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Receives every contract-tree update; onEvent acts only on those for this contract.
        EventBus.subscribe(UpdateContractTreeEvent.class, this);
    }

    /** Таб панель */
    private JTabbedPane reportTabbedPane = new JTabbedPane();

    /**
     * Инициализация
     */
    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        reportTabbedPane.setTabPlacement(JTabbedPane.TOP);
        this.add(reportTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Set once setData has loaded the selected tab; onEvent clears it so that the next setData
     * loads again.
     */
    private boolean inited = false;
    /** Tab change listener is registered once */
    private boolean tabListenerAdded = false;
    /**
     * Отображение данных отчета
     */
    public void setData()
    {
        if (!inited)
        {
            inited = true;
            BGPanel panel = getSelectedTab();
            if (panel != null)
                panel.setData();
        }
    }

    @Override
    public void init(ContractEditor editor)
    {
        super.init(editor);
        // The package list is fetched only while there are no tabs, so repeated init calls keep
        // the existing tabs; onEvent empties the pane first to force a new fetch.
        if(reportTabbedPane.getTabCount() == 0)
        {
            Request request = new Request();
            request.setModule("contract");
            request.setAction("GetPackageName");
            request.setContractID(cid);

            setDocument(getDocument(request));
        }
    }

    public void setDocument(Document doc)
    {
        if(ClientUtils.checkStatus(this, doc))
        {
            // Old tabs are dropped only after the status check passes, so a failed reply keeps the
            // current tabs.
            reportTabbedPane.removeAll();

            Node packages = XMLUtils.getNode(doc, "packages");
            if(packages != null && packages.hasChildNodes())
            {
                NodeList list = packages.getChildNodes();
                for(int i = 0; i < list.getLength(); i++)
                {
                    Node item = list.item(i);

                    String tmp = XMLUtils.getAttributeValue(item, "id", "-1");
                    int packageID = Utils.parseInt(tmp, -1);
                    String packageName = XMLUtils.getAttributeValue(item, "package", null);
                    String packageTitle = XMLUtils.getAttributeValue(item, "title", null);
                    // A child becomes a tab only when it has a package name, a title and an id
                    // other than -1. A missing or unparsable id falls back to -1, so that child is
                    // skipped.
                    if(packageName != null && packageTitle != null && packageID != -1)
                    {
                        try
                        {
                            // For package a.b, the class loaded is a.b.ServiceReportPanel. If it
                            // cannot be found, created or cast, the exception is swallowed and
                            // that package gets no tab.
                            String className = packageName + ".ServiceReportPanel";
                            ServicePanel panel = (ServicePanel)Class.forName(className).newInstance();
                            panel.init(parentFrame, cid, packageID);
                            reportTabbedPane.add(panel, packageTitle);
                        }
                        catch(Exception e)
                        {}
                    }
                }
            }

            if(!tabListenerAdded)
            {
                // Each rebuild from onEvent calls setDocument again; without this guard, every
                // selection would load its tab once for each added listener.
                tabListenerAdded = true;
                reportTabbedPane.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        // Returns at once while onEvent is rebuilding, so removing and re-adding
                        // tabs does not load data into each tab.
                        if (fl) return;
                        
                        BGPanel panel = getSelectedTab();
                        if (panel != null)
                            panel.setData();
                    }
                });
            }
        }
    }

    /**
     * Возвращаем текущий таб
     */
    private BGPanel getSelectedTab()
    {
        // Returns null when no tab is selected, for example when the server listed no usable
        // package.
        return((BGPanel)reportTabbedPane.getSelectedComponent());
    }

    public void deleteItem()
    {
        Component comp = reportTabbedPane.getSelectedComponent();
        // Deletion is passed on only when the selected tab is a BGPanel.
        if(comp instanceof BGPanel)
            ((BGPanel)comp).deleteItem();
    }

    @Override
    public void onEvent(UpdateContractTreeEvent event)
    {
        // inited is cleared for every event, even one about another contract, so the next setData
        // reloads the selected tab.
        inited = false;
        fl = true;
        if(event.getCid() == cid)
        {
            // Removing every tab lets init see a tab count of 0 and fetch the package list again.
            while (reportTabbedPane.getTabCount() > 0)
            {
                reportTabbedPane.removeTabAt(0);
            }
            init(editor);
        }
        fl = false;
    }
}
