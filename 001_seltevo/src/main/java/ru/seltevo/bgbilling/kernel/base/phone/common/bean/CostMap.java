package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A call cost map of a phone module: a named table of costs by number prefix (its CostMapItem
 * tree). Tariff tree nodes take their cost from it.
 */
public class CostMap
	extends IdTitle
{
	public CostMap()
	{
	}

	public CostMap( int id, String title )
	{
		super( id, title );
	}
}
