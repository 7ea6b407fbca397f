/*
 * Splits a house string into its leading digits and the rest, and joins the two parts back.
 */
package seltevo.billing.module.contract;

public class AddressUtil
{
	/**
	 * Returns the suffix from the first non-digit: "12a/3" gives "a/3", and "15" gives "".
	 */
	public static String getHouseFrac(String house)
	{
		String str="";

		if(house!=null && !house.isEmpty())
		{
			for(int i=0; i<house.length(); i++)
			{
				if(!Character.isDigit(house.charAt(i)))
				{
					str=house.substring(i);
					break;
				}
			}
		}

		return str;
	}

	/**
	 * Returns the leading digits only: "12a" gives "12", and "a12" gives "".
	 */
	public static String getHouse(String house)
	{
		StringBuilder str=new StringBuilder("");

		if(house!=null && !house.isEmpty())
		{
			char c;
			for(int i=0; i<house.length(); i++)
			{
				c=house.charAt(i);
				if(Character.isDigit(c)) str.append(c);
				else break;
			}
		}

		return str.toString();
	}

	/**
	 * Puts "/" only before a trimmed suffix that starts with a digit: ("12","3") gives "12/3", and
	 * ("12","a") gives "12a".
	 */
	public static String getHouse(String houseNo, String houseFrac)
	{
		StringBuilder str=new StringBuilder();

		if(houseNo!=null)
		{
			str.append(houseNo.trim());
		}

		if(houseFrac!=null)
		{
			houseFrac=houseFrac.trim();
			if(!houseFrac.isEmpty() && Character.isDigit(houseFrac.charAt(0)))
			{
				str.append("/");
			}
			str.append(houseFrac);
		}

		return str.toString();
	}
}
