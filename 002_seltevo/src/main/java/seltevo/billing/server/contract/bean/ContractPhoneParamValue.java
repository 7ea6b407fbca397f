package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;

/**
 * Value of a phone parameter of a contract: the numbers with their format and comment
 * (contract_parameter_type_phone_item) and the text shown for them
 * (contract_parameter_type_phone.value).
 */
public class ContractPhoneParamValue
	implements Iterable<PhoneParamItem>
{
	private List<PhoneParamItem> items = new ArrayList<PhoneParamItem>();
	private String phones = "";

	public void addPhoneItem( PhoneParamItem item )
	{
		items.add( item );
	}

	@Override
	public Iterator<PhoneParamItem> iterator()
	{
		return items.iterator();
	}

	/** The numbers as text, as shown in the parameter list. */
	public String getPhones()
	{
		return phones;
	}

	public void setPhones( String phones )
	{
		this.phones = phones;
	}

	@Override
	public String toString()
	{
		return phones;
	}
}
