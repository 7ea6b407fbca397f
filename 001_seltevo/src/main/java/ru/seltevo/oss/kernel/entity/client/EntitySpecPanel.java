/*
 * A Swing panel that lists entity descriptions in a table and edits them, reading from and writing
 * to the EntityService port obtained from the panel context. The outer editor switches between the
 * table and an EntitySpecForm. That form edits the title, the comment and an ordered list of
 * linked attributes, and it holds its own editor with an AttrLinkFrom form for picking an
 * attribute to link. The outer new and edit actions reload the attribute catalogue grouped by type
 * before the form opens; AttrLinkFrom reads that map later. Save and delete call the service, then
 * fire the outer "refresh" action so the table shows the stored state.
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
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

/**
 * Панель для редактирования описаний сущностей.
 */
public class EntitySpecPanel extends BGUPanel {
    /**
     * Форма редактирования описания сущности.
     */
    class EntitySpecForm extends BGUPanel {
        /**
         * Gets a single option with id 1; the edit action never sets or reads it.
         */
        private BGUComboBox<IdTitle> type;
        private BGTextField title;
        private JTextArea comment;

        /**
         * Форма выбора атрибута для сущности.
         */
        class AttrLinkFrom extends BGUPanel {
            /**
             * Offers the six attribute types; changing the choice repopulates attr.
             */
            private BGUComboBox<IdTitle> type;
            /**
             * Shows only the attributes of the chosen type that are not already in linkModel.
             */
            private BGUComboBox<EntitySpecAttr> attr;

            public AttrLinkFrom() {
                super(new GridBagLayout());
            }

            @Override
            protected void jbInit() {
                BGSwingUtilites.wrapBorder(this, " Добавить атрибут ");

                attr = new BGUComboBox<EntitySpecAttr>(EntitySpecAttr.class);
                type = new BGUComboBox<IdTitle>(IdTitle.class);

                List<IdTitle> data = new ArrayList<IdTitle>();
                data.add(new IdTitle(EntitySpecAttr.TYPE_TEXT, "Текст"));
                data.add(new IdTitle(EntitySpecAttr.TYPE_INT, "Число"));
                data.add(new IdTitle(EntitySpecAttr.TYPE_LIST, "Список"));
                data.add(new IdTitle(EntitySpecAttr.TYPE_DATE, "Дата"));
                data.add(new IdTitle(EntitySpecAttr.TYPE_HOUSE, "Здание"));
                data.add(new IdTitle(EntitySpecAttr.TYPE_ADDRESS, "Адрес"));
                type.setData(data);

                add(new JLabel("Тип атрибута:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(type, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 5), 0, 0));
                add(new JLabel("Атрибут:"), new GridBagConstraints(1, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                add(attr, new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

                type.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onUpdateType();
                    }
                });
            }

            /**
             * Takes the attributes of the selected type from entitySpecAttrMap and copies them, so
             * removeAll below never alters the cached map. Linked rows are then dropped using
             * EntitySpecAttr equality. For example, if the type holds A, B and C and the table
             * already has B, the combo gets A and C. An unknown type gives an empty list. This
             * relies on entitySpecAttrMap having been set by the outer new or edit action.
             */
            private void onUpdateType() {
                List<EntitySpecAttr> list = entitySpecAttrMap.get(type.getSelectedItem().getId());
                if (list != null) {
                    list = new ArrayList<EntitySpecAttr>(list);
                } else {
                    list = new ArrayList<EntitySpecAttr>();
                }
                list.removeAll(linkModel.getRows());
                attr.setData(list);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void initActions() {
                new DefaultAction("new", "Добавить") {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformedImpl(ActionEvent e) throws Exception {
                        // Rebuilds the choices before opening, so an attribute added or deleted
                        // since the last opening is reflected.
                        onUpdateType();
                        performActionOpen();
                    }
                };

                new DefaultAction("ok", "Ok") {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformedImpl(ActionEvent e) throws Exception {
                        // With no attribute chosen, the form stays open and nothing is added.
                        if (attr.getSelectedItem() != null) {
                            linkModel.addRow(attr.getSelectedItem());
                            performActionClose();
                        }
                    }
                };

                new DefaultAction("delete", "Удалить") {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformedImpl(ActionEvent e) throws Exception {
                        // Acts on the row selected in the link table, then closes the pick form if
                        // it is open.
                        linkModel.deleteSelectedRow();
                        performActionClose();
                    }
                };

                new DefaultAction("move_up", "Вверх") {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformedImpl(ActionEvent e) throws Exception {
                        // Row order matters: the ok action of the outer form saves linkModel rows
                        // in table order.
                        linkModel.upSelectedRow();
                    }
                };

                new DefaultAction("move_down", "Вниз") {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void actionPerformedImpl(ActionEvent e) throws Exception {
                        linkModel.downSelectedRow();
                    }
                };
            }
        }

        /**
         * Модель для таблицы связей сущности с атрибутами.
         */
        private BGTableModel<EntitySpecAttr> linkModel = new BGTableModel<EntitySpecAttr>("entitySpecAttr") {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void initColumns() {
                addColumn("ID", 40, 40, 60, "id", false);
                addColumn("Название", 160, 160, -1, "title", false);
            };
        };

        /**
         * The spec being edited; it is replaced by each new, edit and delete action and mutated by
         * save.
         */
        private EntitySpec current;
        /**
         * Attributes grouped by type id, fetched again from the service on each new or edit
         * action.
         */
        private Map<Integer, List<EntitySpecAttr>> entitySpecAttrMap;

        /**
         * Редактор с формой добавления атрибута.
         */
        private BGEditor linkEditor = new BGEditor();

        public EntitySpecForm() {
            super(new GridBagLayout());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void jbInit() {
            BGSwingUtilites.wrapBorder(this, " Редактор ");

            type = new BGUComboBox<IdTitle>(IdTitle.class);
            // Both sizes are set so the combo keeps a fixed 200-pixel width in the grid.
            type.setMinimumSize(new Dimension(200, 0));
            type.setPreferredSize(new Dimension(200, 0));
            title = new BGTextField();
            comment = new JTextArea(8, 0);

            List<IdTitle> data = new ArrayList<IdTitle>();
            data.add(new IdTitle(1, "Сущность"));
            type.setData(data);

            add(new JLabel("Название:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            add(title, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            add(new JLabel("Комментарий:"), new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            add(new JScrollPane(comment), new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 5, 0), 0, 0));

            //Таблица атрибутов.
            BGUTable table = new BGUTable(linkModel);
            DialogToolBar toolBar = new DialogToolBar();

            // The pick form stays hidden until one of its actions opens it.
            linkEditor.setVisible(false);
            add(toolBar, new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));

            add(new JScrollPane(table), new GridBagConstraints(0, 5, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            add(linkEditor, new GridBagConstraints(0, 6, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Registers the form whose actions (new, ok, delete, move up and down) the toolbar and
            // table drive.
            linkEditor.addForm(new AttrLinkFrom());

            BGSwingUtilites.buildToolBar(toolBar, linkEditor);
            toolBar.compact();
            // Hooks table edit gestures to linkEditor, so the same editor opens from the table and
            // from the toolbar.
            BGSwingUtilites.handleEdit(table, linkEditor);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void initActions() {
            new DefaultAction("new", "Создать") {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    // Id -1 is what the save action sends to entitySpecUpdate for a spec created
                    // here.
                    current = new EntitySpec();
                    current.setId(-1);
                    current.setAttributeList(new ArrayList<EntitySpecAttr>());

                    type.setEnabled(true);
                    title.setText("");
                    comment.setText("");
                    // The table is bound to the new spec's empty list, so the pick form starts
                    // with every attribute of a type available.
                    linkModel.setData(current.getAttributeList());
                    entitySpecAttrMap = EntitySpecAttr.toTypeMap(wsEntity.entitySpecAttrList());

                    performActionOpen();
                }
            };

            new DefaultAction("edit", "Редактировать") {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    // Edits the row selected in the outer table; with no selection, the form does
                    // not open.
                    current = model.getSelectedRow();
                    if (current != null) {
                        title.setText(current.getTitle());
                        comment.setText(current.getComment());
                        // Loads the stored attribute list into the link table; save replaces it
                        // with linkModel rows.
                        linkModel.setData(current.getAttributeList());
                        entitySpecAttrMap = EntitySpecAttr.toTypeMap(wsEntity.entitySpecAttrList());
                        performActionOpen();
                    }
                }
            };

            new DefaultAction("ok", "Сохранить") {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    // Assumes current was set by new or edit, which the form's opening depends on.
                    current.setTitle(title.getText());
                    current.setComment(comment.getText());
                    current.setAttributeList(linkModel.getRows());
                    // The service returns the id of the stored spec, which is needed to find the
                    // row again after the reload.
                    int id = wsEntity.entitySpecUpdate(current);
                    performActionClose();
                    // The refresh replaces the table data, so reselecting by id has to come after
                    // it.
                    EntitySpecPanel.this.performAction("refresh");
                    model.setSelectedRow(id);
                }
            };

            new DefaultAction("delete", "Удалить") {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception {
                    current = model.getSelectedRow();
                    // The service is called only after the user confirms; declining leaves
                    // everything unchanged.
                    if (current != null && BGSwingUtilites.confirmDelete("сущность", current)) {
                        wsEntity.entitySpecDelete(current.getId());
                        performActionClose();
                        EntitySpecPanel.this.performAction("refresh");
                    }
                }
            };
        }
    }

    /**
     * Rows of the outer table, filled by the refresh action with the full list from the service.
     */
    private BGTableModel<EntitySpec> model = new BGTableModel<EntitySpec>("entitySpec") {
        @Override
        protected void initColumns() {
            addColumn("ID", 40, 40, 60, "id", true);
            addColumn("Название", 160, 160, -1, "title", true);
        }

        @Override
        public Object getValue(EntitySpec val, int column) {
            // Delegates unchanged, so every column shows the bean property named in initColumns.
            return super.getValue(val, column);
        };
    };

    /**
     * Starts on the form named "table", the panel registered under that name in jbInit.
     */
    private BGEditor editor = new BGEditor("table");
    /**
     * Resolved once when the panel is built and shared by all actions, including those of the
     * nested forms.
     */
    private EntityService wsEntity = getContext().getPort(EntityService.class);

    public EntitySpecPanel() {
        super(new BorderLayout());
    }

    @Override
    protected void shownNotify() {
        // Moves keyboard focus to the component after this panel each time it is shown.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void jbInit() {
        BGUTable table = new BGUTable(model);

        JPanel tablePanel = new JPanel(new BorderLayout());
        // The name matches the form key used in addForm and the editor's initial form.
        tablePanel.setName("table");

        tablePanel.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(table)), BorderLayout.CENTER);
        editor.addForm(tablePanel, "table");
        // The editing form lives in the same editor as the table, so opening it takes the table's
        // place.
        editor.addForm(new EntitySpecForm());

        add(editor, BorderLayout.CENTER);
        // Double-click or Enter style editing on the table is routed to the editor's edit action.
        BGSwingUtilites.handleEdit(table, editor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initActions() {
        new DefaultAction("refresh", "Обновить") {
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Reloads the whole list; the form's save and delete actions call this after
                // changing data on the service.
                model.setData(wsEntity.entitySpecList());
            }
        };
    }
}
