/*
 * Abstract base for attribute filters that holds the set of attribute definition ids a filter
 * applies to. XmlSeeAlso registers the six concrete filter classes so that JAXB can bind them
 * where only this base type is referenced.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({FilterEntityAttrAddress.class, FilterEntityAttrDate.class, FilterEntityAttrHouse.class,
	FilterEntityAttrInt.class, FilterEntityAttrList.class, FilterEntityAttrText.class})
abstract public class FilterEntityAttr
{
	private Set<Integer> entitySpecAttrIds;

	public FilterEntityAttr()
	{
	}

	public FilterEntityAttr(Set<Integer> entitySpecAttrIds)
	{
		this.entitySpecAttrIds = entitySpecAttrIds;
	}

	@XmlAttribute
	public Set<Integer> getEntitySpecAttrIds()
	{
		return entitySpecAttrIds;
	}

	public void setEntitySpecAttrIds(Set<Integer> entitySpecAttrIds)
	{
		this.entitySpecAttrIds = entitySpecAttrIds;
	}
}
