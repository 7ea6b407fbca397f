package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * An entity spec: the attributes its entities have, in their order.
 */
public class EntitySpec
	extends IdTitle
{
	private String comment;
	private List<EntitySpecAttr> attributeList = new ArrayList<EntitySpecAttr>();

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public List<EntitySpecAttr> getAttributeList()
	{
		return attributeList;
	}

	public void setAttributeList( List<EntitySpecAttr> attributeList )
	{
		this.attributeList = attributeList;
	}
}
