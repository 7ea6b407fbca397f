/*
 * Lets a customer temporarily lower the contract's balance limit by a sum for a number of days,
 * and shows the history of such changes. doAction reads year, month, summ and days. It applies the
 * change only when the contract is in balance mode 1 and every check against the contract's limit
 * parameters passes. After a change it fires ContractLimitUserLow, runs PaymentEvent handlers with
 * a synthetic payment and publishes LimitChangedEvent. It then reloads the contract and the
 * month's moves into fields that setDataForXslt and setDataToRequest render.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.admin.eventbus.event.LimitChangedEvent;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.contract.bean.Payment;
import seltevo.billing.server.script.bean.event.ContractLimitUserLow;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * установка лимита ЛС в ЛК
 */
public class ActionContractLimit
	extends ActionBase
{
	private Contract contract = null;
	private List<LimitManager.UserLimitMove> moveList = null;

	/**
	 * Selected year and month for the move list. They default to the current date in doAction.
	 */
	private int yy = -1;
	private int mm = -1;
	private String limit = null;
	private LimitManager.ContractLimitParameters clp = null;

	/**
	 * Maps the last digit of a day count to its Russian noun form. setDataForXslt uses it to build
	 * titles.
	 */
	private static final Map<Character, String> dayMap = new HashMap<Character, String>();

	/**
	 * Word forms for counts 1 through 10. The map is passed to the request view as "dMap".
	 */
	private static final Map<Integer, String> dMap;
	static
	{
		dayMap.put( '0', " дней" );
		dayMap.put( '1', " день" );
		dayMap.put( '2', " дня" );
		dayMap.put( '3', " дня" );
		dayMap.put( '4', " дня" );
		dayMap.put( '5', " дней" );
		dayMap.put( '6', " дней" );
		dayMap.put( '7', " дней" );
		dayMap.put( '8', " дней" );
		dayMap.put( '9', " дней" );

		dMap = new HashMap<Integer, String>();

		dMap.put( 1, " день" );
		dMap.put( 2, " дня" );
		dMap.put( 3, " дня" );
		dMap.put( 4, " дня" );
		dMap.put( 5, " дней" );
		dMap.put( 6, " дней" );
		dMap.put( 7, " дней" );
		dMap.put( 8, " дней" );
		dMap.put( 9, " дней" );
		dMap.put( 10, " дней" );
	}

	public void doAction()
		throws SQLException, BGException
	{
		// Without a contract id nothing is loaded or rendered.
		if( cid <= 0 )
			return;

		LimitManager lm = new LimitManager( con );

		Calendar now = new GregorianCalendar();

		yy = getIntParameter( "year", now.get( Calendar.YEAR ) );
		// Calendar.MONTH is zero-based, hence the +1 to get 1..12.
		mm = getIntParameter( "month", now.get( Calendar.MONTH )+1 );
		
		java.math.BigDecimal summ = getBigDecimalParameter( "summ", BigDecimal.ZERO );
		int days = getIntParameter( "days", 0 );

		ContractManager cm = new ContractManager( con );

		boolean limitChanged = false;

		try
		{
			Contract contract = cm.getContractByID( cid );

			// A non-positive sum or day count means a plain view request, not a change attempt.
			if( summ.compareTo( BigDecimal.ZERO ) > 0 && days > 0 && contract.getBalanceMode() == 1 )
			{
				LimitManager.ContractLimitParameters clp = lm.getContractLimitParameters( setup, contract );

				// The sum must lie in [minSumm, maxSumm] inclusive, and the days in [minDays,
				// maxDays] inclusive.
				if( summ.compareTo( clp.minSumm ) >= 0 && summ.compareTo( clp.maxSumm ) <= 0 )
				{
					if( days >= clp.minDays && days <= clp.maxDays )
					{
						// Rejects a change that would push the limit below minLimit. Example:
						// limit 0, summ 100 and minLimit -500 give -100, which is allowed; summ
						// 600 gives -600, which is refused.
						if( contract.getBalanceLimit().subtract( summ ).compareTo( clp.minLimit ) < 0 )
						{
							setWebErrorMessage( "Понижение лимита ниже " + Utils.formatBigDecimalSumm( clp.minLimit ) + " невозможно." );
							dataMap.put( "error", "Понижение лимита ниже " + Utils.formatBigDecimalSumm( clp.minLimit ) + " невозможно." );
						}
						else
						{
							lm.lowLimit( cid, summ, days );

							// вызываем событие
							EventProcessor.getProcessor().addEvent( new ContractLimitUserLow( userID, cid, summ, days ) );
							// The payment has type -1 and user -1 and is built only to trigger
							// PaymentEvent handlers after the limit change.
							Payment fakePayment = new Payment();
							fakePayment.setContractID( cid );
							fakePayment.setPaymentTypeID( -1 );
							fakePayment.setDate( now.getTime() );
							fakePayment.setUserID( -1 ); // через вебинтерфейс
							// запускаем обработку событий
							EventProcessor.getProcessor().
								processEvent( con, new PaymentEvent( userID, fakePayment ) );

							limitChanged = true;
						}
					}
					else
					{
						setWebErrorMessage( "Количество дней должно быть в пределах от " + clp.minDays + " до " + clp.maxDays );
						dataMap.put( "error", "Количество дней должно быть в пределах от " + clp.minDays + " до " + clp.maxDays );
					}
				}
				else
				{
					setWebErrorMessage( "Сумма должна быть в пределах от " + Utils.formatBigDecimalSumm( clp.minSumm ) + " до " + Utils.formatBigDecimalSumm( clp.maxSumm ) );
					dataMap.put( "error", "Сумма должна быть в пределах от " + Utils.formatBigDecimalSumm( clp.minSumm ) + " до " + Utils.formatBigDecimalSumm( clp.maxSumm ) );
				}
			}

			// Reloaded on every path, whether or not a change was tried, so the form bounds can be
			// shown. It stays null if a BaseException is thrown first.
			this.clp = lm.getContractLimitParameters( setup, contract );
		}
		catch( BaseException ex )
		{
			// Errors from the manager calls go to an "error" element and to "error2". Validation
			// messages instead go to "error".
			Element errorEl = createElement( rootNode, "error" );
			errorEl.setTextContent( ex.getMessage() );

			dataMap.put( "error2", ex.getMessage() );
		}

		// Re-read after any change, so the displayed limit and the published event carry the
		// updated value.
		contract = cm.getContractByID( cid );
		limit = Utils.formatBigDecimalSumm( contract.getBalanceLimit() );

		if( limitChanged )
			BillingEventBus.publish( new LimitChangedEvent( cid, contract.getBalanceLimit() ) );

		moveList = lm.getUserLimitMove( cid, yy, mm );

		setData();
	}

	protected void setDataForXslt()
	{
		rootNode.setAttribute( "limit", limit );

		Element moves = createElement( rootNode, "moves" );

		LimitManager.UserLimitMove m;
		for( LimitManager.UserLimitMove move : moveList )
		{
			m = move;

			Element row = createElement( moves, "move" );
			row.setAttribute( "id", String.valueOf( m.getId() ) );
			row.setAttribute( "summ", Utils.formatCost( new BigDecimal( m.getSumm() ) ) );
			row.setAttribute( "date1", TimeUtils.formatDate( m.getDate1() ) );
			row.setAttribute( "date2", TimeUtils.formatDate( m.getDate2() ) );
			row.setAttribute( "status", String.valueOf( m.getStatus() ) );
		}

		Element date = createElement( rootNode, "date" );
		date.setAttribute( "year", String.valueOf( yy ) );
		date.setAttribute( "month", String.valueOf( mm ) );
		Calendar c = new GregorianCalendar();
		int year = c.get( Calendar.YEAR );
		// Year choices are the current year and the five years before it.
		for( int i = year-5; i <= year; i++ )
		{
			Element yearElement = createElement( date, "year" );
			yearElement.setAttribute( "value", String.valueOf( i ) );
		}

		if( clp != null )
		{
			Element period = createElement( rootNode, "period" );
			String day;
			for( int i = clp.minDays; i <= clp.maxDays; i++ )
			{
				day = String.valueOf( i );

				Element dayEl = createElement( period, "day" );
				dayEl.setAttribute( "id", day );
				// Numbers ending in 11 to 14 take the "дней" form, and all others go by their last
				// digit. Example: 12 gives "12 дней", 21 gives "21 день", 3 gives "3 дня".
				dayEl.setAttribute( "title", day + dayMap.get( i % 100 >= 11 && i % 100 <= 14 ? '0' : day.charAt( day.length() - 1 ) ) );
			}
			Element summEl = createElement( rootNode, "summ" );
			summEl.setAttribute( "min", Utils.formatBigDecimalSumm( clp.minSumm ) );
			summEl.setAttribute( "max", Utils.formatBigDecimalSumm( clp.maxSumm ) );
			summEl.setAttribute( "minLimit", Utils.formatBigDecimalSumm( clp.minLimit ) );		
		}
	}

	protected void setDataToRequest()
	{
		dataMap.put( "limit", limit );
		dataMap.put( "moveList", moveList );
		
		dataMap.put( "year", yy );
		dataMap.put( "month", mm );
		
		
		List<Integer> yearList = new ArrayList<Integer>();
		// Unlike the XSLT view, this year list is relative to the selected year, from yy-5 to yy.
		for (int i = yy-5; i<=yy; i++)
		{
			yearList.add(i);
		}
		dataMap.put( "yearList", yearList);

		dataMap.put( "dMap", dMap );
		
		if( clp != null )
		{
			dataMap.put( "min", Utils.formatBigDecimalSumm( clp.minSumm ) );
			dataMap.put( "max", Utils.formatBigDecimalSumm( clp.maxSumm ) );
			dataMap.put( "minLimit", Utils.formatBigDecimalSumm( clp.minLimit ) );
		}
		
	}
}
