package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * A tariff plan of a tariff group with the period in which the group offers it. The id is the
 * tariff plan id, the title its title.
 */
public class TariffGroupTariff
	extends IdTitle
{
	/** separates the plans in the string form */
	private static final String ITEM_SEPARATOR = ";";
	/** separates plan id and dates of one plan */
	private static final String PART_SEPARATOR = ":";
	private static final String DATE_PATTERN = "dd.MM.yyyy";

	private Date date1;
	private Date date2;

	public TariffGroupTariff()
	{
	}

	@XmlAttribute
	public Date getDate1()
	{
		return date1;
	}

	public void setDate1( Date date1 )
	{
		this.date1 = date1;
	}

	@XmlAttribute
	public Date getDate2()
	{
		return date2;
	}

	public void setDate2( Date date2 )
	{
		this.date2 = date2;
	}

	/**
	 * The plans as "tpid:date1:date2" joined with ';', dates as dd.MM.yyyy, an open date empty,
	 * e.g. "3:01.01.2024:;5::". Titles are not kept.
	 */
	public static String tariffsToString( List<TariffGroupTariff> tariffs )
	{
		SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERN );
		StringBuilder result = new StringBuilder();
		for( TariffGroupTariff tariff : tariffs )
		{
			if( result.length() > 0 )
			{
				result.append( ITEM_SEPARATOR );
			}
			result.append( tariff.getId() ).append( PART_SEPARATOR );
			if( tariff.getDate1() != null )
			{
				result.append( format.format( tariff.getDate1() ) );
			}
			result.append( PART_SEPARATOR );
			if( tariff.getDate2() != null )
			{
				result.append( format.format( tariff.getDate2() ) );
			}
		}
		return result.toString();
	}

	/**
	 * Reads the form made by tariffsToString; an item whose plan id is not a number is skipped,
	 * a date that can't be read is left open.
	 */
	public static List<TariffGroupTariff> stringToTariffs( String value )
	{
		List<TariffGroupTariff> result = new ArrayList<TariffGroupTariff>();
		if( value == null )
		{
			return result;
		}
		SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERN );
		for( String item : value.split( ITEM_SEPARATOR ) )
		{
			String[] parts = item.trim().split( PART_SEPARATOR, -1 );
			int id;
			try
			{
				id = Integer.parseInt( parts[0].trim() );
			}
			catch( NumberFormatException e )
			{
				continue;
			}
			TariffGroupTariff tariff = new TariffGroupTariff();
			tariff.setId( id );
			tariff.setDate1( parts.length > 1 ? parseDate( format, parts[1] ) : null );
			tariff.setDate2( parts.length > 2 ? parseDate( format, parts[2] ) : null );
			result.add( tariff );
		}
		return result;
	}

	private static Date parseDate( SimpleDateFormat format, String value )
	{
		if( value.trim().length() == 0 )
		{
			return null;
		}
		try
		{
			return format.parse( value.trim() );
		}
		catch( ParseException e )
		{
			return null;
		}
	}
}
