package seltevo.billing.module.common.event;

/**
 * Published on the EventBus when data of a contract has changed, so that the open views of this
 * contract reload themselves.
 */
public class UpdateContractTreeEvent
{
	private final int cid;

	/**
	 * @param mid module instance that changed the contract (0 for the kernel); subscribers only
	 *            tell contracts apart, so it is not kept
	 * @param cid the changed contract
	 */
	public UpdateContractTreeEvent( int mid, int cid )
	{
		this.cid = cid;
	}

	public int getCid()
	{
		return cid;
	}
}
