package seltevo.billing.server.contract.object.bean;

/**
 * A parameter bound to an object type (row of object_type_param).
 */
public class TypeParam
{
	private int typeId;
	private int paramId;

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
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
