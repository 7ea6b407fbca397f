package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Charge;
import seltevo.billing.server.contract.bean.ChargeManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;

/**
 * Tariff options (tariff_option), their activation modes (tariff_option_activate_mode) and their
 * activations on contracts (contract_tariff_option). An activation runs from time_from to time_to
 * (NULL - until deactivated), both ends included.
 */
public class TariffOptionManager
{
	private static final Logger logger = Logger.getLogger( TariffOptionManager.class );

	private static final String SELECT_OPTION = "SELECT id, title, tariff_ids, contract_groups, depends, incompatible, hide_for_web, "
		+ "hide_for_web_groups, hide_for_web_groups_mode FROM tariff_option";

	private static final String SELECT_CONTRACT_OPTION = "SELECT cto.id, cto.cid, cto.option_id, o.title, cto.mode_id, cto.time_from, cto.time_to, "
		+ "cto.deactivated_time, cto.charge_id, cto.summa, cto.uid FROM contract_tariff_option AS cto LEFT JOIN tariff_option AS o ON o.id=cto.option_id";

	private Connection con;

	public TariffOptionManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Options ordered by title, without their activation modes. With tariffIds only the options
	 * allowed on one of these tariff plans (an option with no plans is allowed on any); null - all.
	 */
	public List<TariffOption> getTariffOptionList( Set<Integer> tariffIds )
		throws BGException
	{
		List<TariffOption> result = new ArrayList<TariffOption>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_OPTION + " ORDER BY title" ) )
		{
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				TariffOption option = readOption( rs );
				if( tariffIds == null || option.getTariffIdSet().isEmpty() || !Collections.disjoint( option.getTariffIdSet(), tariffIds ) )
				{
					result.add( option );
				}
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		return result;
	}

	/**
	 * The option with all its activation modes, or null.
	 */
	public TariffOption getTariffOption( int id )
		throws BGException
	{
		TariffOption option = null;
		try( PreparedStatement ps = con.prepareStatement( SELECT_OPTION + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				option = readOption( rs );
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		if( option != null )
		{
			option.setActivateModeList( getActivateModeList( id, null ) );
		}
		return option;
	}

	/**
	 * Stores the option (id 0 or less - a new one, which gets its id) and replaces its activation
	 * modes by the option's list: modes with a known id are changed, others added, the rest deleted.
	 */
	public void updateTariffOption( TariffOption option )
		throws BGException
	{
		try
		{
			if( option.getId() <= 0 )
			{
				String query = "INSERT INTO tariff_option (title, tariff_ids, contract_groups, depends, incompatible, hide_for_web, "
					+ "hide_for_web_groups, hide_for_web_groups_mode) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
				try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
				{
					setOptionFields( ps, option );
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if( rs.next() )
					{
						option.setId( rs.getInt( 1 ) );
					}
				}
			}
			else
			{
				String query = "UPDATE tariff_option SET title=?, tariff_ids=?, contract_groups=?, depends=?, incompatible=?, hide_for_web=?, "
					+ "hide_for_web_groups=?, hide_for_web_groups_mode=? WHERE id=?";
				try( PreparedStatement ps = con.prepareStatement( query ) )
				{
					setOptionFields( ps, option );
					ps.setInt( 9, option.getId() );
					ps.executeUpdate();
				}
			}

			updateActivateModes( option.getId(), option.getActivateModeList() );
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	/**
	 * Deletes the option with its modes; an option that was ever activated on a contract stays.
	 */
	public void deleteTariffOption( int id )
		throws BGException
	{
		try
		{
			try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM contract_tariff_option WHERE option_id=?" ) )
			{
				ps.setInt( 1, id );
				ResultSet rs = ps.executeQuery();
				if( rs.next() && rs.getInt( 1 ) > 0 )
				{
					throw new BGException( "Опция активировалась на договорах, удалить её нельзя." );
				}
			}
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_option_activate_mode WHERE option_id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
			try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_option WHERE id=?" ) )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	/**
	 * Activation modes of the option valid on the day of date (null - all), with the titles of
	 * their charge types.
	 */
	public List<TariffOptionActivateMode> getActivateModeList( int optionId, Date date )
		throws BGException
	{
		List<TariffOptionActivateMode> result = new ArrayList<TariffOptionActivateMode>();
		String query = "SELECT m.id, m.period_mode, m.period_col, m.deactivation_mode, m.reactivation_mode, m.charge_type_id, t.title, "
			+ "m.charge_summa, m.date1, m.date2 FROM tariff_option_activate_mode AS m LEFT JOIN contract_charge_types AS t ON t.id=m.charge_type_id "
			+ "WHERE m.option_id=? AND (? IS NULL OR ((m.date1 IS NULL OR m.date1<=?) AND (m.date2 IS NULL OR m.date2>=?))) ORDER BY m.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date day = date != null ? TimeUtils.convertDateToSqlDate( date ) : null;
			ps.setInt( 1, optionId );
			ps.setDate( 2, day );
			ps.setDate( 3, day );
			ps.setDate( 4, day );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				TariffOptionActivateMode mode = new TariffOptionActivateMode();
				mode.setId( rs.getInt( 1 ) );
				mode.setPeriodMode( rs.getInt( 2 ) );
				mode.setPeriodCol( rs.getInt( 3 ) );
				mode.setDeactivationMode( rs.getInt( 4 ) );
				mode.setReactivationMode( rs.getInt( 5 ) );
				mode.setChargeTypeId( rs.getInt( 6 ) );
				mode.setChargeTypeTitle( rs.getString( 7 ) );
				mode.setChargeSumma( rs.getBigDecimal( 8 ) );
				mode.setDateFrom( rs.getDate( 9 ) );
				mode.setDateTo( rs.getDate( 10 ) );
				result.add( mode );
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		return result;
	}

	/**
	 * Options active on the contract at time.
	 */
	public List<ContractTariffOption> getContractTariffOptionList( int cid, Date time )
		throws BGException
	{
		return getContractTariffOptions( " WHERE cto.cid=? AND cto.time_from<=? AND (cto.time_to IS NULL OR cto.time_to>=?) ORDER BY cto.time_from", cid, time, time );
	}

	/**
	 * Options of the contract that ended before time, the latest first.
	 */
	public List<ContractTariffOption> getContractTariffOptionHistory( int cid, Date time )
		throws BGException
	{
		return getContractTariffOptions( " WHERE cto.cid=? AND cto.time_to<? ORDER BY cto.time_from DESC", cid, time );
	}

	/**
	 * Options the contract may activate at time: allowed for its tariff plans and groups of that
	 * day, not active on it, with all the options they depend on active and not incompatible with
	 * an active one (either way).
	 */
	public List<TariffOption> getAvailableOptionList( int cid, Date time )
		throws BGException
	{
		List<TariffOption> result = new ArrayList<TariffOption>();
		long groups = getContractGroups( cid );
		List<TariffOption> allowed = getTariffOptionList( getContractTariffIds( cid, time ) );
		List<TariffOption> active = getActiveOptions( cid, time );
		Set<Integer> activeIds = new HashSet<Integer>();
		for( TariffOption option : active )
		{
			activeIds.add( option.getId() );
		}

		for( TariffOption option : allowed )
		{
			if( activeIds.contains( option.getId() )
				|| (option.getContractGroups() != 0 && (option.getContractGroups() & groups) == 0)
				|| !activeIds.containsAll( option.getDepends() )
				|| !Collections.disjoint( option.getIncompatible(), activeIds ) )
			{
				continue;
			}
			boolean incompatible = false;
			for( TariffOption a : active )
			{
				incompatible |= a.getIncompatible().contains( option.getId() );
			}
			if( !incompatible )
			{
				result.add( option );
			}
		}
		return result;
	}

	/**
	 * Activates the option on the contract now with the given mode: the option must be available
	 * and the mode valid today. The mode's charge is taken from the contract at once.
	 */
	public ContractTariffOption activateOption( int cid, int optionId, int modeId, int userId )
		throws BGException
	{
		Date now = new Date();
		TariffOption option = null;
		for( TariffOption o : getAvailableOptionList( cid, now ) )
		{
			if( o.getId() == optionId )
			{
				option = o;
			}
		}
		if( option == null )
		{
			throw new BGException( "Опция недоступна для активации на договоре." );
		}

		TariffOptionActivateMode mode = null;
		for( TariffOptionActivateMode m : getActivateModeList( optionId, now ) )
		{
			if( m.getId() == modeId )
			{
				mode = m;
			}
		}
		if( mode == null )
		{
			throw new BGException( "Режим активации опции недоступен." );
		}

		ContractTariffOption result = new ContractTariffOption();
		result.setContractId( cid );
		result.setOptionId( optionId );
		result.setOptionTitle( option.getTitle() );
		result.setActivateModeId( modeId );
		result.setTimeFrom( now );
		result.setTimeTo( mode.getPeriodCol() > 0 ? getPeriodEnd( now, mode.getPeriodMode(), mode.getPeriodCol() ) : null );
		result.setUserId( userId );

		try
		{
			BigDecimal summa = mode.getChargeSumma() != null ? mode.getChargeSumma() : BigDecimal.ZERO;
			if( summa.signum() != 0 )
			{
				Charge charge = new Charge();
				charge.setContractID( cid );
				charge.setChargeTypeID( mode.getChargeTypeId() );
				charge.setChargeDate( now );
				charge.setSumma( summa );
				charge.setUserID( userId );
				charge.setComment( "Активация тарифной опции \"" + option.getTitle() + "\"" );
				new ChargeManager( con ).updateCharge( charge );
				new BalanceUtils( con ).updateBalance( now, cid );
				result.setChargeId( charge.getID() );
				result.setSumma( summa );
			}

			String query = "INSERT INTO contract_tariff_option (cid, option_id, mode_id, time_from, time_to, deactivated_time, charge_id, summa, uid) "
				+ "VALUES (?, ?, ?, ?, ?, NULL, ?, ?, ?)";
			try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
			{
				ps.setInt( 1, cid );
				ps.setInt( 2, optionId );
				ps.setInt( 3, modeId );
				ps.setTimestamp( 4, toTimestamp( result.getTimeFrom() ) );
				ps.setTimestamp( 5, toTimestamp( result.getTimeTo() ) );
				ps.setInt( 6, result.getChargeId() );
				ps.setBigDecimal( 7, result.getSumma() );
				ps.setInt( 8, userId );
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					result.setId( rs.getInt( 1 ) );
				}
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		return result;
	}

	/**
	 * Deactivates an activation that runs until deactivated: it ends now or at the end of the hour,
	 * day, week or month, as its mode says.
	 */
	public void deactivateOption( int cid, int id )
		throws BGException
	{
		ContractTariffOption option = getContractTariffOption( cid, id );
		if( option.getTimeTo() != null )
		{
			throw new BGException( "Опция уже деактивирована или активирована на срок." );
		}
		TariffOptionActivateMode mode = getActivateMode( option.getActivateModeId() );
		Date now = new Date();
		Date timeTo = getDeactivationTime( now, mode != null ? mode.getDeactivationMode() : TariffOptionActivateMode.DEACTIVATION_NOW );
		setContractOptionEnd( id, timeTo, now );
	}

	/**
	 * Takes back a deactivation that has not come into force yet, when the mode allows it.
	 */
	public void reactivateOption( int cid, int id )
		throws BGException
	{
		ContractTariffOption option = getContractTariffOption( cid, id );
		if( option.getDeactivatedTime() == null || option.getTimeTo() == null || option.getTimeTo().before( new Date() ) )
		{
			throw new BGException( "Опция не ожидает деактивации." );
		}
		TariffOptionActivateMode mode = getActivateMode( option.getActivateModeId() );
		if( mode == null || mode.getReactivationMode() != 1 )
		{
			throw new BGException( "Реактивация опции запрещена режимом активации." );
		}
		setContractOptionEnd( id, null, null );
	}

	/**
	 * End of periodCol periods of kind periodMode (see TariffOptionActivateMode.getPeriodModeTitle)
	 * started at from: the last second before the next period begins.
	 */
	private static Date getPeriodEnd( Date from, int periodMode, int periodCol )
	{
		Calendar c = Calendar.getInstance();
		c.setTime( from );
		switch( periodMode )
		{
			case 1:
				c.add( Calendar.HOUR_OF_DAY, periodCol );
				break;
			case 11:
				truncate( c, Calendar.HOUR_OF_DAY );
				c.add( Calendar.HOUR_OF_DAY, periodCol );
				break;
			case 12:
				c.add( Calendar.DAY_OF_MONTH, periodCol );
				break;
			case 2:
				truncate( c, Calendar.DAY_OF_MONTH );
				c.add( Calendar.DAY_OF_MONTH, periodCol );
				break;
			case 3:
				c.add( Calendar.DAY_OF_MONTH, 7 * periodCol );
				break;
			case 4:
				truncate( c, Calendar.WEEK_OF_YEAR );
				c.add( Calendar.DAY_OF_MONTH, 7 * periodCol );
				break;
			case 5:
				c.add( Calendar.MONTH, periodCol );
				break;
			case 6:
				truncate( c, Calendar.MONTH );
				c.add( Calendar.MONTH, periodCol );
				break;
			case 7:
				c.add( Calendar.MONTH, 3 * periodCol );
				break;
			case 13:
				truncate( c, Calendar.MONTH );
				c.set( Calendar.MONTH, c.get( Calendar.MONTH ) / 3 * 3 );
				c.add( Calendar.MONTH, 3 * periodCol );
				break;
			case 14:
				c.add( Calendar.MONTH, 6 * periodCol );
				break;
			case 8:
				truncate( c, Calendar.MONTH );
				c.set( Calendar.MONTH, c.get( Calendar.MONTH ) / 6 * 6 );
				c.add( Calendar.MONTH, 6 * periodCol );
				break;
			case 9:
				c.add( Calendar.YEAR, periodCol );
				break;
			case 10:
				truncate( c, Calendar.YEAR );
				c.add( Calendar.YEAR, periodCol );
				break;
			default:
				throw new IllegalArgumentException( "period mode " + periodMode );
		}
		c.add( Calendar.SECOND, -1 );
		return c.getTime();
	}

	/**
	 * When a deactivation asked for at time comes into force (TariffOptionActivateMode.DEACTIVATION_*).
	 */
	private static Date getDeactivationTime( Date time, int deactivationMode )
	{
		Calendar c = Calendar.getInstance();
		c.setTime( time );
		switch( deactivationMode )
		{
			case TariffOptionActivateMode.DEACTIVATION_END_OF_HOUR:
				truncate( c, Calendar.HOUR_OF_DAY );
				c.add( Calendar.HOUR_OF_DAY, 1 );
				break;
			case TariffOptionActivateMode.DEACTIVATION_END_OF_DAY:
				truncate( c, Calendar.DAY_OF_MONTH );
				c.add( Calendar.DAY_OF_MONTH, 1 );
				break;
			case TariffOptionActivateMode.DEACTIVATION_END_OF_WEEK:
				truncate( c, Calendar.WEEK_OF_YEAR );
				c.add( Calendar.DAY_OF_MONTH, 7 );
				break;
			case TariffOptionActivateMode.DEACTIVATION_END_OF_MONTH:
				truncate( c, Calendar.MONTH );
				c.add( Calendar.MONTH, 1 );
				break;
			default:
				return time;
		}
		c.add( Calendar.SECOND, -1 );
		return c.getTime();
	}

	/**
	 * Sets c to the start of its hour, day, week (Monday), month or year.
	 */
	private static void truncate( Calendar c, int field )
	{
		c.set( Calendar.MILLISECOND, 0 );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MINUTE, 0 );
		if( field == Calendar.HOUR_OF_DAY )
		{
			return;
		}
		c.set( Calendar.HOUR_OF_DAY, 0 );
		if( field == Calendar.WEEK_OF_YEAR )
		{
			int shift = (c.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
			c.add( Calendar.DAY_OF_MONTH, -shift );
			return;
		}
		if( field == Calendar.DAY_OF_MONTH )
		{
			return;
		}
		c.set( Calendar.DAY_OF_MONTH, 1 );
		if( field == Calendar.YEAR )
		{
			c.set( Calendar.MONTH, Calendar.JANUARY );
		}
	}

	private ContractTariffOption getContractTariffOption( int cid, int id )
		throws BGException
	{
		List<ContractTariffOption> list = getContractTariffOptions( " WHERE cto.cid=? AND cto.id=?", cid, id );
		if( list.isEmpty() )
		{
			throw new BGException( "Опция договора не найдена." );
		}
		return list.get( 0 );
	}

	private TariffOptionActivateMode getActivateMode( int modeId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT option_id FROM tariff_option_activate_mode WHERE id=?" ) )
		{
			ps.setInt( 1, modeId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				for( TariffOptionActivateMode mode : getActivateModeList( rs.getInt( 1 ), null ) )
				{
					if( mode.getId() == modeId )
					{
						return mode;
					}
				}
			}
			return null;
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	private void setContractOptionEnd( int id, Date timeTo, Date deactivatedTime )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_tariff_option SET time_to=?, deactivated_time=? WHERE id=?" ) )
		{
			ps.setTimestamp( 1, toTimestamp( timeTo ) );
			ps.setTimestamp( 2, toTimestamp( deactivatedTime ) );
			ps.setInt( 3, id );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	/**
	 * Activations selected by where; params are bound in order (Date as a timestamp).
	 */
	private List<ContractTariffOption> getContractTariffOptions( String where, Object... params )
		throws BGException
	{
		List<ContractTariffOption> result = new ArrayList<ContractTariffOption>();
		try( PreparedStatement ps = con.prepareStatement( SELECT_CONTRACT_OPTION + where ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				Object param = params[i];
				if( param instanceof Date )
				{
					ps.setTimestamp( i + 1, toTimestamp( (Date)param ) );
				}
				else
				{
					ps.setObject( i + 1, param );
				}
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ContractTariffOption option = new ContractTariffOption();
				option.setId( rs.getInt( 1 ) );
				option.setContractId( rs.getInt( 2 ) );
				option.setOptionId( rs.getInt( 3 ) );
				option.setOptionTitle( rs.getString( 4 ) );
				option.setActivateModeId( rs.getInt( 5 ) );
				option.setTimeFrom( toDate( rs.getTimestamp( 6 ) ) );
				option.setTimeTo( toDate( rs.getTimestamp( 7 ) ) );
				option.setDeactivatedTime( toDate( rs.getTimestamp( 8 ) ) );
				option.setChargeId( rs.getInt( 9 ) );
				option.setSumma( rs.getBigDecimal( 10 ) );
				option.setUserId( rs.getInt( 11 ) );
				result.add( option );
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		return result;
	}

	/**
	 * The options active on the contract at time, as options.
	 */
	private List<TariffOption> getActiveOptions( int cid, Date time )
		throws BGException
	{
		Set<Integer> ids = new HashSet<Integer>();
		for( ContractTariffOption option : getContractTariffOptionList( cid, time ) )
		{
			ids.add( option.getOptionId() );
		}
		List<TariffOption> result = new ArrayList<TariffOption>();
		for( TariffOption option : getTariffOptionList( null ) )
		{
			if( ids.contains( option.getId() ) )
			{
				result.add( option );
			}
		}
		return result;
	}

	/**
	 * Tariff plans of the contract on the day of date.
	 */
	private Set<Integer> getContractTariffIds( int cid, Date date )
		throws BGException
	{
		Set<Integer> result = new HashSet<Integer>();
		String query = "SELECT tpid FROM contract_tariff WHERE cid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date day = TimeUtils.convertDateToSqlDate( date );
			ps.setInt( 1, cid );
			ps.setDate( 2, day );
			ps.setDate( 3, day );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getInt( 1 ) );
			}
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
		return result;
	}

	private long getContractGroups( int cid )
		throws BGException
	{
		try
		{
			Contract contract = new ContractManager( con ).getContractByID( cid );
			if( contract == null )
			{
				throw new BGException( "Договор не найден." );
			}
			return contract.getGroups();
		}
		catch( SQLException e )
		{
			throw processException( e );
		}
	}

	/**
	 * Writes the option's modes: known ids are updated, the others inserted; modes of the option
	 * missing from the list are deleted.
	 */
	private void updateActivateModes( int optionId, List<TariffOptionActivateMode> modes )
		throws SQLException
	{
		Set<Integer> keep = new HashSet<Integer>();
		String insert = "INSERT INTO tariff_option_activate_mode (option_id, period_mode, period_col, deactivation_mode, reactivation_mode, "
			+ "charge_type_id, charge_summa, date1, date2) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		String update = "UPDATE tariff_option_activate_mode SET option_id=?, period_mode=?, period_col=?, deactivation_mode=?, reactivation_mode=?, "
			+ "charge_type_id=?, charge_summa=?, date1=?, date2=? WHERE id=? AND option_id=?";
		try( PreparedStatement insertPs = con.prepareStatement( insert, Statement.RETURN_GENERATED_KEYS );
			PreparedStatement updatePs = con.prepareStatement( update ) )
		{
			for( TariffOptionActivateMode mode : modes )
			{
				int updated = 0;
				if( mode.getId() > 0 )
				{
					setModeFields( updatePs, optionId, mode );
					updatePs.setInt( 10, mode.getId() );
					updatePs.setInt( 11, optionId );
					updated = updatePs.executeUpdate();
				}
				if( updated == 0 )
				{
					setModeFields( insertPs, optionId, mode );
					insertPs.executeUpdate();
					ResultSet rs = insertPs.getGeneratedKeys();
					if( rs.next() )
					{
						mode.setId( rs.getInt( 1 ) );
					}
				}
				keep.add( mode.getId() );
			}
		}

		StringBuilder delete = new StringBuilder( "DELETE FROM tariff_option_activate_mode WHERE option_id=?" );
		for( int i = 0; i < keep.size(); i++ )
		{
			delete.append( i == 0 ? " AND id NOT IN (?" : ", ?" );
		}
		if( !keep.isEmpty() )
		{
			delete.append( ")" );
		}
		try( PreparedStatement ps = con.prepareStatement( delete.toString() ) )
		{
			int index = 1;
			ps.setInt( index++, optionId );
			for( Integer id : keep )
			{
				ps.setInt( index++, id );
			}
			ps.executeUpdate();
		}
	}

	private static void setModeFields( PreparedStatement ps, int optionId, TariffOptionActivateMode mode )
		throws SQLException
	{
		ps.setInt( 1, optionId );
		ps.setInt( 2, mode.getPeriodMode() );
		ps.setInt( 3, mode.getPeriodCol() );
		ps.setInt( 4, mode.getDeactivationMode() );
		ps.setInt( 5, mode.getReactivationMode() );
		ps.setInt( 6, mode.getChargeTypeId() );
		ps.setBigDecimal( 7, mode.getChargeSumma() != null ? mode.getChargeSumma() : BigDecimal.ZERO );
		ps.setDate( 8, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
		ps.setDate( 9, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
	}

	private static void setOptionFields( PreparedStatement ps, TariffOption option )
		throws SQLException
	{
		ps.setString( 1, option.getTitle() );
		ps.setString( 2, Utils.listToString( option.getTariffIdSet() ) );
		ps.setLong( 3, option.getContractGroups() );
		ps.setString( 4, Utils.listToString( option.getDepends() ) );
		ps.setString( 5, Utils.listToString( option.getIncompatible() ) );
		ps.setBoolean( 6, option.isHideForWeb() );
		ps.setLong( 7, option.getHideForContractGroups() );
		ps.setInt( 8, option.getHideForContractGroupsMode() );
	}

	private static TariffOption readOption( ResultSet rs )
		throws SQLException
	{
		TariffOption option = new TariffOption();
		option.setId( rs.getInt( "id" ) );
		option.setTitle( rs.getString( "title" ) );
		option.setTariffIdSet( Utils.stringToIntegerSet( rs.getString( "tariff_ids" ) ) );
		option.setContractGroups( rs.getLong( "contract_groups" ) );
		option.setDepends( Utils.stringToIntegerSet( rs.getString( "depends" ) ) );
		option.setIncompatible( Utils.stringToIntegerSet( rs.getString( "incompatible" ) ) );
		option.setHideForWeb( rs.getBoolean( "hide_for_web" ) );
		option.setHideForContractGroups( rs.getLong( "hide_for_web_groups" ) );
		option.setHideForContractGroupsMode( rs.getInt( "hide_for_web_groups_mode" ) );
		return option;
	}

	private static Timestamp toTimestamp( Date date )
	{
		return date != null ? new Timestamp( date.getTime() ) : null;
	}

	private static Date toDate( Timestamp time )
	{
		return time != null ? new Date( time.getTime() ) : null;
	}

	private static BGException processException( SQLException e )
	{
		logger.error( e.getMessage(), e );
		return new BGException( e );
	}
}
