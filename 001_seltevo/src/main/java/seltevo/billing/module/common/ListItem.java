package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry of a list: a title, a check mark and attributes (the id is the attribute "id").
 */
public class ListItem
{
	private String text;
	private boolean selected;
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public ListItem()
	{
	}

	public ListItem( String text )
	{
		this.text = text;
	}

	public ListItem( String text, boolean selected )
	{
		this.text = text;
		this.selected = selected;
	}

	public String getText()
	{
		return text;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected( boolean selected )
	{
		this.selected = selected;
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}

	@Override
	public String toString()
	{
		return text;
	}
}
