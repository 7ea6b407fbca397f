/*
 * Configures a mode panel on top of ContractSubPanelModeFaceBase by overriding its getters: the
 * border title, the panel type and table name mode, the load action ContractMode, and a combo
 * model of modes.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.ComboBoxItem;

import javax.swing.DefaultComboBoxModel;

public class ContractSubPanel_Mode extends ContractSubPanelModeFaceBase
{
    
    DefaultComboBoxModel model = new DefaultComboBoxModel();

    public ContractSubPanel_Mode() {
        jbInit();
    }

    private void jbInit()
    {
        // The model is filled once, in the constructor: code 0 with a dash label first, then codes
        // 1 and 2, and getModel returns this same instance every time.
        ComboBoxItem boxItemMode = new ComboBoxItem(0, "-----------");        
        model.addElement(boxItemMode);    
        boxItemMode = new ComboBoxItem(1, "Дебет");
        model.addElement(boxItemMode);        
        boxItemMode = new ComboBoxItem(2, "Кредит");
        model.addElement(boxItemMode);    
    }

    @Override
    protected String getBorderName() {
        return "Режимы";
    }

    @Override
    protected String getTypePanel() {
       return "mode";
    }

    @Override
    protected DefaultComboBoxModel getModel() {
        return model;
    }

    @Override
    protected String getLoadAction() {
        return "ContractMode";
    }

    @Override
    protected String getTableName() {
        return "mode";
    }
}
