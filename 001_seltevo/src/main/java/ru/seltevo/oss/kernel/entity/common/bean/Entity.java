package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.common.model.IdTitle;

/**
 * A record built on an entity spec: id is the record's own id, entityId its row in the entity
 * table, entitySpecId the spec; the attributes are keyed by spec attribute id.
 */
public class Entity
	extends IdTitle
{
	private int entityId;
	private int entitySpecId;
	private Map<Integer, EntityAttr> entityAttributes = new LinkedHashMap<Integer, EntityAttr>();

	public int getEntityId()
	{
		return entityId;
	}

	public void setEntityId( int entityId )
	{
		this.entityId = entityId;
	}

	public int getEntitySpecId()
	{
		return entitySpecId;
	}

	public void setEntitySpecId( int entitySpecId )
	{
		this.entitySpecId = entitySpecId;
	}

	public Map<Integer, EntityAttr> getEntityAttributes()
	{
		return entityAttributes;
	}

	public void setEntityAttributes( Map<Integer, EntityAttr> entityAttributes )
	{
		this.entityAttributes = entityAttributes;
	}
}
