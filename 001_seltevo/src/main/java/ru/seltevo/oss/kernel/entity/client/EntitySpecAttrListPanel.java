/*
 * Shows only the attributes with type code 3, and lets the user edit the list of values that
 * belongs to the selected one. The outer table's selection feeds the nested
 * EntitySpecAttrListForm, which loads that attribute's values into its own table. The innermost
 * ListForm edits one value and saves it under the outer attribute's id. ListForm relies on the
 * form's "edit" action having run first, because it reads the form's current attribute and calls
 * "edit" again to reload the values after each change.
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

public class EntitySpecAttrListPanel extends BGUPanel {

	/**
	 * Attribute table with ID and title columns, filled by the property names "id" and "title";
	 * its selected row is the attribute the nested form works on.
	 */
	private BGTableModel<EntitySpecAttr> model = new BGTableModel<EntitySpecAttr>("entitySpecAttr") {
		@Override
		protected void initColumns() {
			addColumn("ID", 40, 40, 60, "id", true);
			addColumn("Название атрибута", 160, 160, -1, "title", true);
		}
	};

	/**
	 * Kept hidden until an edit starts; handleEdit connects the table to it.
	 */
	private BGEditor editor = new BGEditor();

	/**
	 * Taken from the context once in the constructor and shared by the nested forms through the
	 * outer instance.
	 */
	private EntityService wsEntity;

	public EntitySpecAttrListPanel() {
		super(new GridBagLayout());
		wsEntity = getContext().getPort(EntityService.class);
	}

	@Override
	protected void shownNotify() {
		// When the panel is shown, keyboard focus moves to the component after this one.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.focusNextComponent(this);
	}

	@Override
	protected void jbInit() {
		BGUTable table = new BGUTable(model);
		editor.setVisible(false);
		editor.addForm(new EntitySpecAttrListForm());

		// The table row has weighty 1.0 and the editor row has 0.0, so the table takes all spare
		// height and the editor keeps its preferred height.
		add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		add(editor, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		BGSwingUtilites.handleEdit(table, editor);
	}

	@Override
	protected void initActions() {
		new DefaultAction("refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// only attributes of the list type (3)
				model.setData(wsEntity.entitySpecAttrListByType(3));
			}
		};
	}

	/**
	 * Value editor for one attribute; current is taken from the outer model's selection each time
	 * refresh or edit runs.
	 */
	class EntitySpecAttrListForm extends BGUPanel {
		private BGTableModel<EntitySpecAttrListItem> listModel = new BGTableModel<EntitySpecAttrListItem>("listModel", EntitySpecAttrListItem.class) {
			@Override
			protected void initColumns() {
				addColumn("ID", 40, 40, 60, "id", true);
				addColumn("Значение", 160, 160, -1, "title", true);
			}
		};
		private BGEditor listEditor = new BGEditor();

		/**
		 * Parent attribute whose id is passed with every list item save and delete.
		 */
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

			add(toolBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
			add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			// Zero weights keep the hidden item editor at its preferred size under the value
			// table.
			add(listEditor, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			listEditor.addForm(new ListForm());

			// The toolbar buttons come from listEditor's actions.
			BGSwingUtilites.buildToolBar(toolBar, listEditor);
			toolBar.compact();

			BGSwingUtilites.handleEdit(table, listEditor);
		}

		@Override
		protected void initActions() {
			new DefaultAction("refresh", "Обновить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// With no outer row selected nothing is loaded, and the value table keeps its
					// previous contents.
					EntitySpecAttrListForm.this.current = model.getSelectedRow();
					if (current != null) {
						listEditor.setVisible(false);
						listModel.setData(wsEntity.entitySpecAttrListItemList(current.getId()));
					}
				}
			};
			// Loads the values the same way as refresh, then opens the form; ListForm's ok and
			// delete call this action to reload the list after a change.
			new DefaultAction("edit", "Редактировать") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					EntitySpecAttrListForm.this.current = model.getSelectedRow();
					if (current != null) {
						listEditor.setVisible(false);
						listModel.setData(wsEntity.entitySpecAttrListItemList(current.getId()));

						performActionOpen();
					}
				}
			};
			new DefaultAction("close", "Закрыть") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// Saves the attribute, passes the event to the parent action, then reloads the
					// outer table and reselects the returned id so the same row stays selected.
					int id = wsEntity.entitySpecAttrUpdate(current);
					getParentAction().actionPerformed(e);
					EntitySpecAttrListPanel.this.performAction("refresh");
					model.setSelectedRow(id);
				}
			};
		}

		/**
		 * Its own current field hides the outer one, so the parent attribute is reached as
		 * EntitySpecAttrListForm.this.current.
		 */
		class ListForm extends BGUPanel {
			private BGTextField title;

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
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						current = new EntitySpecAttrListItem();
						// Id -1 is what the save call receives for an item created here rather
						// than picked from the table.
						current.setId(-1);
						title.setText("");

						performActionOpen();
					}
				};

				new DefaultAction("edit", "Редактировать") {
					@Override
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						current = listModel.getSelectedRow();
						if (current != null) {
							title.setText(current.getTitle());

							performActionOpen();
						}
					}
				};

				new DefaultAction("ok", "Ok") {
					@Override
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						current.setTitle(title.getText());

						// The item is saved under the parent attribute's id; re-running "edit"
						// reloads the values before the returned id is selected.
						int id = wsEntity.entitySpecAttrListItemUpdate(EntitySpecAttrListForm.this.current.getId(), current);
						EntitySpecAttrListForm.this.performAction("edit");
						listModel.setSelectedRow(id);

						performActionClose();
					}
				};
				new DefaultAction("delete", "Удалить") {
					@Override
					public void actionPerformedImpl(ActionEvent e) throws Exception {
						current = listModel.getSelectedRow();
						// Nothing happens unless a row is selected and the user confirms the
						// prompt.
						if (current != null && BGSwingUtilites.confirmDelete("значение списка", current)) {
							wsEntity.entitySpecAttrListItemDelete(EntitySpecAttrListForm.this.current.getId(), current.getId());
							EntitySpecAttrListForm.this.performAction("edit");

							performActionClose();
						}
					}
				};
			}
		}
	}
}
