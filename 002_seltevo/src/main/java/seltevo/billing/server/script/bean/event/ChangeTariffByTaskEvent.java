package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.tariff.bean.TariffPlan;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;

/**
 * The customer changes the contract's tariff plan within a group from a date. A handler that
 * makes the change itself marks the event processed, so the default change is not done; it may
 * leave an error or a message for the customer.
 */
public class ChangeTariffByTaskEvent
	extends Event
{
	private final TariffGroup tariffGroup;
	private final ContractTariff fromContractTariff;
	private final TariffPlan toTariff;
	private final Date fromDate;
	private String message;
	private boolean processed = false;

	public ChangeTariffByTaskEvent( int userId, int cid, TariffGroup tariffGroup, ContractTariff fromContractTariff, TariffPlan toTariff, Date fromDate )
	{
		super( 27, cid, userId );
		this.tariffGroup = tariffGroup;
		this.fromContractTariff = fromContractTariff;
		this.toTariff = toTariff;
		this.fromDate = fromDate;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public ContractTariff getFromContractTariff()
	{
		return fromContractTariff;
	}

	public TariffPlan getToTariff()
	{
		return toTariff;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed( boolean processed )
	{
		this.processed = processed;
	}
}
