package seltevo.billing.server.contract.bean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Costs gathered during an accounting run, summed per contract and service; written to
 * contract_account by BalanceUtils.setAccount.
 */
public class ServiceCostCache
{
	private final Map<String, CostSum> costs = new LinkedHashMap<String, CostSum>();

	/**
	 * Adds the cost to the sum of its contract and service.
	 */
	public void addAmount( CostSum cost )
	{
		String key = cost.getContractId() + ":" + cost.getServiceId();
		CostSum sum = costs.get( key );
		if( sum == null )
		{
			costs.put( key, new CostSum( cost.getContractId(), cost.getServiceId(), cost.getSumma() ) );
		}
		else
		{
			sum.add( cost.getSumma() );
		}
	}

	/**
	 * The sums, one per contract and service.
	 */
	public Collection<CostSum> getCostSums()
	{
		return costs.values();
	}
}
