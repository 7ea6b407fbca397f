package seltevo.billing.server.script.bean.event;

/**
 * An event of a contract, handled by the kernel, the contract's modules, plugins and the
 * contract's behaviour scripts (see EventProcessor).
 * <p>
 * An event type is identified by the module that declares it (0 for the kernel) and the type id
 * within that module; scripts bind functions to "moduleId_typeId". A handler vetoes the
 * operation behind the event by setting an error.
 */
public abstract class Event
{
	private final int typeId;
	private int moduleId = 0;
	private int contractId;
	private int userId;
	private String error;

	protected Event( int typeId, int contractId, int userId )
	{
		this.typeId = typeId;
		this.contractId = contractId;
		this.userId = userId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	/**
	 * 0 for kernel events, otherwise the id of the module that raises the event.
	 */
	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId( int moduleId )
	{
		this.moduleId = moduleId;
	}

	/**
	 * Key of the event type as the script functions list it: "moduleId_typeId".
	 */
	public String getEventTypeKey()
	{
		return moduleId + "_" + typeId;
	}

	public int getContractID()
	{
		return contractId;
	}

	public void setContractID( int contractId )
	{
		this.contractId = contractId;
	}

	/**
	 * The user who caused the event: 0 - the system, -1 - the customer through the web.
	 */
	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[type=" + getEventTypeKey() + ", cid=" + contractId + ", uid=" + userId + "]";
	}
}
