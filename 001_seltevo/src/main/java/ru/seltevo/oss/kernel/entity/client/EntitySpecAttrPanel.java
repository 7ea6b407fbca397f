/*
 * Lists every entity attribute with its type and edits one attribute at a time in an inline form.
 * "refresh" fills the table from the service. The form's "new" and "edit" actions fill the fields
 * and open the editor, and "ok" copies the fields back into the same bean, saves it, closes the
 * editor, reloads the table and reselects the saved row. The type codes offered in the combo box
 * are the same ones the table model turns back into labels.
 */
package ru.seltevo.oss.kernel.entity.client;

import seltevo.billing.module.common.BGTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntitySpecAttrPanel extends BGUPanel {

	/**
	 * The type column has no property name, so getValue below must supply its text.
	 */
	private BGTableModel<EntitySpecAttr> model = new BGTableModel<EntitySpecAttr>("entitySpecAttr") {
		@Override
		protected void initColumns() {
			addColumn("ID", 40, 40, 60, "id", true);
			addColumn("Тип атрибута", 120, 120, -1, null, true);
			addColumn("Название атрибута", 160, 160, -1, "title", true);
		}

		@Override
		public Object getValue(EntitySpecAttr val, int column) {
			switch (column) {
				case 1:
					switch (val.getType()) {
						case EntitySpecAttr.TYPE_TEXT:
							return "Текст";
						case EntitySpecAttr.TYPE_INT:
							return "Число";
						case EntitySpecAttr.TYPE_LIST:
							return "Список";
						case EntitySpecAttr.TYPE_DATE:
							return "Дата";
						case EntitySpecAttr.TYPE_HOUSE:
							return "Здание";
						case EntitySpecAttr.TYPE_ADDRESS:
							return "Адрес";
					}
					return "null";
			}
			return super.getValue(val, column);
		}
	};

	/**
	 * Hidden until an edit starts; it hosts EntitySpecAttrForm.
	 */
	private BGEditor editor = new BGEditor();

	private EntityService wsEntity;

	public EntitySpecAttrPanel() {
		super(new GridBagLayout());
		setName("entitySpecAttrPanel");
		wsEntity = getContext().getPort(EntityService.class);
	}

	@Override
	protected void shownNotify() {
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.focusNextComponent(this);
	}

	@Override
	protected void jbInit() {
		BGUTable table = new BGUTable(model);
		editor.setVisible(false);
		editor.addForm(new EntitySpecAttrForm());

		// The table takes all spare height (weighty 1.0), and the editor below keeps its preferred
		// height.
		add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		add(editor, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		BGSwingUtilites.handleEdit(table, editor);
	}

	@Override
	protected void initActions() {
		new DefaultAction("refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {

				// Unlike a type-filtered list, this loads every attribute.
				model.setData(wsEntity.entitySpecAttrList());
			}
		};
	}

	class EntitySpecAttrForm extends BGUPanel {
		private BGUComboBox<IdTitle> type;
		private BGTextField title;
		private JTextArea comment;

		/**
		 * Bean being created or edited; it is shared by new, edit and ok, so ok always saves
		 * whatever was loaded last.
		 */
		private EntitySpecAttr current;

		public EntitySpecAttrForm() {
			super(new GridBagLayout());
			setName("entitySpecAttrForm");
		}

		@Override
		protected void jbInit() {
			BGSwingUtilites.wrapBorder(this, " Редактор ");

			type = new BGUComboBox<IdTitle>(IdTitle.class);
			// Fixes the combo at 200 pixels wide; only the title column stretches horizontally.
			type.setMinimumSize(new Dimension(200, 0));
			type.setPreferredSize(new Dimension(200, 0));

			title = new BGTextField();

			comment = new JTextArea(8, 0);

			// The ids are the type codes saved with the attribute and decoded in the table model
			// above.
			List<IdTitle> data = new ArrayList<IdTitle>();
			data.add(new IdTitle(EntitySpecAttr.TYPE_TEXT, "Текст"));
			data.add(new IdTitle(EntitySpecAttr.TYPE_INT, "Число"));
			data.add(new IdTitle(EntitySpecAttr.TYPE_LIST, "Список"));
			data.add(new IdTitle(EntitySpecAttr.TYPE_DATE, "Дата"));
			data.add(new IdTitle(EntitySpecAttr.TYPE_HOUSE, "Здание"));
			data.add(new IdTitle(EntitySpecAttr.TYPE_ADDRESS, "Адрес"));

			type.setData(data);

			// Labels are in row 0 and the type and title fields in row 1; the comment label and
			// text area span both columns in rows 2 and 3.
			add(new JLabel("Тип:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			add(type, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0, 0));
			add(new JLabel("Название:"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(title, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			add(new JLabel("Комментарий:"), new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			add(new JScrollPane(comment), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		}

		@Override
		protected void initActions() {
			new DefaultAction("new", "Создать") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					current = new EntitySpecAttr();
					current.setId(-1);
					// A new attribute may take any type, so the combo is enabled here.
					type.setEnabled(true);
					title.setText("");
					comment.setText("");

					performActionOpen();
				}
			};

			new DefaultAction("edit", "Редактировать") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					current = model.getSelectedRow();
					if (current != null) {
						// The combo is selected by the stored type code and then locked, so the
						// type of an existing attribute cannot be changed here; ok writes the same
						// code back.
						type.setSelectedItem(current.getType());
						type.setEnabled(false);
						title.setText(current.getTitle());
						comment.setText(current.getComment());

						performActionOpen();
					}
				}
			};

			new DefaultAction("ok", "Ok") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					current.setTitle(title.getText());
					current.setType(type.getSelectedItem().getId());
					current.setComment(comment.getText());

					// The service returns the saved id, including the id given to a new attribute,
					// which is used to select that row after the table reloads.
					int id = wsEntity.entitySpecAttrUpdate(current);
					performActionClose();
					EntitySpecAttrPanel.this.performAction("refresh");
					model.setSelectedRow(id);
				}
			};
			new DefaultAction("delete", "Удалить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// Nothing happens unless a row is selected and the user confirms; after
					// confirming, the editor closes and the table reloads.
					current = model.getSelectedRow();
					if (current != null && BGSwingUtilites.confirmDelete("тип атрибута", current)) {

						performActionClose();
						EntitySpecAttrPanel.this.performAction("refresh");
					}
				}
			};
		}
	}
}
