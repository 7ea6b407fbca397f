/*
 * Admin panel for maintaining billing modules and their services. The module table and its hidden
 * editor sit on the left, and the service table sits on the right with its own hidden editor and
 * toolbar. Each editor holds one form whose named actions (refresh, new, edit, delete, ok) call
 * the WSModule or WSService port and then reload the affected table. Selecting a module starts a
 * background reload of that module's services, and a sequence counter ensures only the latest
 * request updates the table. The public setData/newItem/editItem/deleteItem entry points drive
 * only the module editor.
 */
package seltevo.billing.module.admin;

import seltevo.billing.common.BGException;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.event.UpdateMenuTolbarEvent;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.module.api.common.WSModule;
import ru.seltevo.bgbilling.kernel.module.api.common.WSService;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.InstalledModule;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Module;
import ru.seltevo.bgbilling.kernel.module.api.common.bean.Service;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор модулей и услуг.
 */
public class EditorModuleAndService
  extends BGUPanel
{
  /**
   * Module table model: the first two columns are bound to the "id" and "title" properties, while
   * the third is computed in getValue.
   */
  private BGTableModel<Module> modulesModel = new BGTableModel<Module>("modules") {
    protected void initColumns() {
      addColumn("Код", -1, 50, 50, "id", true);
      addColumn("Название", "title", true);
      addColumn("Базовый модуль", String.class, true);
    }

    @Override
    public Object getValue(Module val, int column) {
      switch (column) {
      case 2:
        InstalledModule module = val.getInstalledModule();
        return module != null ? module.getTitle() : "???";
      default:
        return super.getValue(val, column);
      }
    }
  };

  /**
   * Form shown in the module editor. The edit flag and editModule decide which branch the ok
   * action takes: new clears both, and edit fills them from the selected row.
   */
  class ModuleForm
    extends BGUPanel
  {
    /**
     * Combo of installed modules, refilled from the server each time the form is opened for new or
     * edit.
     */
    private BGUComboBox<InstalledModule> modules = new BGUComboBox(InstalledModule.class);
    private BGTextField title = new BGTextField();
    private boolean edit = true;
    private Module editModule = null;

    protected void jbInit()
    {
      setLayout(new GridBagLayout());

      add(new JLabel("Базовый модуль:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
      add(this.modules, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));

      add(new JLabel("Название:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      add(this.title, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Редактор "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
    }

    protected void initActions()
    {
      newAction("refresh", "Обновить", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          try {
            // Replaces all module rows with the server list; on BGException the error goes to the
            // context and the current rows stay as they were.
            EditorModuleAndService.this.modulesModel.setData(getContext().getPort(WSModule.class).moduleList());
          } catch (BGException ex) {
            getContext().processException(ex);
          }
        }
      });
      newAction("new", "Добавление модуля", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          try {
            // The installed-module list is reloaded on every open, and the combo stays enabled
            // because a new module must choose its base module.
            EditorModuleAndService.ModuleForm.this.modules.setData(EditorModuleAndService.ModuleForm.this.getContext().getPort(WSModule.class).installedModuleList());
            EditorModuleAndService.ModuleForm.this.modules.setEnabled(true);
            EditorModuleAndService.ModuleForm.this.title.setText("");
            EditorModuleAndService.ModuleForm.this.edit = false;
            EditorModuleAndService.ModuleForm.this.editModule = null;
            EditorModuleAndService.ModuleForm.this.performActionOpen();
          } catch (BGException ex) {
            EditorModuleAndService.ModuleForm.this.getContext().processException(ex);
          }
        }
      });
      newAction("edit", "Редактирование модуля", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          try {
            // The combo is reloaded before the selection is checked, so it is fetched even when no
            // row is selected; in that case nothing else happens and the form stays closed.
            EditorModuleAndService.ModuleForm.this.modules.setData(EditorModuleAndService.ModuleForm.this.getContext().getPort(WSModule.class).installedModuleList());
            Module module = EditorModuleAndService.this.modulesModel.getSelectedRow();
            if (module != null) {
              // The base module is shown but locked, because the update sent by ok carries only
              // id, name and title.
              EditorModuleAndService.ModuleForm.this.modules.setSelectedItem(module.getInstalledModule());
              EditorModuleAndService.ModuleForm.this.modules.setEnabled(false);
              EditorModuleAndService.ModuleForm.this.title.setText(module.getTitle());
              EditorModuleAndService.ModuleForm.this.edit = true;
              EditorModuleAndService.ModuleForm.this.editModule = module;
              EditorModuleAndService.ModuleForm.this.performActionOpen();
            }
          } catch (BGException ex) {
            EditorModuleAndService.ModuleForm.this.getContext().processException(ex);
          }
        }
      });
      newAction("delete", "Удаление модуля", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Module module = EditorModuleAndService.this.modulesModel.getSelectedRow();
          // Deletion needs both a selected row and the user's confirmation. After the server
          // delete, the list is reloaded and UpdateMenuTolbarEvent is published so subscribers
          // learn that the module set changed.
          if ((module != null) && (BGSwingUtilites.confirmDelete("модуль", module))) {
            try {
              EditorModuleAndService.ModuleForm.this.getContext().getPort(WSModule.class).moduleDelete(module.getId());

              EditorModuleAndService.ModuleForm.this.performAction("refresh");
              EventBus.publish(new UpdateMenuTolbarEvent());
            } catch (BGException ex) {
              EditorModuleAndService.ModuleForm.this.getContext().processException(ex);
            }
          }
        }
      });
      newAction("ok", "Ok", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Edit mode sends a fresh Module built from the stored id and name plus the typed title,
          // so this branch relies on editModule having been set by the edit action.
          if (EditorModuleAndService.ModuleForm.this.edit) {
            Module module = new Module();
            module.setId(EditorModuleAndService.ModuleForm.this.editModule.getId());
            module.setName(EditorModuleAndService.ModuleForm.this.editModule.getName());
            module.setTitle(EditorModuleAndService.ModuleForm.this.title.getText());
            try {
              EditorModuleAndService.ModuleForm.this.getContext().getPort(WSModule.class).moduleUpdate(module);

              EditorModuleAndService.ModuleForm.this.performActionClose();
              EventBus.publish(new UpdateMenuTolbarEvent());
              EditorModuleAndService.ModuleForm.this.performAction("refresh");
            } catch (BGException ex) {
              EditorModuleAndService.ModuleForm.this.getContext().processException(ex);
            }
          } else {
            // Add mode does nothing when no base module is chosen, and the form stays open.
            InstalledModule installedModule = EditorModuleAndService.ModuleForm.this.modules.getSelectedItem();
            if (installedModule != null) {
              try {
                int id = EditorModuleAndService.ModuleForm.this.getContext().getPort(WSModule.class).moduleAdd(installedModule.getName(), EditorModuleAndService.ModuleForm.this.title.getText());

                EditorModuleAndService.ModuleForm.this.performActionClose();
                EditorModuleAndService.ModuleForm.this.performAction("refresh");

                // The id returned by moduleAdd is selected only after refresh has reloaded the
                // rows, so the new row is among them when the selection is looked up.
                EditorModuleAndService.this.modulesModel.setSelectedRow(Integer.valueOf(id));
                EventBus.publish(new UpdateMenuTolbarEvent());
              } catch (BGException ex) {
                EditorModuleAndService.ModuleForm.this.getContext().processException(ex);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Service table model with all three columns bound to bean properties, including the "used"
   * flag.
   */
  private BGTableModel<Service> servicesModel = new BGTableModel<Service>("services") {
    protected void initColumns() {
      addColumn("Код", -1, 50, 50, "id", true);
      addColumn("Название", "title", true);
      addColumn("Используется", -1, 100, 100, "used", true);
    }
  };

  /**
   * Form shown in the service editor. mid holds the module id a saved service belongs to,
   * editService is null while adding, and loadSeq counts refresh requests so late background
   * results can be recognised.
   */
  class ServiceForm
    extends BGUPanel
  {
    private BGTextField title = new BGTextField();
    private JCheckBox used = new JCheckBox("Используется");
    private int mid = -1;
    private Service editService = null;
    private int loadSeq = 0;

    protected void jbInit()
    {
      setLayout(new GridBagLayout());

      add(this.title, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
      add(this.used, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Редактор услуги "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
    }

    protected void initActions()
    {
      newAction("refresh", "Обновить", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Every refresh, async or not, increments the counter first, which makes any background
          // load still running stale. For example, picking module 3 and then module 5 quickly
          // gives seq 1 and 2; the worker for seq 1 then sees loadSeq 2 in done and throws its
          // list away.
          final int seq = ++EditorModuleAndService.ServiceForm.this.loadSeq;
          final Module module = EditorModuleAndService.this.modulesModel.getSelectedRow();
          if (module != null) {
            // Without the "async" action command, the list is loaded directly on the calling
            // thread.
            if (!"async".equals(e.getActionCommand())) {
              try {
                EditorModuleAndService.this.servicesModel.setData(EditorModuleAndService.ServiceForm.this.getContext().getPort(WSService.class).serviceList(module.getId()));
              }
              catch (BGException ex) {
                EditorModuleAndService.ServiceForm.this.getContext().processException(ex);
              }
            }
            else {
              new SwingWorker<List<Service>, Void>() {
                protected List<Service> doInBackground() throws Exception {
                  // Runs off the event thread using the module captured when the request was made,
                  // so the result always belongs to that module even if the selection has since
                  // moved.
                  return EditorModuleAndService.ServiceForm.this.getContext().getPort(WSService.class).serviceList(module.getId());
                }

                protected void done()
                {
                  // done runs on the event dispatch thread; a result whose seq no longer matches
                  // loadSeq is dropped, so an older module's services cannot overwrite a newer
                  // load.
                  if (seq != EditorModuleAndService.ServiceForm.this.loadSeq) {
                    return;
                  }
                  try {
                    EditorModuleAndService.this.servicesModel.setData((List)get());
                  } catch (Exception e) {
                    // get() wraps a failure of the background call in an ExecutionException, which
                    // is passed to processException unchanged.
                    EditorModuleAndService.ServiceForm.this.getContext().processException(e);
                  }
                }
              }
              .execute();
            }
          }
          else
            EditorModuleAndService.this.servicesModel.setData(Collections.emptyList());
        }
      });
      newAction("new", "Добавление услуги", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // A new service is tied to the currently selected module; with no module selected the
          // form is not opened.
          Module module = EditorModuleAndService.this.modulesModel.getSelectedRow();
          if (module != null) {
            EditorModuleAndService.ServiceForm.this.title.setText("");
            // New services start out marked as used.
            EditorModuleAndService.ServiceForm.this.used.setSelected(true);

            EditorModuleAndService.ServiceForm.this.mid = module.getId();
            EditorModuleAndService.ServiceForm.this.editService = null;

            EditorModuleAndService.ServiceForm.this.performActionOpen();
          }
        }
      });
      newAction("edit", "Редактирование услуги", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Service service = EditorModuleAndService.this.servicesModel.getSelectedRow();
          if (service != null) {
            EditorModuleAndService.ServiceForm.this.title.setText(service.getTitle());
            EditorModuleAndService.ServiceForm.this.used.setSelected(service.isUsed());

            // The module id comes from the service itself, not from the current module selection.
            EditorModuleAndService.ServiceForm.this.mid = service.getModuleId();
            EditorModuleAndService.ServiceForm.this.editService = service;

            EditorModuleAndService.ServiceForm.this.performActionOpen();
          }
        }
      });
      newAction("delete", "Удаление услуги", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Service service = EditorModuleAndService.this.servicesModel.getSelectedRow();
          // After the server delete, refresh is called without the "async" command, so the list is
          // reloaded synchronously.
          if ((service != null) && (BGSwingUtilites.confirmDelete("услугу", service))) {
            try {
              EditorModuleAndService.ServiceForm.this.getContext().getPort(WSService.class).serviceDelete(service.getId());
              EditorModuleAndService.ServiceForm.this.performAction("refresh");
            } catch (BGException ex) {
              EditorModuleAndService.ServiceForm.this.getContext().processException(ex);
            }
          }
        }
      });
      newAction("ok", "Ok", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // One serviceUpdate call covers both cases: an id of -1 is sent for a new service,
          // otherwise the edited service's id is sent. The id returned by the server is used to
          // select a newly added row.
          Service service = new Service();

          service.setModuleId(EditorModuleAndService.ServiceForm.this.mid);
          service.setTitle(EditorModuleAndService.ServiceForm.this.title.getText());
          service.setUsed(EditorModuleAndService.ServiceForm.this.used.isSelected());

          if (EditorModuleAndService.ServiceForm.this.editService != null)
            service.setId(EditorModuleAndService.ServiceForm.this.editService.getId());
          else {
            service.setId(-1);
          }
          try
          {
            int id = EditorModuleAndService.ServiceForm.this.getContext().getPort(WSService.class).serviceUpdate(service);

            EditorModuleAndService.ServiceForm.this.performActionClose();
            EditorModuleAndService.ServiceForm.this.performAction("refresh");

            // Only a newly added service is reselected; after an edit the selection is whatever
            // the reload leaves.
            if (EditorModuleAndService.ServiceForm.this.editService == null)
              EditorModuleAndService.this.servicesModel.setSelectedRow(Integer.valueOf(id));
          }
          catch (BGException ex)
          {
            EditorModuleAndService.ServiceForm.this.getContext().processException(ex);
          }
        }
      });
    }
  }

  /**
   * editor hosts the ModuleForm and serviceEditor hosts the ServiceForm; both start hidden and are
   * driven by named actions.
   */
  private BGEditor editor = new BGEditor();
  private BGEditor serviceEditor = new BGEditor();

  public EditorModuleAndService() {
    build();
  }

  protected void jbInit()
  {
    setLayout(new GridBagLayout());

    JPanel panel = new JPanel(new BorderLayout());
    BGUTable modulesTable = new BGUTable(this.modulesModel);
    panel.add(new JScrollPane(modulesTable), "Center");
    panel.add(this.editor, "South");
    this.editor.setVisible(false);
    this.editor.addForm(new ModuleForm());
    // EventHandler copies the old value of each "edit" change into the table's enabled flag. So
    // when the property goes from false to true the module table is disabled, and it is enabled
    // again when the property returns to false.
    this.editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, modulesTable, "enabled", "oldValue"));

    // Modules and services each take half of the width (weightx 0.5) and the full height.
    add(BGSwingUtilites.wrapBorder(panel, "Модули"), new GridBagConstraints(0, 0, 1, 1, 0.5D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.serviceEditor.setVisible(false);
    BGUTable servicesTable = new BGUTable(this.servicesModel);
    panel = new JPanel(new GridBagLayout());
    DialogToolBar toolBar = new DialogToolBar();
    toolBar.setFloatable(false);
    panel.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
    panel.add(new JScrollPane(servicesTable), new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(this.serviceEditor, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.serviceEditor.addForm(new ServiceForm());
    // While a service is being edited, both tables are disabled. The module selection, and with it
    // the service list, therefore cannot change under the open form.
    this.serviceEditor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, modulesTable, "enabled", "oldValue"));

    this.serviceEditor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, servicesTable, "enabled", "oldValue"));

    add(BGSwingUtilites.wrapBorder(panel, "Услуги"), new GridBagConstraints(1, 0, 1, 1, 0.5D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Reloads services once a module selection settles; adjusting events are skipped so a drag
    // across rows does not fire one request per row.
    modulesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting())
          EditorModuleAndService.this.serviceEditor.performAction("refresh", "async");
      }
    });
    BGSwingUtilites.handleEdit(modulesTable, this.editor);
    BGSwingUtilites.handleEdit(servicesTable, this.serviceEditor);

    // Only the services panel gets a toolbar, and it is built from that panel.
    BGSwingUtilites.buildToolBar(toolBar, panel);
    toolBar.compact();

    // Making the panel a focus cycle root keeps Tab traversal inside it.
    setFocusCycleRoot(true);
  }

  protected void shownNotify()
  {
    // Moves keyboard focus forward from this panel each time it is shown.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this);
  }

  /**
   * These entry points act on the module editor only.
   */
  public void setData() {
    this.editor.performAction("refresh");
  }

  public void newItem() {
    this.editor.performAction("new");
  }

  public void editItem() {
    this.editor.performAction("edit");
  }

  public void deleteItem() {
    this.editor.performAction("delete");
  }
}
