package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of a combo box: an object (usually the id, as a String or an Integer) shown under a title,
 * with optional string attributes.
 */
public class ComboBoxItem<T>
{
	private T object;
	private String title;
	private Map<String, String> attributes = null;

	public ComboBoxItem()
	{
	}

	public ComboBoxItem( T object, String title )
	{
		this.object = object;
		this.title = title;
	}

	public T getObject()
	{
		return object;
	}

	public void put( String key, String value )
	{
		if( attributes == null )
		{
			attributes = new HashMap<String, String>();
		}
		attributes.put( key, value );
	}

	/**
	 * The attribute stored by put, or null.
	 */
	public String get( String key )
	{
		return attributes == null ? null : attributes.get( key );
	}

	/**
	 * The title is what the combo box shows.
	 */
	@Override
	public String toString()
	{
		return title;
	}
}
