package seltevo.billing.server.script.bean.event;

/**
 * A personal tariff of the contract was added or changed.
 */
public class PersonalTariffUpdateEvent
	extends Event
{
	private final int tariffId;

	public PersonalTariffUpdateEvent( int userId, int cid, int tariffId )
	{
		super( 9, cid, userId );
		this.tariffId = tariffId;
	}

	public int getTariffId()
	{
		return tariffId;
	}
}
