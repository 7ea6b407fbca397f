package seltevo.billing.server.contract.object.bean;

/**
 * Value of an address parameter of an object: the house from the address directory, the place in
 * it and the address as text.
 */
public class AddressParamValue
	extends ParamValue
{
	/** address_house.id, 0 - no house */
	private int houseId;
	private String flat = "";
	private String room = "";
	/** entrance, 0 - not set */
	private int pod;
	/** 0 - not set */
	private int floor;
	private String comment = "";
	/** the formatted address */
	private String address = "";

	public int getHouseId()
	{
		return houseId;
	}

	public void setHouseId( int houseId )
	{
		this.houseId = houseId;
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

	public int getPod()
	{
		return pod;
	}

	public void setPod( int pod )
	{
		this.pod = pod;
	}

	public int getFloor()
	{
		return floor;
	}

	public void setFloor( int floor )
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

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}
}
