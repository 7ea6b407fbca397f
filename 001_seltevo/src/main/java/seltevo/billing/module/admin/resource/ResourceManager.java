/*
 * Abstract panel for browsing the resources of a category: a category tree on the left, with the
 * rest of the layout added by the subclass in initManager. The constructor calls init(), which
 * must set categoriesTree, historyPanel and actionPrefix, before jbInit uses categoriesTree.
 * showForCategory streams the rows of actionPrefix + "Table" into the table, clearing it first and
 * asking the user once the 10000th row arrives. addFilterParams lets subclasses add request
 * attributes or cancel the request. createSyncButton gives subclasses a button that triggers a
 * server-side synchronisation and then reloads the current category.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.XMLStreamResolver;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public abstract class ResourceManager extends BGPanel {

  protected BGTable table = new BGTable();
  protected ResourceCategoriesTreePanel categoriesTree;
  protected ResourceUseHistory historyPanel;
  protected String actionPrefix;
  /**
   * Rows counted in the current load. The resolver resets it at each document start and increments
   * it for each row.
   */
  protected int count = 0;
  
  public ResourceManager() {
    init();
    jbInit();
  }
  
  private void jbInit() {
    setLayout(new GridBagLayout());
    
    add(categoriesTree, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0 , 0), 0, 0));
    // With weightx 0 and a fixed width of 300, the tree keeps its width when the panel is resized.
    categoriesTree.setMinimumSize(new Dimension(300, 100));
    categoriesTree.setPreferredSize(new Dimension(300, 100));
    
    initManager();
  }
  
  @Override
  public void init(JFrame frame, String module, int mid) {
    super.init(frame, module, mid);
    
    categoriesTree.init(frame, module, mid);
    historyPanel.init(frame, module, mid);
  }
  
  /**
   * Reloads only the tree. The table is filled separately by showForCategory.
   */
  @Override
  public void setData() {
    categoriesTree.setData();
  }
  
  protected void showForCategory() {
    Request req = new Request();
    req.setModule(module);
    req.setAction(actionPrefix + "Table");
    req.setModuleID(mid);
    // getSelectedId is null when no category is selected.
    req.setAttribute("category_id", categoriesTree.getSelectedId());
    
    // When a subclass returns false, no request is sent and the table is left unchanged.
    if(addFilterParams(req)) {
      InputStream input = getInputStream(req);
      XMLStreamResolver.XMLStreamResolverParam tableRes = new XMLStreamResolver.XMLStreamResolverParam("/data/table/data/row", new XMLStreamResolver() {
        @Override
        public void resolveElement(XMLStreamReader reader) throws BaseException {
          table.addRow(reader);
          
          count++;
          // The check is equality, so the question is asked only once, at exactly row 10000.
          // Answering yes loads the rest without asking again, and answering no throws to stop the
          // stream while keeping the rows already added.
          if(count == 10000) {
            // stop loading when the user declines to continue
            if(JOptionPane.showConfirmDialog(ResourceManager.this, "Количество строк достигло 10000. Продолжить?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
              throw new BaseException("break");
            }
          }
        }
      }) {
        @Override
        protected void startDocument() {
          // Clearing happens at document start, so the previous category's rows disappear only
          // once a new response begins.
          count = 0;
          table.removeRows();
        }
      };
      XMLStreamResolver.XMLStreamResolverReader.processAndCheckStatus(input, this, tableRes);
      try {
        // Errors while closing the stream are ignored, since the rows have already been processed.
        input.close();
      } catch (IOException e) {}
    }
  }
  
  /**
   * Hook for subclasses. By default it adds nothing and always allows the request.
   */
  protected boolean addFilterParams(Request req) {
    return true;
  }
  
  protected abstract void init();
  
  protected abstract void initManager();
  
  protected BGButton createSyncButton() {
    BGButton syncButton = new BGButton("Синхронизировать занятые");
    syncButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The synchronisation runs only after a yes. A successful status refreshes the table for
        // the currently selected category.
        if(JOptionPane.showConfirmDialog(ResourceManager.this, "Синхронизовать занятые ресурсы?", "Синхронизация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
          Request req = new Request();
          req.setModule(module);
          req.setAction("SynchronizeResources");
          req.setModuleID(mid);
          if(ClientUtils.checkStatus(ResourceManager.this, getDocument(req))) {
            showForCategory();
          }
        } 
      }
    });
    
    return syncButton;
  }
}
