package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * Street of a city (address_street).
 */
public class AddressStreet
	extends IdTitle
{
	private int cityId;

	public int getCityId()
	{
		return cityId;
	}

	public void setCityId( int cityId )
	{
		this.cityId = cityId;
	}
}
