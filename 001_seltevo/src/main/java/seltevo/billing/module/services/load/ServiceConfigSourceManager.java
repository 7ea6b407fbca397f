/*
 * Swing tab for browsing load sources month by month and queuing per-hour work on them through the
 * "load" module. The left column holds a month picker and a single-selection source list; the
 * right shows SourceManagerPanel with a row of status filter boxes under it. setData sends a
 * "SourceManagerInfo" request for the selected source and month, and setDocument pushes the reply
 * into the list and the panel. Commands from the panel arrive as property changes. The handler
 * turns the selected rectangle into one request per day, then reloads through setData. The list,
 * the month picker and every command all lead back to setData, so the month and selection read
 * there are always the ones on screen.
 */
package seltevo.billing.module.services.load;

import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class ServiceConfigSourceManager extends ServiceConfigTabbedPanel
{
  private SourceManagerPanel sourceManagerPanel = new SourceManagerPanel();
  private JCheckBox jcbLoad = new JCheckBox();
  private JCheckBox jcbInProcess = new JCheckBox();
  private JCheckBox jcbInLoad = new JCheckBox();
  private JCheckBox jcbProcess = new JCheckBox();
  private JCheckBox jcbLabel = new JCheckBox();
  private JCheckBox jcbZero = new JCheckBox();
  private JList sourceList = new JList(); 
  
  /**
   * Month picker; its calendar supplies the month and year for both the info request and every
   * command request.
   */
  private BGControlPanelMonth bGControlPanel_10 = new BGControlPanelMonth();
    
  public ServiceConfigSourceManager()
  {
    // An exception from jbInit is printed and swallowed, so the constructor still finishes even
    // when the layout is only partly built.
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
    // Registering the panel with the shared ToolTipManager is what makes tooltips on the grid
    // appear.
    toolTipManager.registerComponent(sourceManagerPanel);
    
    // Runs after jbInit has attached the property listener, so any "date" change this fires
    // already reaches bGControlPanel_10_propertyChange.
    bGControlPanel_10.setDate();
  }

  protected abstract boolean isNeedLoadMenuItems();

  private void jbInit() throws Exception
  {
    setLayout(new GridBagLayout());
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel4 = new JPanel();
    JPanel jPanel8 = new JPanel();
    JPanel jPanel13 = new JPanel();
    JPanel jPanel14 = new JPanel();
    
    jPanel1.setLayout(new GridBagLayout());
    jPanel4.setLayout(new GridBagLayout());
    jPanel4.setBorder(new BGTitleBorder(" Источники "));
    jPanel2.setLayout(new GridBagLayout());
    // valueChanged is not filtered by getValueIsAdjusting, so one mouse selection can call setData
    // more than once.
    sourceList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        sourceList_valueChanged(e);
      }
    });
    sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    sourceList.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        sourceList_mouseClicked(e);
      }
    });
    JScrollPane jScrollPane1 = new JScrollPane();
    JScrollPane jScrollPane2 = new JScrollPane();
    
    // Fixing all three sizes keeps the source list at 200x200 whatever the GridBag weights of its
    // parent ask for.
    jScrollPane1.setMaximumSize(new Dimension(200, 200));
    jScrollPane1.setMinimumSize(new Dimension(200, 200));
    jScrollPane1.setPreferredSize(new Dimension(200, 200));
    jPanel8.setLayout(new GridBagLayout());
    jPanel13.setLayout(new GridBagLayout());
    jcbLoad.setSelected(true);
    jcbLoad.setText("Загружен");
    // A ChangeListener on a check box also fires on rollover and press, so setViewMode may run
    // several times per click; each call passes the current state of all six boxes, so repeats
    // give the same view.
    jcbLoad.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        setViewMode();
      }
    });
    jcbInProcess.setSelected(true);
    jcbInProcess.setText("В обработке");
    jcbInProcess.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        setViewMode();
      }
    });
    jcbInLoad.setSelected(true);
    jcbInLoad.setText("В загрузке");
    jcbInLoad.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        setViewMode();
      }
    });
    jcbProcess.setSelected(true);
    jcbProcess.setText("Обработан");
    jcbProcess.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setViewMode();
      }
    });
    jcbLabel.setSelected(true);
    jcbLabel.setText("Помечен");
    jcbLabel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setViewMode();
      }
    });
    jcbZero.setSelected(true);
    jcbZero.setText("Нулевой объем");
    jcbZero.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setViewMode();
      }
    });
    jPanel14.add(jcbLoad, null);
    jPanel14.add(jcbInLoad, null);
    jPanel14.add(jcbProcess, null);
    jPanel14.add(jcbInProcess, null);
    jPanel14.add(jcbLabel, null);
    jPanel14.add(jcbZero, null);
    jPanel13.setAlignmentX((float) 0.5);
    sourceManagerPanel.setLayout(new GridBagLayout());
    sourceManagerPanel.setBackground(Color.gray);
    // Every property change on the panel, whatever its name, goes through
    // sourceManagerPanel_propertyChange; the listener is added after setBackground, so that change
    // is not delivered.
    sourceManagerPanel.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        sourceManagerPanel_propertyChange(e);
      }
    });
    jScrollPane2.setBorder(null);
    bGControlPanel_10.setBorder(new BGTitleBorder(" Период "));
    bGControlPanel_10.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        bGControlPanel_10_propertyChange(e);
      }
    });
    // Column 0 of jPanel1 (period above the sources box) fills only vertically, while column 1,
    // the scroll pane around the grid and filters, gets all the extra width.
    add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    jPanel1.add(jPanel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(bGControlPanel_10, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    jScrollPane2.getViewport().add(jPanel8, null);
    jPanel8.add(jPanel13, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel8.add(sourceManagerPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jScrollPane2, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel13.add(jPanel14, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jPanel4, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
    jPanel4.add(jScrollPane1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    jScrollPane1.getViewport().add(sourceList, null);
  }

  /**
   * Needs the inherited module and a positive mid; otherwise nothing is sent. With no source
   * selected, the request carries no source_id and sourceType stays -1.
   */
  public void setData()
  {
    if(this.module != null && this.mid > 0)
    {
      Request request = new Request();
      request.setModule("load");
      request.setModuleID(mid);
      request.setAction("SourceManagerInfo");
      
      ListItem listItem = (ListItem)this.sourceList.getSelectedValue();
      int sourceType = -1;
      if(listItem != null)
      {
        request.setAttribute("source_id", (String)listItem.getAttribute("id"));
        // String.valueOf turns a missing attribute into "null", and Integer.valueOf then throws
        // NumberFormatException, as it does for any non-numeric sourceType.
        String sourceTypeText = String.valueOf(listItem.getAttribute("sourceType"));
        sourceType = Integer.valueOf(sourceTypeText);
      }
      Calendar date = bGControlPanel_10.getCalendar();
      // Calendar.MONTH is zero-based, so March (2) is sent as "3"; the month is not zero-padded.
      request.setAttribute("month", String.valueOf(date.get(Calendar.MONTH) + 1));
      request.setAttribute("year", String.valueOf(date.get(Calendar.YEAR)));
      
      setDocument(getDocument(request), sourceType);
    }
  }
  /**
   * Always throws; callers must use one of the two overloads below, which take the extra source
   * type or default value.
   */
  public void setDocument(Document doc)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Does nothing when checkStatus rejects the reply. The list is rebuilt only when the "list" node
   * has children, so an empty list leaves the previous entries in place.
   */
  public void setDocument(Document doc, int sourceType)
  {
    if(ClientUtils.checkStatus(this, doc))
    {
      Node sources = XMLUtils.getNode(doc, "list");
      if(sources.hasChildNodes())
      {
        ClientUtils.buildList(sourceList, sources);
      }
      Element info = XMLUtils.getElement(doc, "info");
      // Popup items are reloaded before setData(info), using the use.load flag (any value above
      // zero counts as on) and the source type chosen in setData.
      sourceManagerPanel.reloadPopupMenuItems(Utils.parseInt(info.getAttribute("use.load")) > 0, sourceType);
      sourceManagerPanel.setData(info);
    }
  }
  /**
   * Same flow as the overload above, but buildList gets a default value to select and the popup
   * menu items are not reloaded.
   */
  public void setDocument(Document doc, String defaultValue)
  {
    if(ClientUtils.checkStatus(this, doc))
    {
      Node sources = XMLUtils.getNode(doc, "list");
      if(sources.hasChildNodes())
      {
        ClientUtils.buildList(sourceList, sources, defaultValue);
      }
      sourceManagerPanel.setData(XMLUtils.getNode(doc, "info"));
    }
  }

  void sourceList_valueChanged(ListSelectionEvent e)
  {
    setData();
  }
  

  /**
   * Month and year are read once before the branches, so every request in one command uses the
   * same month even if the picker changes meanwhile.
   */
  void sourceManagerPanel_propertyChange(PropertyChangeEvent e)
  {
    Calendar date = bGControlPanel_10.getCalendar();
    String mm = String.valueOf(date.get(Calendar.MONTH) + 1);
    String yy = String.valueOf(date.get(Calendar.YEAR));
    String hh = "";
    String hours = "";
    Rectangle rect = sourceManagerPanel.getSelectArea();
    // Rows of the selection are hours: y=8, height=3 gives "08,09,10," with a trailing comma; a
    // zero height gives "".
    for (int i = rect.y; i < rect.y + rect.height; i++)
    {
      hh = (i < 10) ? "0" + i : i + "";
      hours += hh + ",";
    }
    // Columns of the selection are days, and each branch sends one request per day, so x=5,
    // width=2 sends two requests whose dates start "05." and "06.". A zero width sends nothing,
    // but setData still runs at the end.
    if("sourceLoad".equals(e.getPropertyName()))
    {
      // загрузка выбранного источника
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddLoadTasks");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        // The source attribute is set only while a list item is selected; with nothing selected
        // the request goes out without it.
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        // The checkStatus result is ignored, so the loop moves on to the next day whatever the
        // reply.
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("sourceLoadAll".equals(e.getPropertyName()))
    {
      // загрузка всех
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";

        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddLoadTasksAll");
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteLoad".equals(e.getPropertyName()))
    {
      // удаление загрузки
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteLoadTasks");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteLoadAll".equals(e.getPropertyName()))
    {
      // удаление загрузки для всех
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteLoadTasksAll");
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("sourceProccess".equals(e.getPropertyName()))
    {
      // Выполнить обработку
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddProcessTasks");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("sourceProccessAll".equals(e.getPropertyName()))
    {
      // Выполнить обработку для всех
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddProcessTasksAll");
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteProccess".equals(e.getPropertyName()))
    {
      // удаление обработки
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteProccessTasks");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteProccessAll".equals(e.getPropertyName()))
    {
      // удаление обработки для всех
      for (int i = rect.x; i < rect.x + rect.width ; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteProccessTasksAll");
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("addLabel".equals(e.getPropertyName()))
    {
      // Поставить пометку
      for (int i = rect.x; i < rect.x + rect.width; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddLabel");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("addLabelAll".equals(e.getPropertyName()))
    {
      // Поставить пометку для всех источников
      for (int i = rect.x; i < rect.x + rect.width; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("AddLabel");
        String source = "";
        // Builds a comma-joined list of every id in the list model, not only the selected one: ids
        // 3, 7 and 9 give "3,7,9", and an empty model gives "".
        if(this.sourceList.getModel().getSize() > 0)
        {
          source = ((ListItem)this.sourceList.getModel().getElementAt(0)).getAttribute("id").toString();
        }
        // The id list does not depend on the day, yet it is rebuilt on each pass of the day loop.
        for(int j = 1; j < this.sourceList.getModel().getSize(); j++)
        {
          source += "," + ((ListItem)this.sourceList.getModel().getElementAt(j)).getAttribute("id");
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        request.setAttribute("source", source);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteLabel".equals(e.getPropertyName()))
    {
      // Снять пометку
      for (int i = rect.x; i < rect.x + rect.width; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteLabel");
        ListItem item = (ListItem)this.sourceList.getSelectedValue();
        if(item != null)
        {
          request.setAttribute("source", item.getAttribute("id"));
        }
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    else if("deleteLabelAll".equals(e.getPropertyName()))
    {
      // Снять пометку со всех источников
      for (int i = rect.x; i < rect.x + rect.width; i++)
      {
        String dd = (i < 10) ? "0" + i : i + "";
        Request request = new Request();
        request.setModule("load");
        request.setModuleID(mid);
        request.setAction("DeleteLabel");
        String source = "";
        if(this.sourceList.getModel().getSize() > 0)
        {
          source = ((ListItem)this.sourceList.getModel().getElementAt(0)).getAttribute("id").toString();
        }
        for(int j = 1; j < this.sourceList.getModel().getSize(); j++)
        {
          source += "," + ((ListItem)this.sourceList.getModel().getElementAt(j)).getAttribute("id");
        }
        request.setAttribute("source", source);
        request.setAttribute("date", dd + "." + mm + "." + yy);
        request.setAttribute("hour", hours);
        ClientUtils.checkStatus(this, getDocument(request));
      }
    }
    // Runs after any property change, including names that match no branch, so every property the
    // panel fires causes a reload from the server.
    setData();
  }
  /**
   * The arguments go in a different order from the boxes on screen (load, process, in process, in
   * load, label, zero), so keep this order when changing either side.
   */
  void setViewMode()
  {
    sourceManagerPanel.setViewMode(jcbLoad.isSelected(), jcbProcess.isSelected(), jcbInProcess.isSelected(), jcbInLoad.isSelected(), jcbLabel.isSelected(), jcbZero.isSelected());
  }

  /**
   * Only the "date" property reloads; other property changes from the month picker are ignored.
   */
  void bGControlPanel_10_propertyChange(PropertyChangeEvent e)
  {
    if("date".equals(e.getPropertyName()))
    {
      setData();
    }
  }

  /**
   * A click reloads even on the already selected item, where no selection event fires; a click
   * that changes the selection reloads here and in sourceList_valueChanged.
   */
  void sourceList_mouseClicked(MouseEvent e)
  {
    setData();
  }
}
