package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Integer attributes equal to value.
 */
public class FilterEntityAttrInt
	extends FilterEntityAttr
{
	private int value;

	public FilterEntityAttrInt()
	{
	}

	public FilterEntityAttrInt( Set<Integer> entitySpecAttrIds, int value )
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
