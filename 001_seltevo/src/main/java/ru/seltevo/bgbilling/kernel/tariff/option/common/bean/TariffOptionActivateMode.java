package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;

/**
 * A way to activate a tariff option, valid from dateFrom to dateTo (days, null - open): the option
 * runs periodCol periods of kind periodMode (periodCol 0 - until deactivated, then
 * deactivationMode says when it ends and reactivationMode whether it may be taken back), and the
 * activation charges chargeSumma of charge type chargeTypeId.
 */
public class TariffOptionActivateMode
	implements Id
{
	/** deactivation at once */
	public static final int DEACTIVATION_NOW = 0;
	public static final int DEACTIVATION_END_OF_DAY = 1;
	public static final int DEACTIVATION_END_OF_WEEK = 2;
	public static final int DEACTIVATION_END_OF_MONTH = 3;
	public static final int DEACTIVATION_END_OF_HOUR = 4;

	private int id;
	private int periodMode = 1;
	private int periodCol;
	private int deactivationMode;
	private int reactivationMode;
	private int chargeTypeId;
	private String chargeTypeTitle;
	private BigDecimal chargeSumma = BigDecimal.ZERO;
	private Date dateFrom;
	private Date dateTo;

	/**
	 * Title of a period kind. Kinds come in pairs: a running one counts whole periods from the
	 * activation time, a calendar one lasts to the end of the calendar period (the current one counts
	 * as the first).
	 */
	public static String getPeriodModeTitle( int periodMode )
	{
		switch( periodMode )
		{
			case 1:
				return "час";
			case 11:
				return "календарный час";
			case 12:
				return "сутки";
			case 2:
				return "календарный день";
			case 3:
				return "неделя";
			case 4:
				return "календарная неделя";
			case 5:
				return "месяц";
			case 6:
				return "календарный месяц";
			case 7:
				return "квартал";
			case 13:
				return "календарный квартал";
			case 14:
				return "полугодие";
			case 8:
				return "календарное полугодие";
			case 9:
				return "год";
			case 10:
				return "календарный год";
			default:
				return "?";
		}
	}

	/**
	 * The modes as one request value: a line a mode, fields separated by ';' (id, periodMode,
	 * periodCol, deactivationMode, reactivationMode, chargeTypeId, chargeSumma, dateFrom, dateTo;
	 * dates dd.MM.yyyy, empty when open). New modes have id 0.
	 */
	public static String activateModesToString( List<TariffOptionActivateMode> modes )
	{
		SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
		StringBuilder result = new StringBuilder();
		for( TariffOptionActivateMode mode : modes )
		{
			if( result.length() > 0 )
			{
				result.append( '\n' );
			}
			result.append( Math.max( mode.id, 0 ) ).append( ';' )
				.append( mode.periodMode ).append( ';' )
				.append( mode.periodCol ).append( ';' )
				.append( mode.deactivationMode ).append( ';' )
				.append( mode.reactivationMode ).append( ';' )
				.append( mode.chargeTypeId ).append( ';' )
				.append( mode.chargeSumma != null ? mode.chargeSumma.toPlainString() : "0" ).append( ';' )
				.append( mode.dateFrom != null ? format.format( mode.dateFrom ) : "" ).append( ';' )
				.append( mode.dateTo != null ? format.format( mode.dateTo ) : "" );
		}
		return result.toString();
	}

	/**
	 * Reads back what activateModesToString wrote; blank lines are skipped.
	 */
	public static List<TariffOptionActivateMode> parseActivateModes( String value )
	{
		List<TariffOptionActivateMode> result = new ArrayList<TariffOptionActivateMode>();
		if( value == null )
		{
			return result;
		}
		SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
		for( String line : value.split( "\n" ) )
		{
			if( Utils.isBlankString( line ) )
			{
				continue;
			}
			String[] f = line.trim().split( ";", -1 );
			TariffOptionActivateMode mode = new TariffOptionActivateMode();
			mode.id = Utils.parseInt( f[0] );
			mode.periodMode = Utils.parseInt( f[1] );
			mode.periodCol = Utils.parseInt( f[2] );
			mode.deactivationMode = Utils.parseInt( f[3] );
			mode.reactivationMode = Utils.parseInt( f[4] );
			mode.chargeTypeId = Utils.parseInt( f[5] );
			mode.chargeSumma = Utils.parseBigDecimal( f[6], BigDecimal.ZERO );
			mode.dateFrom = parseDate( format, f.length > 7 ? f[7] : null );
			mode.dateTo = parseDate( format, f.length > 8 ? f[8] : null );
			result.add( mode );
		}
		return result;
	}

	private static Date parseDate( SimpleDateFormat format, String value )
	{
		if( Utils.isBlankString( value ) )
		{
			return null;
		}
		try
		{
			return format.parse( value.trim() );
		}
		catch( java.text.ParseException e )
		{
			return null;
		}
	}

	@Override
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getPeriodMode()
	{
		return periodMode;
	}

	public void setPeriodMode( int periodMode )
	{
		this.periodMode = periodMode;
	}

	public int getPeriodCol()
	{
		return periodCol;
	}

	public void setPeriodCol( int periodCol )
	{
		this.periodCol = periodCol;
	}

	public int getDeactivationMode()
	{
		return deactivationMode;
	}

	public void setDeactivationMode( int deactivationMode )
	{
		this.deactivationMode = deactivationMode;
	}

	public int getReactivationMode()
	{
		return reactivationMode;
	}

	public void setReactivationMode( int reactivationMode )
	{
		this.reactivationMode = reactivationMode;
	}

	public int getChargeTypeId()
	{
		return chargeTypeId;
	}

	public void setChargeTypeId( int chargeTypeId )
	{
		this.chargeTypeId = chargeTypeId;
	}

	public String getChargeTypeTitle()
	{
		return chargeTypeTitle;
	}

	public void setChargeTypeTitle( String chargeTypeTitle )
	{
		this.chargeTypeTitle = chargeTypeTitle;
	}

	public BigDecimal getChargeSumma()
	{
		return chargeSumma;
	}

	public void setChargeSumma( BigDecimal chargeSumma )
	{
		this.chargeSumma = chargeSumma;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	/**
	 * How long the option runs: "3 x месяц", or "до деактивации" for periodCol 0; with the charge
	 * when there is one.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		if( periodCol > 0 )
		{
			result.append( periodCol ).append( " x " ).append( getPeriodModeTitle( periodMode ) );
		}
		else
		{
			result.append( "до деактивации" );
		}
		if( chargeSumma != null && chargeSumma.signum() != 0 )
		{
			result.append( ", " ).append( Utils.formatBigDecimal( chargeSumma, 2 ) );
		}
		return result.toString();
	}
}
