/*
 * Swing panel that lists a tariff option's activation modes in a table and lets the user add, edit
 * and delete them through a form shown below the table. The outer jbInit builds the table model,
 * the table, a hidden BGEditor holding the inner Editor form, and a toolbar. setData loads rows
 * and closes the form, and getData turns the current rows back into a string. The inner Editor's
 * actions share the outer activateMode field: "new" clears it, "edit" points it at the selected
 * row, and "ok" either appends a new mode or writes the form values into that same row object,
 * then refreshes the table. Each time the form opens, initEdit refills its choice lists, including
 * charge types fetched from the server.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.KeyValue;

public class TariffOptionActivateModesEditor extends BGUPanel
{
    /**
     * The mode under edit, or null while a new one is being added. The "new" and "edit" actions
     * set it and "ok" reads it; when it is non-null, "ok" changes the row object held by the model
     * directly rather than a copy.
     */
    private TariffOptionActivateMode activateMode;
    /**
     * Its rows are what getData serializes; the inner Editor adds rows by appending to getRows()
     * and removes them through deleteSelectedRow.
     */
    private BGTableModel<TariffOptionActivateMode> model;
    private BGUTable table;
    /**
     * Holds the inner Editor form; its "edit" property drives whether the table is enabled.
     */
    private BGEditor editor;

    /**
     * Form whose fields map one to one onto TariffOptionActivateMode properties; its actions fill
     * the fields from a row and write them back.
     */
    private class Editor extends BGUPanel
    {
        private BGUComboBox<KeyValue<Integer, String>> periodModeCB;
        private BGUComboBox<KeyValue<Integer, String>> deactivationModeCB;
        private BGUComboBox<KeyValue<Integer, String>> reactivationModeCB;
        private IntTextField periodColTF;
        private BGComboBox chargeTypeCB;
        private FloatTextField chargeSummTF;
        private BGControlPanelPeriodNoB period;

        public Editor()
        {
            super(new GridBagLayout());
        }

        /**
         * Only creates and lays out the controls; their choice lists stay empty until initEdit
         * runs when the form opens. Row 0 holds the validity period, row 1 the activation count
         * with its period unit and the deactivation choice, and row 2 the charge sum with its
         * charge type and the reactivation choice.
         */
        @Override
        protected void jbInit()
        {
            periodModeCB = new BGUComboBox<KeyValue<Integer, String>>(KeyValue.class, Integer.class, String.class);
            deactivationModeCB = new BGUComboBox<KeyValue<Integer, String>>(KeyValue.class, Integer.class, String.class);
            reactivationModeCB = new BGUComboBox<KeyValue<Integer, String>>(KeyValue.class, Integer.class, String.class);
            periodColTF = new IntTextField();
            chargeTypeCB = new BGComboBox();
            chargeSummTF = new FloatTextField();
            period = new BGControlPanelPeriodNoB();

            // Shared minimum width in pixels for the two numeric fields, so they stay usable when
            // the panel is narrow.
            final int width = 50;
                
            add(new JLabel("Период"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 3, 0, 0), 0, 0));
            add(period, new GridBagConstraints(1, 0, 2, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                    0, 5, 0, 3), 0, 0));

            add(new JLabel("Активация на"), new GridBagConstraints(0, 1, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 3, 0, 0), 0, 0));
            periodColTF.setMinimumSize(new Dimension(width, 24));
            add(periodColTF, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 3, 0, 0), 0, 0));
            add(periodModeCB, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 3, 0, 0), 0, 0));
            add(new JLabel("Деактивация"), new GridBagConstraints(3, 1, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
            add(deactivationModeCB,
                new GridBagConstraints(4, 1, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 3, 0, 3), 0, 0));

            add(new JLabel("Снять расход "), new GridBagConstraints(0, 2, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 3, 0, 0), 0, 0));
            chargeSummTF.setMinimumSize(new Dimension(width, 24));
            add(chargeSummTF, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 3, 0, 0), 0, 0));
            // weightx of 1 makes this column take the extra horizontal space, so the charge-type
            // combo widens with the panel.
            add(chargeTypeCB,
                new GridBagConstraints(2, 2, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 3, 0, 0), 0, 0));
            add(new JLabel("Реактивация"), new GridBagConstraints(3, 2, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
            add(reactivationModeCB,
                new GridBagConstraints(4, 2, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 3, 0, 3), 0, 0));

            setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Редактор "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
        }

        /**
         * Rebuilds every choice list each time the form opens; the "new" and "edit" actions call
         * it first and only then set selections and field values. Period modes are added in
         * display order rather than numeric order, each titled by
         * TariffOptionActivateMode.getPeriodModeTitle.
         */
        private void initEdit()
        {
            List<KeyValue<Integer, String>> data = new ArrayList<KeyValue<Integer, String>>();
            data.add(new KeyValue<Integer, String>(1, TariffOptionActivateMode.getPeriodModeTitle(1)));
            data.add(new KeyValue<Integer, String>(11, TariffOptionActivateMode.getPeriodModeTitle(11)));
            data.add(new KeyValue<Integer, String>(12, TariffOptionActivateMode.getPeriodModeTitle(12)));
            data.add(new KeyValue<Integer, String>(2, TariffOptionActivateMode.getPeriodModeTitle(2)));
            data.add(new KeyValue<Integer, String>(3, TariffOptionActivateMode.getPeriodModeTitle(3)));
            data.add(new KeyValue<Integer, String>(4, TariffOptionActivateMode.getPeriodModeTitle(4)));
            data.add(new KeyValue<Integer, String>(5, TariffOptionActivateMode.getPeriodModeTitle(5)));
            data.add(new KeyValue<Integer, String>(6, TariffOptionActivateMode.getPeriodModeTitle(6)));
            data.add(new KeyValue<Integer, String>(7, TariffOptionActivateMode.getPeriodModeTitle(7)));
            data.add(new KeyValue<Integer, String>(13, TariffOptionActivateMode.getPeriodModeTitle(13)));
            data.add(new KeyValue<Integer, String>(14, TariffOptionActivateMode.getPeriodModeTitle(14)));
            data.add(new KeyValue<Integer, String>(8, TariffOptionActivateMode.getPeriodModeTitle(8)));
            data.add(new KeyValue<Integer, String>(9, TariffOptionActivateMode.getPeriodModeTitle(9)));
            data.add(new KeyValue<Integer, String>(10, TariffOptionActivateMode.getPeriodModeTitle(10)));
            periodModeCB.setData(data);

            data = new ArrayList<KeyValue<Integer, String>>();
            // These keys must match the deactivation texts in the table model's getValue.
            // DEACTIVATION_END_OF_HOUR is listed second but keeps its value.
            data.add(new KeyValue<Integer, String>(TariffOptionActivateMode.DEACTIVATION_NOW, "моментально"));
            data.add(new KeyValue<Integer, String>(TariffOptionActivateMode.DEACTIVATION_END_OF_HOUR, "до конца часа"));
            data.add(new KeyValue<Integer, String>(TariffOptionActivateMode.DEACTIVATION_END_OF_DAY, "до конца дня"));
            data.add(new KeyValue<Integer, String>(TariffOptionActivateMode.DEACTIVATION_END_OF_WEEK, "до конца недели"));
            data.add(new KeyValue<Integer, String>(TariffOptionActivateMode.DEACTIVATION_END_OF_MONTH, "до конца месяца"));
            deactivationModeCB.setData(data);

            // Keys 0 and 1 are the reactivation codes that column 5 of the table model turns back
            // into these same two texts.
            data = new ArrayList<KeyValue<Integer, String>>();
            data.add(new KeyValue<Integer, String>(0, "запрещена"));
            data.add(new KeyValue<Integer, String>(1, "разрешена"));
            reactivationModeCB.setData(data);

            // Charge types come from the server's admin DirectoryList for the
            // unedit_contract_charge_types directory, requested again on every opening. If
            // checkStatus rejects the reply, chargeTypeCB keeps the items it already had, possibly
            // none, and with nothing selected "ok" refuses to save.
            Request request = new Request();
            request.setModule("admin");
            request.setAction("DirectoryList");
            request.setAttribute("dir", "unedit_contract_charge_types");
            Document doc = TransferManager.getDocument(request, this);
            if( ClientUtils.checkStatus(this, doc) )
            {
                ClientUtils.buildComboBox(chargeTypeCB, XMLUtils.getElement(doc, "list"), "");
            }
        }

        /**
         * The four actions share the outer activateMode field: "new" and "edit" open the form,
         * while "ok" and "delete" close it.
         */
        @Override
        protected void initActions()
        {
            newAction("new", "Добавить режим", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Null marks the form as adding, which tells "ok" to create and append a new
                    // row instead of changing an existing one.
                    activateMode = null;

                    initEdit();
                    // Defaults for a new mode: count 1, the first charge type if the list loaded,
                    // a charge of 0, and a period starting now with no end date.
                    periodColTF.setText("1");
                    if( chargeTypeCB.getItemCount() > 0 )
                    {
                        chargeTypeCB.setSelectedIndex(0);
                    }
                    chargeSummTF.setText("0");

                    period.setDateCalendar1(new GregorianCalendar());
                    period.setDateCalendar2(null);
                    performActionOpen();
                }
            });

            newAction("edit", "Редактировать режим", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Uses the table's selected row object itself; with no selection the form does
                    // not open.
                    activateMode = model.getSelectedRow();
                    if( activateMode == null ) return;

                    initEdit();
                    // The combos are selected by the stored integer codes, so a code missing from
                    // the lists built in initEdit leaves that combo without a matching entry.
                    periodModeCB.setSelectedItem(activateMode.getPeriodMode());
                    periodColTF.setText(String.valueOf(activateMode.getPeriodCol()));
                    deactivationModeCB.setSelectedItem(activateMode.getDeactivationMode());
                    reactivationModeCB.setSelectedItem(activateMode.getReactivationMode());
                    chargeTypeCB.setSelectedItem(activateMode.getChargeTypeId());
                    // The charge sum is shown with two decimal places.
                    chargeSummTF.setText(Utils.formatBigDecimal(activateMode.getChargeSumma(), 2));

                    period.setDateCalendar1(TimeUtils.convertDateToCalendar(activateMode.getDateFrom()));
                    period.setDateCalendar2(TimeUtils.convertDateToCalendar(activateMode.getDateTo()));

                    performActionOpen();
                }
            });

            newAction("delete", "Удалить режим", new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Removes whichever row the table has selected and hides the form;
                    // activateMode is not cleared here.
                    model.deleteSelectedRow();
                    performActionClose();
                }
            });

            newAction("ok", "Ok", new ActionListener()
            {
                @SuppressWarnings("unchecked")
                public void actionPerformed(ActionEvent e)
                {
                    // The charge type is the only field checked before saving; when none is
                    // selected, an error dialog appears and the form stays open.
                    ComboBoxItem chargeType = (ComboBoxItem)chargeTypeCB.getSelectedItem();

                    if( chargeType == null )
                    {
                        JOptionPane.showMessageDialog(TariffOptionActivateModesEditor.this, "Выберите тип расхода!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                     // The new row is appended before the setters run, so it is filled through the
                     // same reference that an edited row uses.
                     if(activateMode == null)
                    {
                         activateMode = new TariffOptionActivateMode();
                         model.getRows().add(activateMode);
                    }

                    activateMode.setPeriodMode(periodModeCB.getSelectedItem().getKey());
                    activateMode.setPeriodCol(Utils.parseInt(periodColTF.getText()));
                    activateMode.setDeactivationMode(deactivationModeCB.getSelectedItem().getKey());
                    activateMode.setReactivationMode(reactivationModeCB.getSelectedItem().getKey());
                    // The id is parsed from the String held by the selected ComboBoxItem, and its
                    // display text is stored as the title shown in the "Тип расхода" column.
                    activateMode.setChargeTypeId(Utils.parseInt((String)chargeType.getObject()));
                    activateMode.setChargeTypeTitle(chargeType.toString());
                    // BigDecimal.ZERO is passed as the fallback value for the charge sum text.
                    activateMode.setChargeSumma(Utils.parseBigDecimal(chargeSummTF.getText(), BigDecimal.ZERO));
                    activateMode.setDateFrom(period.getDate1());
                    activateMode.setDateTo(period.getDate2());

                    // The form closes first, then the model reports changed data so the table
                    // redraws both added and edited rows.
                    performActionClose();
                    model.fireTableDataChanged();
                }
            });
        }
    }

    public TariffOptionActivateModesEditor()
    {
        super(new GridBagLayout());
    }

    @Override
    protected void jbInit()
    {
        model = new BGTableModel<TariffOptionActivateMode>("activate_mode")
        {
            @Override
            protected void initColumns()
            {
                // The column indices used in getValue follow the order of these calls: 2 is
                // "Период", 3 "Активация", 4 "Деактивация" and 5 "Реактивация". Inserting a column
                // before them shifts those cases.
                addColumn("№", String.class, -1, 30, 50, "id", true);
                addColumn(""  , 0     , 0 , 0,  "chargeTypeId", false);
                addColumn("Период", String.class, -1, 100, -1, "period", false);
                addColumn("Активация", String.class, -1, 150, -1, "periodCol", false);
                addColumn("Деактивация", String.class, -1, 150, -1, null, false);
                addColumn("Реактивация", String.class, -1, 150, -1, null, false);
                addColumn("Тип расхода", String.class, -1, 150, -1, "chargeTypeTitle", false);
                addColumn("Стоимость", String.class, -1, 50, -1, "chargeSumma", false);
            }

            // Column 3 returns the whole bean, so how that cell reads depends on how the table
            // renders the object. Deactivation and reactivation text appears only when periodCol
            // is 0, and any other count gives empty text. For example, reactivation mode 1 shows
            // "" when periodCol is 1 but "разрешена" when periodCol is 0. Codes without a case
            // give null. The deactivation texts repeat the labels built in initEdit.
            @Override
            public Object getValue(TariffOptionActivateMode val, int column)
            {
                switch (column)
                {
                    case 2:
                        return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());

                    case 3:
                        return val;

                    case 4:
                        if( val.getPeriodCol() != 0 )
                        {
                            return "";
                        }
                        switch (val.getDeactivationMode())
                        {
                            case TariffOptionActivateMode.DEACTIVATION_NOW:
                                return "моментально";
                            case TariffOptionActivateMode.DEACTIVATION_END_OF_DAY:
                                return "до конца дня";
                            case TariffOptionActivateMode.DEACTIVATION_END_OF_WEEK:
                                return "до конца недели";
                            case TariffOptionActivateMode.DEACTIVATION_END_OF_MONTH:
                                return "до конца месяца";
                            case TariffOptionActivateMode.DEACTIVATION_END_OF_HOUR:
                                return "до конца часа";
                        }
                        return null;

                    case 5:
                        if( val.getPeriodCol() != 0 )
                        {
                            return "";
                        }
                        switch (val.getReactivationMode())
                        {
                            case 0:
                                return "запрещена";
                            case 1:
                                return "разрешена";
                        }
                        return null;

                    default:
                        return super.getValue(val, column);
                }

            }
        };
        table = new BGUTable(model);

        // Starts hidden; it appears only when "new" or "edit" opens the form.
        editor = new BGEditor();
        editor.setVisible(false);
        editor.addForm(new Editor());

        BGSwingUtilites.handleEdit(table, editor);
        // the table is disabled while the editor form is open
        editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, table, "enabled", "oldValue"));

        // Toolbar on top, table in the middle and form at the bottom; only the table's row has
        // vertical weight, so it alone grows with the panel's height.
        DialogToolBar toolBar = new DialogToolBar();
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 3, 3, 3), 0, 0));
        add(editor, new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        BGSwingUtilites.buildToolBar(toolBar, this);
        toolBar.setFloatable(false);
        toolBar.compact();
    }

    /**
     * Replaces all rows and closes any open form, so the form no longer shows values taken from
     * the previous list.
     */
    public void setData(List<TariffOptionActivateMode> modeList)
    {
        model.setData(modeList);
        editor.performAction("close");
    }

    /**
     * The rows reflect every "ok" and "delete" since the last setData; they are serialized by
     * TariffOptionActivateMode.activateModesToString.
     */
    public String getData()
    {
        return TariffOptionActivateMode.activateModesToString(model.getRows());
    }
}
