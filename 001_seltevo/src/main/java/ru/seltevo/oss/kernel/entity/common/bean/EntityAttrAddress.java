package ru.seltevo.oss.kernel.entity.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Entity attribute holding an address: house (address_house.id), entrance, floor, flat, room, a
 * comment and the address as text (title).
 */
public class EntityAttrAddress
	extends EntityAttr
{
	private int houseId;
	private int pod;
	private int floor;
	private String flat;
	private String room;
	private String comment;
	private String title;

	public EntityAttrAddress()
	{
	}

	public EntityAttrAddress( int entityId, int entitySpecAttrId, int houseId, int pod, int floor, String flat, String room, String comment, String title )
	{
		super( entityId, entitySpecAttrId );
		this.houseId = houseId;
		this.pod = pod;
		this.floor = floor;
		this.flat = flat;
		this.room = room;
		this.comment = comment;
		this.title = title;
	}

	@XmlTransient
	@Override
	public int getType()
	{
		return EntitySpecAttr.TYPE_ADDRESS;
	}

	@XmlAttribute
	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
	}

	@XmlAttribute
	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
	}

	@XmlAttribute
	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
	{
		this.floor = floor;
	}

	@XmlAttribute
	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	@XmlAttribute
	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}

	@XmlAttribute
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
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
