/*
 * Holds a house reference for one entity attribute, made of the house id plus a display title, and
 * both are bound as XML attributes.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class EntityAttrHouse extends EntityAttr
{
	private int houseId;
	private String title;

	public EntityAttrHouse()
	{
	}

	public EntityAttrHouse(int entityId, int entitySpecAttrId, int houseId, String title)
	{
		super(entityId, entitySpecAttrId);
		this.houseId = houseId;
		this.title = title;
	}
	
	/**
	 * Marked transient so the fixed house type code is not written to XML.
	 */
	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_HOUSE;
	}

	@XmlAttribute
	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId(int houseId)
	{
		this.houseId = houseId;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Returns only the title, so the house id is not shown and a null title gives null.
	 */
	@Override
	public String toString()
	{
		return title;
	}
}
