package seltevo.billing.module.admin;

/**
 * Errors of the periodic processes (scheduler, alarms): the common journal, number 0.
 */
public class PeriodicErrorViewerPanel extends ErrorLogViewerPanel
{
	public PeriodicErrorViewerPanel()
	{
		journals.setVisible( false );
	}

	@Override
	protected String getJournal()
	{
		return "0";
	}
}
