package seltevo.billing.server.script.bean.event;

import seltevo.billing.server.contract.bean.ContractTariff;

/**
 * The customer cancels a tariff change: the binding goes back to the previous one. A handler that
 * does it itself marks the event processed; it may leave an error or a message for the customer.
 */
public class CancelTariffEvent
	extends Event
{
	private final ContractTariff contractTariff;
	private final ContractTariff previousContractTariff;
	private String message;
	private boolean processed = false;

	public CancelTariffEvent( int userId, int cid, ContractTariff contractTariff, ContractTariff previousContractTariff )
	{
		super( 28, cid, userId );
		this.contractTariff = contractTariff;
		this.previousContractTariff = previousContractTariff;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public ContractTariff getPreviousContractTariff()
	{
		return previousContractTariff;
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
