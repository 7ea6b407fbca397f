package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * Area of a city (address_area).
 */
public class AddressArea
	extends IdTitle
{
}
