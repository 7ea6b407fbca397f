/*
 * Shows a contract's module in tabs: a properties tab holding one card per loaded ServicePanel,
 * and an allowed-services tab with a services table above a ServiceEditor. setData uses reflection
 * to load the ServicePropertiesPanel class from the package given to init, caches it and shows its
 * card, falling back to a placeholder card. The current panel then decides whether the services
 * tab is present, and if it is, the services list is fetched. Item actions and action events go to
 * the current panel while the first tab is selected, and to the services table and editor
 * otherwise. A toolbar listener forwards toolbar actions to the visible card.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель модуля договора: свойства и разрешенные услуги
 */
public class ContractSubPanel_Module extends ContractSubPanel
{
   /**
    * Column names read through getRowID in editItem to prefill the service editor: f4 holds the
    * service id, f3 the comment and f2 the date.
    */
   private static final String COL_COMMENT = "f3";
   private static final String COL_SERVICE_ID = "f4";
   private static final String COL_DATE = "f2";
   private String packageClient;
   /**
    * Property panels keyed by fully qualified class name, plus the placeholder under "0"; the keys
    * match the card names in moduleConfigContainer, and each class is created once and reused on
    * later setData calls.
    */
   private Map<String, ServicePanel> servicePanels = new HashMap<String, ServicePanel>();

   private JTabbedPane mainTabbedPane = new JTabbedPane();

   private CardLayout cardLayoutModulePanel = new CardLayout();
   private DialogToolBar moduleToolBar = new DialogToolBar();
   private BGTable servicesTable = new BGTable();
   private JPanel moduleConfigContainer = new JPanel();

   private seltevo.billing.module.services.ServiceEditor serviceEditor = new seltevo.billing.module.services.ServiceEditor();
   /**
    * The properties panel in use; setData reassigns it, and actionPerformed, newItem, editItem and
    * deleteItem forward to it while the first tab is selected.
    */
   private ServicePanel  panel = null;

   private JPanel moduleTab = new JPanel(new GridBagLayout());
   private JPanel serviceListTab = new JPanel(new GridBagLayout());

  public ContractSubPanel_Module()
  {
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    servicesTable.setHeader(rb_name, moduleDoc, "services");
    servicesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    servicesTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        table_mouseClicked(e);
      }
    });
  }

   private void jbInit() throws Exception
   {
      moduleToolBar.setOrientation(JToolBar.HORIZONTAL);
      moduleToolBar.setMargin(new Insets(5, 5, 5, 5));
      moduleToolBar.setBorderPainted(false);
      moduleToolBar.setFloatable(false);
      moduleToolBar.setActionListener(new PropertyToolBarActionListener());

      moduleConfigContainer.setLayout(cardLayoutModulePanel);
      // The placeholder card is itself a ServicePanel, so the toolbar listener's cast and the
      // isAllowedServiceAvaliable check also work when no module panel loads.
      panel = new ServicePanel();

      panel.setLayout(new GridBagLayout());
      panel.add(new JLabel("Свойства недоступны"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      servicePanels.put("0", panel);
      moduleConfigContainer.setLayout(cardLayoutModulePanel);
      moduleConfigContainer.add(panel, "0");
      // A closeEditor property change from the service editor reloads the whole panel, which
      // refreshes the services table.
      serviceEditor.addPropertyChangeListener(
              new PropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent evt) {
                  if ("closeEditor".equals(evt.getPropertyName()))
                  {
                    setData();
                  }
                }
      }
      );
      serviceListTab.add(new JScrollPane(servicesTable), new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.3D,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      serviceListTab.add(serviceEditor, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.7D,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

      moduleTab.add(moduleToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      moduleTab.add(moduleConfigContainer, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Only the properties tab is added here; setData adds or removes the services tab at index
        // 1.
        mainTabbedPane.addTab("Свойства", moduleTab);
        this.setLayout(new GridBagLayout());
        this.add(mainTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
   }


   /**
    * Инициализация панели с пакетом клиентской части модуля
    */
   public void init(JFrame parentFrame, String module, int mid, String packageClient)
   {
      // packageClient must be set through this method before setData, or setData shows only the
      // placeholder card.
      super.init(parentFrame, module, mid);
      this.packageClient = packageClient;
   }
   /**
    * Получение данных контракта
    */
   public void setData()
   {
      // панели свойств создаются один раз и кэшируются по имени класса
      if (packageClient != null)
      {
         // For a packageClient of p.q the class is p.q.ServicePropertiesPanel and the bundle
         // p.q.setup; the module id comes from that bundle's module.id key, and this panel's
         // module is kept if the lookup throws.
         String className = packageClient + ".ServicePropertiesPanel";
         panel = servicePanels.get(className);
         if (panel == null)
         {
            try
            {
               Class clazz = Class.forName(className);

               String rb_name = clazz.getPackage().getName() + ".setup";

               String module = this.module;
               if(rb_name != null)
               {
                 try
                 {
                   ResourceBundle rb = ResourceBundle.getBundle(rb_name);
                   module = rb.getString("module.id");
                 }
                 catch(Exception e)
                 {
                   e.printStackTrace();
                 }
               }
               // The context carrying the resolved module id, this module id and this contract is
               // pushed before the panel is instantiated and initialised.
               ClientContext context =  new ClientContext(module, mid, cid, rb_name);
               ClientContext.push(context);
               panel = (ServicePanel)clazz.newInstance();
               panel.init(parentFrame, cid, mid, 0);
               panel.setData();
               // The new panel is added as a card named after its class, shown and cached, so the
               // next setData takes the else branch below.
               moduleConfigContainer.add(className, panel);
               cardLayoutModulePanel.show(moduleConfigContainer, className);
               servicePanels.put(className, panel);
            }
            catch (Exception ex)
            {
               // A module without a properties panel is normal and is not logged.
               if (!(ex instanceof ClassNotFoundException))
                  ex.printStackTrace();
               // Any failure falls back to the placeholder card; nothing is cached, so the next
               // setData tries to load the class again.
               panel = servicePanels.get("0");
               cardLayoutModulePanel.show(moduleConfigContainer, "0");
            }

         }
         else
         {
            // A cached panel is shown again and asked to reload its own data.
            cardLayoutModulePanel.show(moduleConfigContainer, className);
            panel.setData();
         }

         if(panel != null)
         {

            // The services tab at index 1 exists only while the current panel allows it, and the
            // tab-count checks keep it from being added twice or removed when absent.
            if( !panel.isAllowedServiceAvaliable() )
            {
               if(mainTabbedPane.getTabCount()>1)
                  mainTabbedPane.removeTabAt(1);
            }
            else
            {
               if(mainTabbedPane.getTabCount()==1)
                  mainTabbedPane.addTab("Разрешенные услуги", serviceListTab);
               // The services list is requested from the contract module for this contract and
               // module id.
               Request request = new Request();
               request.setModule("contract");
               request.setAction("ContractServices");
               request.setContractID(cid);
               request.setModuleID(mid);
               Document doc = getDocument(request);
               if(ClientUtils.checkStatus(this, doc))
                  setDocument(doc);

               servicesTable.updateData(XMLUtils.getNode(doc,"table"));
            }
         }
         // The shared toolbar is handed to the current panel on every reload, including the
         // placeholder after a failure.
         if(panel != null)
            panel.initModuleToollBar(moduleToolBar);
      }
      else
         cardLayoutModulePanel.show(moduleConfigContainer, "0");
   }

   private void table_mouseClicked(MouseEvent e)
   {
      // редактирование по двойному щелчку левой кнопкой
      if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
         return;
 
      if (e.getClickCount() == 2)
      {
         editItem();
      }
   }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Index 0 is the properties tab; while any other tab is selected the event goes to the
        // base class handler.
        if (mainTabbedPane.getSelectedIndex() == 0){
           panel.actionPerformed(e);
        }else{
            super.actionPerformed(e);
        }
    }
    
    
    /**
    * Добавление услуги
    */
   public void newItem()
   {
      if (mainTabbedPane.getSelectedIndex() == 0)
         panel.newItem();
      else{
       // The id "new" with an enabled service box opens the editor for adding; editItem instead
       // passes the row id and disables the box.
       serviceEditor.setID("new"); 
       serviceEditor.init(serviceEditor.getParentFrame(), serviceEditor.getModule(), mid);
       serviceEditor.setContractId(cid);
       serviceEditor.setData();
       serviceEditor.setServicesBoxEnable(true); 
       serviceEditor.setVisible(true);
      }   
   }

   /**
    * Редактирование услуги
    */
   public void editItem()
   {
      if (mainTabbedPane.getSelectedIndex() == 0)
         panel.editItem();
      else{
       String id = ClientUtils.getRowID(this, servicesTable, "Выберите услугу для редактирования");
       if (id != null)
       {
        serviceEditor.setID(id); 
        // The editor is initialised with its own frame and module but this panel's module id, then
        // filled from the selected row's service id, comment and date columns.
        serviceEditor.init(serviceEditor.getParentFrame(), serviceEditor.getModule(), mid);
        serviceEditor.setContractId(cid);
        serviceEditor.setData();
        serviceEditor.setServicesBoxEnable(false); 
        int row = servicesTable.getSelectedRow();
        String comment = servicesTable.getRowID(row, COL_COMMENT);
        String serviceId = servicesTable.getRowID(row, COL_SERVICE_ID);
        String date = servicesTable.getRowID(row, COL_DATE);
        serviceEditor.setEditData(serviceId, comment, date);
        serviceEditor.setVisible(true);
       }
      }   
   }

   /**
    * Удаление выбранной услуги
    */
   public void deleteItem()
   {
      if (mainTabbedPane.getSelectedIndex() == 0)
         panel.deleteItem();
      else{
          String id = ClientUtils.getRowID(this, servicesTable, "Выберите услугу для удаления");
      if(id == null)
         return;

      // The confirmation title is the row's service column, or column "1" when that value is null.
      String title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "service");
      if(title == null)
         title = servicesTable.getColumnValueString(servicesTable.getSelectedRow(), "1");

      if(ClientUtils.confirmDelete(parentFrame, title))
      {
         Request request = new Request();
         request.setModule("contract");

         // Only the row id goes with the delete, and the tree event is published whatever the
         // reply status.
         request.setAction("DeleteContractService");
         request.setAttribute("id", id);
         ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, this));

         EventBus.publish(new UpdateContractTreeEvent(mid, cid));
      }

      // The reload runs whether or not the deletion was confirmed.
      setData();
      }
   }

   /**
    * Toolbar actions go to the first visible card; with CardLayout only the shown card is visible,
    * so this reaches the displayed properties panel, and every card must be a ServicePanel for the
    * cast.
    */
   class PropertyToolBarActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         for(int i = 0; i < moduleConfigContainer.getComponentCount(); i++)
         {
            ServicePanel panel = (ServicePanel)moduleConfigContainer.getComponent(i);
            if(panel.isVisible())
            {
               panel.actionPerformed(e);
               break;
            }
         }
      }
   }

}
