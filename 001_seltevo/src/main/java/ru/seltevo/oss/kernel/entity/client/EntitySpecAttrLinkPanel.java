/*
 * Lists entity spec attributes in a table and lets each one's list of values be edited in a nested
 * editor. The refresh action fills the outer table from EntityService. Opening the editor on a
 * selected attribute loads its list items into an inner table, whose own editor adds, retitles or
 * deletes one item at a time through the service. Every item change reloads the inner list by
 * running the list form's edit action again. Closing the list form saves the attribute, refreshes
 * the outer table and reselects the attribute by the id the service returns.
 */
package ru.seltevo.oss.kernel.entity.client;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.DialogToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntitySpecAttrLinkPanel extends BGUPanel {
    class EntitySpecAttrListForm extends BGUPanel {
	class ListForm extends BGUPanel {
	    private BGTextField title;

	    /**
	     * The item being edited; it shadows the outer form's current, which holds the attribute
	     * that owns the list.
	     */
	    private EntitySpecAttrListItem current;

	    public ListForm() {
		super(new BorderLayout(0, 3));
	    }

	    @Override
	    protected void jbInit() {
		BGSwingUtilites.wrapBorder(this, " Редактор значения ");

		title = new BGTextField();

		add(new JLabel("Название:"), BorderLayout.NORTH);
		add(title, BorderLayout.CENTER);
	    }

	    @Override
	    protected void initActions() {
		new DefaultAction("new", "Добавить") {
		    @Override
		    public void actionPerformedImpl(ActionEvent event) throws Exception {
			// A fresh item carries id -1 instead of an id from the service, and the title field is
			// cleared before the editor opens.
			current = new EntitySpecAttrListItem();
			current.setId(-1);

			title.setText("");

			performActionOpen();
		    }
		};

		new DefaultAction("edit", "Редактировать") {
		    @Override
		    public void actionPerformedImpl(ActionEvent event) throws Exception {
			// Takes the row selected in the inner table; with nothing selected the action does
			// nothing.
			current = listModel.getSelectedRow();
			if (current != null) {
			    title.setText(current.getTitle());

			    performActionOpen();
			}
		    }
		};

		new DefaultAction("ok", "Ok") {
		    @Override
		    public void actionPerformedImpl(ActionEvent event) throws Exception {
			current.setTitle(title.getText());

			// The first argument is the owning attribute's id and the second is the item; the
			// returned id is used to reselect the saved row.
			int id = wsEntity.entitySpecAttrListItemUpdate(EntitySpecAttrListForm.this.current.getId(), current);

			// Reloading before setSelectedRow makes a newly added row exist in the model when it
			// is selected; the reload reads the attribute again from the outer table's selection.
			EntitySpecAttrListForm.this.performAction("edit");

			listModel.setSelectedRow(id);

			performActionClose();
		    }
		};

		new DefaultAction("delete", "Удалить") {
		    @Override
		    public void actionPerformedImpl(ActionEvent event) throws Exception {
			current = listModel.getSelectedRow();
			// Deletes only after the user confirms; a refusal leaves the list and the editor as
			// they are.
			if (current != null && BGSwingUtilites.confirmDelete("значение списка", current)) {
			    wsEntity.entitySpecAttrListItemDelete(EntitySpecAttrListForm.this.current.getId(), current.getId());

			    EntitySpecAttrListForm.this.performAction("edit");

			    performActionClose();
			}
		    }
		};
	    }
	}

	private BGTableModel<EntitySpecAttrListItem> listModel = new BGTableModel<EntitySpecAttrListItem>("listModel",
		EntitySpecAttrListItem.class) {
	    @Override
	    protected void initColumns() {
		addColumn("ID", 40, 40, 60, "id", true);
		addColumn("Значение", 160, 160, -1, "title", true);
	    }
	};

	private BGEditor listEditor = new BGEditor();

	private EntitySpecAttr current;

	public EntitySpecAttrListForm() {
	    super(new GridBagLayout());
	}

	@Override
	protected void jbInit() {
	    BGSwingUtilites.wrapBorder(this, " Редактор списка ");

	    listEditor.setVisible(false);

	    setPreferredSize(new Dimension(300, 300));

	    final BGUTable table = new BGUTable(listModel);
	    DialogToolBar toolBar = new DialogToolBar();

	    // Grid rows 1 to 3 hold the toolbar, the table and the hidden item editor, top to bottom;
	    // only the table takes extra height.
	    add(toolBar, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
	    add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    add(listEditor, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	    listEditor.addForm(new ListForm());

	    BGSwingUtilites.buildToolBar(toolBar, listEditor);

	    toolBar.compact();

	    BGSwingUtilites.handleEdit(table, listEditor);
	}

	@Override
	protected void initActions() {
	    new DefaultAction("edit", "Редактировать") {
		@Override
		public void actionPerformedImpl(ActionEvent event) throws Exception {
		    // Reads the selection of the outer attribute table, so the outer panel's selection
		    // decides which list is loaded.
		    current = model.getSelectedRow();
		    if (current != null) {
			// Hides any item editor left open from an earlier attribute before the new list is
			// shown.
			listEditor.setVisible(false);
			listModel.setData(wsEntity.entitySpecAttrListItemList(current.getId()));

			performActionOpen();
		    }
		}
	    };

	    new DefaultAction("close", "Закрыть") {
		@Override
		public void actionPerformedImpl(ActionEvent event) throws Exception {
		    // Saves the attribute first; the outer table is then refreshed and the saved row
		    // reselected by the id returned here.
		    int id = wsEntity.entitySpecAttrUpdate(current);

		    performActionClose();

		    EntitySpecAttrLinkPanel.this.performAction("refresh");

		    model.setSelectedRow(id);
		}
	    };
	}
    }

    private BGTableModel<EntitySpecAttr> model = new BGTableModel<EntitySpecAttr>("entitySpec") {
	@Override
	protected void initColumns() {
	    addColumn("ID", 40, 40, 60, "id", true);
	    addColumn("Название", 160, 160, -1, "title", true);
	}
    };

    private BGEditor editor = new BGEditor();

    private EntityService wsEntity = getContext().getPort(EntityService.class);

    public EntitySpecAttrLinkPanel() {
	super(new GridBagLayout());
    }

    @Override
    protected void shownNotify() {
	// Moves keyboard focus to the component after this panel in the focus traversal order.
	KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this);
    }

    @Override
    protected void jbInit() {
	final BGUTable table = new BGUTable(model);
	editor.setVisible(false);
	editor.addForm(new EntitySpecAttrListForm());

	add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	add(editor, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

	BGSwingUtilites.handleEdit(table, editor);
    }

    @Override
    protected void initActions() {
	new DefaultAction("refresh", "Обновить") {
	    @Override
	    public void actionPerformedImpl(ActionEvent event) throws Exception {
		model.setData(wsEntity.entitySpecAttrListByType(3));
	    }
	};
    }
}
