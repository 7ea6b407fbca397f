package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * Quarter of a city (address_quarter).
 */
public class AddressQuarter
	extends IdTitle
{
}
