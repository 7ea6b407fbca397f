/*
 * Billing action that opens a new DirectoryEditor tab in the shell's tabbed pane; the frame passed
 * in must be a ShellFrame.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BillingAction;

import javax.swing.JFrame;

public class DirectoryAction implements BillingAction {

  public void doAction( JFrame frame, String params ) {
    ShellFrame.getFrame().getTabbedPane().addTab( new DirectoryEditor( (ShellFrame) frame ) );
  }
}
