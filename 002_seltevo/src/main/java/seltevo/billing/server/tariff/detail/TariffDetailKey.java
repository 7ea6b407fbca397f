package seltevo.billing.server.tariff.detail;

/**
 * Key of a tariff detail row: contract, service and cost type (0 - none).
 */
public class TariffDetailKey
{
	private final int contractId;
	private final int serviceId;
	private final int costType;

	public TariffDetailKey( int contractId, int serviceId, int costType )
	{
		this.contractId = contractId;
		this.serviceId = serviceId;
		this.costType = costType;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public int getCostType()
	{
		return costType;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( !(obj instanceof TariffDetailKey) )
		{
			return false;
		}
		TariffDetailKey key = (TariffDetailKey)obj;
		return contractId == key.contractId && serviceId == key.serviceId && costType == key.costType;
	}

	@Override
	public int hashCode()
	{
		return (contractId * 31 + serviceId) * 31 + costType;
	}

	@Override
	public String toString()
	{
		return "cid=" + contractId + ", sid=" + serviceId + ", costType=" + costType;
	}
}
