/*
 * Error-log tab holding two sub-tabs, one for log-processing errors and one for periodic-process
 * errors. setData reloads both panels, and delete goes to whichever sub-tab is selected.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class ErrorLogViewer extends BGTabPanel {

	private ErrorLogViewerPanel logPanel = new ErrorLogViewerPanel();
	private PeriodicErrorViewerPanel periodicPanel = new PeriodicErrorViewerPanel();
	private BGTabbedPane tabbed;

	public ErrorLogViewer() {
		super("errorViewer", "Журнал ошибок");
		// A failure while building the layout is only printed, and setData still runs afterwards.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setData();
	}

	private void jbInit() throws Exception {
		tabbed = new BGTabbedPane();
		tabbed.add("Ошибки обработки логов", logPanel);
		tabbed.add("Ошибки периодических процессов", periodicPanel);

		this.setLayout(new GridBagLayout());
		this.add(tabbed, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void setData() {
		logPanel.setData();
		periodicPanel.setData();
	}

	/**
	 * Forwards to the visible sub-tab, which must be a BGPanel for the cast to succeed.
	 */
	@Override
	public void deleteItem() {
		((BGPanel) tabbed.getSelectedComponent()).deleteItem();
	}
}
