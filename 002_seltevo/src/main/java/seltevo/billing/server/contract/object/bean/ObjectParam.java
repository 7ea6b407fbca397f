package seltevo.billing.server.contract.object.bean;

import ru.seltevo.common.model.ListItem;

/**
 * A parameter of contract objects (row of object_param). The type says how its values are kept.
 */
public class ObjectParam
	extends ListItem
{
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_ADDRESS = 4;
	public static final int TYPE_FLAG = 5;

	private int typeId;
	private String comment = "";
	/** changes of the values are logged */
	private boolean history;

	public ObjectParam()
	{
		this.title = "";
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	/**
	 * The type's name as the parameter directory of the client shows it.
	 */
	public String getTypeString()
	{
		switch( typeId )
		{
			case TYPE_TEXT:
				return "текст";
			case TYPE_LIST:
				return "список";
			case TYPE_DATE:
				return "дата";
			case TYPE_ADDRESS:
				return "адрес";
			case TYPE_FLAG:
				return "флаг";
			default:
				return "???";
		}
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}
}
