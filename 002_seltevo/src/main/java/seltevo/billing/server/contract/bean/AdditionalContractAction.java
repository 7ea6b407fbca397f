package seltevo.billing.server.contract.bean;

/**
 * An additional action a customer may run on the contract in the web cabinet. Script handlers of
 * GetAdditionalWebActionListEvent create them; the id comes back in AdditionalActionEvent.
 */
public class AdditionalContractAction
{
	private final int id;
	private final String title;

	public AdditionalContractAction( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}
}
