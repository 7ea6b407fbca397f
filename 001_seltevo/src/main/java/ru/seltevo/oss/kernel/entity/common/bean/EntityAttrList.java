package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Entity attribute holding an item of the spec attribute's list: value is the item's id
 * (EntitySpecAttrListItem), title its title.
 */
public class EntityAttrList
	extends EntityAttr
{
	private int value;
	private String title;

	public EntityAttrList()
	{
	}

	public EntityAttrList( int entityId, int entitySpecAttrId, int value, String title )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
		this.title = title;
	}

	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_LIST;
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

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
