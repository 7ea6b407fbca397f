/*
 * Configures the face sub-panel: its border title, the "face" panel type and table name, the
 * "ContractFace" load action, and a three-entry combo model.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.ComboBoxItem;

import javax.swing.DefaultComboBoxModel;

public class ContractSubPanelFace extends ContractSubPanelModeFaceBase {

    DefaultComboBoxModel model = new DefaultComboBoxModel();

    public ContractSubPanelFace() {
        jbInit();
    }

    private void jbInit() {
        // Entry 0 is a dashed placeholder; entries 1 and 2 are the individual and legal face
        // kinds, built once per panel.
        ComboBoxItem boxItemFace = new ComboBoxItem(0, "-----------");
        model.addElement(boxItemFace);
        boxItemFace = new ComboBoxItem(1, "Физическое");
        model.addElement(boxItemFace);
        boxItemFace = new ComboBoxItem(2, "Юридическое");
        model.addElement(boxItemFace);
    }

    @Override
    protected String getBorderName() {
        return "Лицо";
    }

    @Override
    protected String getTypePanel() {
        return "face";
    }

    @Override
    protected DefaultComboBoxModel getModel() {

        return model;
    }

    @Override
    protected String getLoadAction() {
        return "ContractFace";
    }

    @Override
    protected String getTableName() {
        return "face";
    }
}
