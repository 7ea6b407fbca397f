package seltevo.billing.server.model;

import ru.seltevo.common.model.Period;

/**
 * A search on the server: the page asked for, an optional period filter, and the items found.
 */
public class SearchResult<T>
	extends ru.seltevo.common.model.SearchResult<T>
{
	private Period period;

	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period;
	}
}
