package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Entity attribute holding a text value.
 */
public class EntityAttrText
	extends EntityAttr
{
	private String value;

	public EntityAttrText()
	{
	}

	public EntityAttrText( int entityId, int entitySpecAttrId, String value )
	{
		super( entityId, entitySpecAttrId );
		this.value = value;
	}

	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_TEXT;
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

	@Override
	public String toString()
	{
		return value;
	}
}
