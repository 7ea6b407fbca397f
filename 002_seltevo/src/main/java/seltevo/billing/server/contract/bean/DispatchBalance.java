package seltevo.billing.server.contract.bean;

import seltevo.billing.common.MaskUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.util.MailMsg;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * A mail dispatch of the contract's balance. Parameters: dw - days of week 1 (Monday) .. 7 as a
 * bit mask (absent - every day); balance_limit - when given, the balance is sent only while it is
 * below this value.
 */
public class DispatchBalance
	extends UserDispatch
{
	private static final String PARAM_DW = "dw";
	private static final String PARAM_BALANCE = "balance_limit";

	public void setDaysOfWeek( long mask )
	{
		setParam( PARAM_DW, String.valueOf( mask ) );
	}

	public void setBalanceLimit( Float limit )
	{
		if( limit == null )
		{
			dropParam( PARAM_BALANCE );
		}
		else
		{
			setParam( PARAM_BALANCE, String.valueOf( limit ) );
		}
	}

	@Override
	public void addInfo( Element elem )
	{
		super.addInfo( elem );
		long mask = Utils.parseLong( getParam( PARAM_DW, "0" ), 0 );
		elem.setAttribute( PARAM_DW, mask != 0 ? new MaskUtils( 1, 7 ).longToString( mask ) : "" );
		elem.setAttribute( PARAM_BALANCE, getParam( PARAM_BALANCE, "" ) );
	}

	@Override
	public void send( Logger log, Setup setup, Calendar time )
	{
		long mask = Utils.parseLong( getParam( PARAM_DW, "0" ), 0 );
		// Calendar counts from Sunday = 1, the mask from Monday = 1
		int day = (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 + 1;
		if( mask != 0 && (mask & (1L << (day - 1))) == 0 )
		{
			return;
		}

		Connection con = setup.getDBSlaveConnectionFromPool();
		try
		{
			Contract contract = new ContractManager( con ).getContractByID( getContractID() );
			if( contract == null )
			{
				log.error( "Contract with cid=" + getContractID() + " not found!" );
				return;
			}

			BigDecimal balance = new BalanceUtils( con ).getBalance( time.getTime(), contract.getID() );
			String limit = getParam( PARAM_BALANCE, "" );
			if( Utils.notBlankString( limit ) && balance.compareTo( Utils.parseBigDecimal( limit, BigDecimal.ZERO ) ) >= 0 )
			{
				return;
			}

			StringBuilder content = new StringBuilder();
			content.append( "<html><body><p>Договор: " ).append( contract.getTitle() ).append( "</p>" );
			content.append( "<p>Баланс на " ).append( TimeUtils.formatDate( time ) ).append( ": " )
				.append( Utils.formatBigDecimalSumm( balance ) ).append( "</p>" );
			content.append( "<p>Лимит: " ).append( Utils.formatBigDecimalSumm( contract.getBalanceLimit() ) ).append( "</p></body></html>" );

			sendMessage( new MailMsg( setup ), content.toString() );
		}
		catch( Exception ex )
		{
			log.error( ex.getMessage(), ex );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
