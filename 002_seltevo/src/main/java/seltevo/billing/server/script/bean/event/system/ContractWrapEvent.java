package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.script.bean.event.Event;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Re-issue of a contract: the records in force on dateOpen move from the contract to the new
 * contract toContractId, the old ones are closed on dateClose. Modules move their own data on
 * it. In check mode (no new contract yet, toContractId 0) handlers only report by an error why the
 * contract cannot be re-issued.
 */
public class ContractWrapEvent
	extends Event
{
	private final int toContractId;
	private final Date dateClose;
	private final Date dateOpen;
	private final boolean check;
	// ids of the contract's objects copied to the new contract: old id - new id
	private final Map<Integer, Integer> objectMap = new HashMap<Integer, Integer>();

	public ContractWrapEvent( int userId, int contractId, int toContractId, Date dateClose, Date dateOpen, boolean check )
	{
		super( 33, contractId, userId );
		this.toContractId = toContractId;
		this.dateClose = dateClose;
		this.dateOpen = dateOpen;
		this.check = check;
	}

	public int getContractId()
	{
		return getContractID();
	}

	public int getToContractId()
	{
		return toContractId;
	}

	public Date getDateClose()
	{
		return dateClose;
	}

	public Date getDateOpen()
	{
		return dateOpen;
	}

	public boolean isCheck()
	{
		return check;
	}

	public Map<Integer, Integer> getObjectMap()
	{
		return objectMap;
	}

	/**
	 * A record that ends on date2 has to be carried to the new contract when it is still in
	 * force after the close date (or has no end).
	 */
	public boolean checkNeedWrap( Date date2 )
	{
		return date2 == null || TimeUtils.dateBefore( dateClose, date2 );
	}
}
