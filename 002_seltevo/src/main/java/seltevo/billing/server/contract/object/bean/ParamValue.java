package seltevo.billing.server.contract.object.bean;

/**
 * A value of one parameter of a contract object. Each parameter type (text, date, list, flag,
 * address) has its own subclass that holds the value itself.
 */
public abstract class ParamValue
{
	private int objectId;
	private int paramId;

	public int getObjectId()
	{
		return objectId;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	public int getParamId()
	{
		return paramId;
	}

	public void setParamId( int paramId )
	{
		this.paramId = paramId;
	}
}
