package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * City of the address directory (address_city).
 */
public class AddressCity
	extends IdTitle
{
}
