package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Walks two lists of different types as one sequence ordered by a common value. Each list is
 * sorted by its value first (stable, so equal values keep their order); on equal values the item
 * of the first list comes first. A null value counts as the smallest.
 */
public abstract class Sorter<A, B, C extends Comparable<C>>
{
	private final List<A> firstList;
	private final List<B> secondList;
	private final boolean ascending;

	private boolean sorted = false;
	private int firstIndex = 0;
	private int secondIndex = 0;

	public Sorter( List<A> firstList, List<B> secondList, boolean ascending )
	{
		this.ascending = ascending;
		this.firstList = new ArrayList<A>( firstList );
		this.secondList = new ArrayList<B>( secondList );
	}

	public abstract C getFirstValue( A o );

	public abstract C getSecondValue( B o );

	/**
	 * Sorting waits for the first read, so the value getters of a subclass are not called from
	 * this constructor.
	 */
	private void sort()
	{
		sorted = true;
		Collections.sort( this.firstList, new Comparator<A>()
		{
			@Override
			public int compare( A o1, A o2 )
			{
				return compareValues( getFirstValue( o1 ), getFirstValue( o2 ) );
			}
		} );
		Collections.sort( this.secondList, new Comparator<B>()
		{
			@Override
			public int compare( B o1, B o2 )
			{
				return compareValues( getSecondValue( o1 ), getSecondValue( o2 ) );
			}
		} );
	}

	public boolean hasNext()
	{
		if( !sorted )
		{
			sort();
		}
		return firstIndex < firstList.size() || secondIndex < secondList.size();
	}

	/**
	 * The next item, of type A or B.
	 */
	public Object getNext()
	{
		if( !sorted )
		{
			sort();
		}
		if( secondIndex >= secondList.size() )
		{
			return firstList.get( firstIndex++ );
		}
		if( firstIndex >= firstList.size() )
		{
			return secondList.get( secondIndex++ );
		}
		A a = firstList.get( firstIndex );
		B b = secondList.get( secondIndex );
		if( compareValues( getFirstValue( a ), getSecondValue( b ) ) <= 0 )
		{
			firstIndex++;
			return a;
		}
		secondIndex++;
		return b;
	}

	/**
	 * Compares in the requested order.
	 */
	private int compareValues( C c1, C c2 )
	{
		int result;
		if( c1 == null || c2 == null )
		{
			result = c1 == c2 ? 0 : ( c1 == null ? -1 : 1 );
		}
		else
		{
			result = c1.compareTo( c2 );
		}
		return ascending ? result : -result;
	}
}
