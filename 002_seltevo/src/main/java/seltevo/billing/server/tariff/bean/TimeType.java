package seltevo.billing.server.tariff.bean;

import ru.seltevo.common.model.ListItem;

/**
 * A time type (row of table time_type): a named set of periods of time used by tariffs. data is
 * the periods as the client's editor writes them, separated by '#'.
 */
public class TimeType
	extends ListItem
{
	private String data = "";

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
