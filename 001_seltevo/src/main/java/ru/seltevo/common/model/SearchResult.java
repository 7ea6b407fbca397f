package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One page of a search: the found items and the page with the total record count.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchResult<T>
	extends Result<T>
{
	private Page page;

	public SearchResult()
	{
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}
}
