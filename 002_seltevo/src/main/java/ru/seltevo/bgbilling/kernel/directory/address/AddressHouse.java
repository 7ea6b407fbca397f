package ru.seltevo.bgbilling.kernel.directory.address;

/**
 * House of the address directory (address_house): a street, the area and quarter it lies in, the
 * number with its fraction ("12" and "/2") and the post index.
 */
public class AddressHouse
{
	private int id;
	private int areaId;
	private int quarterId;
	private int streetId;
	private int house;
	private String frac;
	private String postIndex;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getAreaId()
	{
		return areaId;
	}

	public void setAreaId( int areaId )
	{
		this.areaId = areaId;
	}

	public int getQuarterId()
	{
		return quarterId;
	}

	public void setQuarterId( int quarterId )
	{
		this.quarterId = quarterId;
	}

	public int getStreetId()
	{
		return streetId;
	}

	public void setStreetId( int streetId )
	{
		this.streetId = streetId;
	}

	public int getHouse()
	{
		return house;
	}

	public void setHouse( int house )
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

	public String getPostIndex()
	{
		return postIndex;
	}

	public void setPostIndex( String postIndex )
	{
		this.postIndex = postIndex;
	}
}
