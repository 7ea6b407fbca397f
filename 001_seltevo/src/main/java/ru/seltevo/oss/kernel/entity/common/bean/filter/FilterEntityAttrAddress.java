package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Address attributes on the street streetId, house number house with fraction frac, entrance pod,
 * flat and room. A street or entrance of 0 or less and a blank text don't restrict.
 */
public class FilterEntityAttrAddress
	extends FilterEntityAttr
{
	private int streetId;
	private String house;
	private String frac;
	private int pod;
	private String flat;
	private String room;

	public FilterEntityAttrAddress()
	{
	}

	public FilterEntityAttrAddress( Set<Integer> entitySpecAttrIds, int streetId, String house, String frac, int pod, String flat, String room )
	{
		super( entitySpecAttrIds );
		this.streetId = streetId;
		this.house = house;
		this.frac = frac;
		this.pod = pod;
		this.flat = flat;
		this.room = room;
	}

	@XmlAttribute
	public int getStreetId()
	{
		return streetId;
	}

	public void setStreetId( int streetId )
	{
		this.streetId = streetId;
	}

	@XmlAttribute
	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	@XmlAttribute
	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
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
}
