package seltevo.billing.server.contract.bean;

import seltevo.billing.server.contract.object.bean.AddressParamValue;

/**
 * Value of an address parameter of a contract (contract_parameter_type_2): the same house, place
 * and address text as an object's address value; as text it is the formatted address.
 */
public class ContractAddressParamValue
	extends AddressParamValue
{
	@Override
	public String toString()
	{
		return getAddress();
	}
}
