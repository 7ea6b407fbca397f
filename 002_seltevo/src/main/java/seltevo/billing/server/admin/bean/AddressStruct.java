package seltevo.billing.server.admin.bean;

/**
 * Parts of an address as text, from which AddressUtils makes the address string. A null or empty
 * part is left out of the address.
 */
public class AddressStruct
{
	private String index;
	private String city;
	private String area;
	private String quarter;
	private String street;
	private String house;
	private String frac;
	private String flat;
	private String room;
	private String pod;
	private String floor;
	private String comment;

	public String getIndex()
	{
		return index;
	}

	public void setIndex( String index )
	{
		this.index = index;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getArea()
	{
		return area;
	}

	public void setArea( String area )
	{
		this.area = area;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter( String quarter )
	{
		this.quarter = quarter;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	public String getFlat()
	{
		return flat;
	}

	public void setFlat( String flat )
	{
		this.flat = flat;
	}

	public String getRoom()
	{
		return room;
	}

	public void setRoom( String room )
	{
		this.room = room;
	}

	public String getPod()
	{
		return pod;
	}

	public void setPod( String pod )
	{
		this.pod = pod;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor( String floor )
	{
		this.floor = floor;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
