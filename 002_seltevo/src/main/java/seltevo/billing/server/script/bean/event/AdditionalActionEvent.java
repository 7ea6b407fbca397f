package seltevo.billing.server.script.bean.event;

/**
 * Runs an additional action on the contract; the handler leaves a report, plain text or an XML
 * document.
 */
public class AdditionalActionEvent
	extends Event
{
	private final int actionId;
	private String report;

	public AdditionalActionEvent( int cid, int actionId, int userId )
	{
		super( 24, cid, userId );
		this.actionId = actionId;
	}

	public int getActionId()
	{
		return actionId;
	}

	public String getReport()
	{
		return report;
	}

	public void setReport( String report )
	{
		this.report = report;
	}
}
