package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * House attributes set to the house value (address_house.id).
 */
public class FilterEntityAttrHouse
	extends FilterEntityAttr
{
	private int value;

	public FilterEntityAttrHouse()
	{
	}

	public FilterEntityAttrHouse( Set<Integer> entitySpecAttrIds, int value )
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
