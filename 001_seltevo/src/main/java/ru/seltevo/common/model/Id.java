package ru.seltevo.common.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An object identified by an integer id.
 */
public interface Id
{
	public int getId();

	/**
	 * Collects the ids of the given objects.
	 */
	public static Set<Integer> newIdSet( List<? extends Id> list )
	{
		Set<Integer> result = new HashSet<Integer>();
		for( Id item : list )
		{
			result.add( item.getId() );
		}
		return result;
	}
}
