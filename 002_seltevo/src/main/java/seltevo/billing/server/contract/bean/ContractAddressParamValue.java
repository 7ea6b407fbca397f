package seltevo.billing.server.contract.bean;

/**
 * Value of an address parameter of a contract (contract_parameter_type_2): a house of the
 * address directory with flat, room, entrance, floor, comment and the formatted address text.
 */
public class ContractAddressParamValue
{
	private int houseId;
	private String flat = "";
	private String room = "";
	private int pod;
	private int floor;
	private String comment = "";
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

	@Override
	public String toString()
	{
		return address;
	}
}
