package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Entity attribute holding an integer value.
 */
public class EntityAttrInt
	extends EntityAttr
{
	private int value;

	public EntityAttrInt()
	{
	}

	public EntityAttrInt( int entityId, int entitySpecAttrId, int value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
	}

	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_INT;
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

	@Override
	public String toString()
	{
		return String.valueOf( value );
	}
}
