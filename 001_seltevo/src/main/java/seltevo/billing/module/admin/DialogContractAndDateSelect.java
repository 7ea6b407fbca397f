/*
 * Single-select contract dialog with OK and Cancel that places a date panel in the empty middle
 * row of its parent's grid.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelDate;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JFrame;

public class DialogContractAndDateSelect extends DialogContractSelect
{
  private BGControlPanelDate fromDate;

  public DialogContractAndDateSelect(JFrame frame, String withoutContract)
  {
    super(frame, true, true, withoutContract);
  }

  protected void jbInit(boolean singleSelection, boolean showOKCancel)
  {
    // Called from the superclass constructor; fromDate has no initializer, so this value survives
    // once super() returns.
    fromDate = new BGControlPanelDate();

    super.jbInit(singleSelection, showOKCancel);

    add(fromDate, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
  }

  public String getDate()
  {
    return fromDate.getDateString();
  }
}
