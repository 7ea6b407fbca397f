/*
 * Holds a date value for one entity attribute and exposes it to XML binding as an attribute, while
 * the type code is kept out of the XML.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import seltevo.billing.common.TimeUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class EntityAttrDate extends EntityAttr
{
	private Date value;

	public EntityAttrDate()
	{
	}

	public EntityAttrDate(int entityId, int entitySpecAttrId, Date value)
	{
		super(entityId, entitySpecAttrId);
		this.value = value;
	}
	
	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_DATE;
	}

	@XmlAttribute
	public Date getValue()
	{
		return value;
	}

	/**
	 * Has the same effect as setValue, since both assign the one value field.
	 */
	public void setDate(Date value)
	{
		this.value = value;
	}

	public void setValue(Date value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return TimeUtils.formatDate(value);
	}
}
