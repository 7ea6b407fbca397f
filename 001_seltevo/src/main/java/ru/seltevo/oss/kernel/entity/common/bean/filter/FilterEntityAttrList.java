package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * List attributes set to the list item value (EntitySpecAttrListItem id).
 */
public class FilterEntityAttrList
	extends FilterEntityAttr
{
	private int value;

	public FilterEntityAttrList()
	{
	}

	public FilterEntityAttrList( Set<Integer> entitySpecAttrIds, int value )
	{
		super( entitySpecAttrIds );
		this.value = value;
	}

	@XmlAttribute
	public int getValue()
	{
		return value;
	}

	public void setValue( int value )
	{
		this.value = value;
	}
}
