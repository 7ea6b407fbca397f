package seltevo.billing.server.script.bean.event;

/**
 * A personal tariff of the contract was deleted.
 */
public class PersonalTariffDeleteEvent
	extends Event
{
	private final int tariffId;

	public PersonalTariffDeleteEvent( int userId, int cid, int tariffId )
	{
		super( 10, cid, userId );
		this.tariffId = tariffId;
	}

	public int getTariffId()
	{
		return tariffId;
	}
}
