package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.ContractPhoneParamValue;

import ru.seltevo.bgbilling.kernel.contract.model.PhoneParamItem;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * The text of a phone parameter (contract_parameter_type_phone.value) made from its numbers.
 */
public class PhoneUtils
{
	/** length of a full number, as the phone editor takes it */
	private static final int PHONE_LENGTH = 11;

	/**
	 * The numbers of the value, the i-th (from 1) shown as
	 * "[label ]+7 (347) 2123456[ (comment)]" and joined with ", ". The label is the setting
	 * phones.prefix.PID.i (the editor shows it before the number); the item's format gives the
	 * digits of the country and area codes ("13" above; "10" gives "+7 3472123456"). Items
	 * without a full number are left out.
	 */
	public static String getPhones( Setup setup, int pid, ContractPhoneParamValue value )
	{
		StringBuilder result = new StringBuilder();
		int index = 0;
		for( PhoneParamItem item : value )
		{
			index++;
			String phone = Utils.maskNull( item.getPhone() ).trim();
			if( phone.length() != PHONE_LENGTH )
			{
				continue;
			}

			if( result.length() > 0 )
			{
				result.append( ", " );
			}
			String label = setup.get( "phones.prefix." + pid + "." + index, null );
			if( Utils.notBlankString( label ) )
			{
				result.append( label.trim() ).append( ' ' );
			}
			result.append( formatPhone( phone, item.getFormat() ) );
			if( Utils.notBlankString( item.getComment() ) )
			{
				result.append( " (" ).append( item.getComment().trim() ).append( ')' );
			}
		}
		return result.toString();
	}

	/**
	 * "+country (area) number" by the format: two digits, the lengths of the country and area
	 * codes; a missing or wrong format gives a one-digit country code and no area code.
	 */
	private static String formatPhone( String phone, String format )
	{
		int country = 1;
		int area = 0;
		if( format != null && format.matches( "[0-9]{2}" ) )
		{
			country = format.charAt( 0 ) - '0';
			area = format.charAt( 1 ) - '0';
			if( country + area > phone.length() )
			{
				country = 1;
				area = 0;
			}
		}

		StringBuilder result = new StringBuilder();
		if( country > 0 )
		{
			result.append( '+' ).append( phone, 0, country ).append( ' ' );
		}
		if( area > 0 )
		{
			result.append( '(' ).append( phone, country, country + area ).append( ") " );
		}
		result.append( phone.substring( country + area ) );
		return result.toString();
	}
}
