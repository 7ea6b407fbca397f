package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Text attributes containing value (a substring match).
 */
public class FilterEntityAttrText
	extends FilterEntityAttr
{
	private String value;

	public FilterEntityAttrText()
	{
	}

	public FilterEntityAttrText( Set<Integer> entitySpecAttrIds, String value )
	{
		super( entitySpecAttrIds );
		this.value = value;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
