package seltevo.billing.server.contract.logon;

/**
 * The last logon attempts of a contract: row of table contract_logon_last, counter n of attempts
 * since the last reset.
 */
public class ContractLogonLast
	extends ContractLogonBase
{
	private int counter;

	public int getCounter()
	{
		return counter;
	}

	public void setCounter( int counter )
	{
		this.counter = counter;
	}
}
