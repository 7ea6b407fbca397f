package seltevo.billing.server.contract.object.bean;

import ru.seltevo.common.model.ListItem;

/**
 * One value a list parameter of objects may take (row of object_param_list_value).
 */
public class ListValue
	extends ListItem
{
	private int paramId;

	public ListValue()
	{
		this.title = "";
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
