package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A value of an entity's attribute: the entity and the spec attribute it belongs to. Each
 * subclass holds one kind of value and returns its EntitySpecAttr TYPE_ code from getType.
 */
public abstract class EntityAttr
{
	private int entityId;
	private int entitySpecAttrId;

	public EntityAttr()
	{
	}

	public EntityAttr( int entityId, int entitySpecAttrId )
	{
		this.entityId = entityId;
		this.entitySpecAttrId = entitySpecAttrId;
	}

	public abstract int getType();

	@XmlAttribute
	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
	}

	@XmlAttribute
	public int getEntitySpecAttrId()
	{
		return entitySpecAttrId;
	}

	public void setEntitySpecAttrId( int entitySpecAttrId )
	{
		this.entitySpecAttrId = entitySpecAttrId;
	}
}
