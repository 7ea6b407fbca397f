package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

/**
 * A cost accounted to a contract for a service.
 */
public class CostSum
{
	private final int contractId;
	private final int serviceId;
	private BigDecimal summa;

	public CostSum( int contractId, int serviceId, BigDecimal summa )
	{
		this.contractId = contractId;
		this.serviceId = serviceId;
		this.summa = summa;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	void add( BigDecimal value )
	{
		summa = summa.add( value );
	}
}
