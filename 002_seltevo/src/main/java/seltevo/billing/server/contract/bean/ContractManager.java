package seltevo.billing.server.contract.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.util.db.ColumnValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Reading and changing contracts (table contract) and the super/sub contract hierarchy:
 * scid 0 - independent, -1 - super contract, >0 - sub contract of that super contract;
 * sub_mode 0 - dependent balance (kept by the super contract, listed in its sub_list),
 * 1 - independent balance.
 */
public class ContractManager
{
	private static final Logger log = Logger.getLogger( ContractManager.class );

	private static final String SELECT_CONTRACT =
		"SELECT id, title, comment, gr, date1, date2, del, fc, mode, scid, sub_mode, sub_list, pgid, pfid, pswd, " +
		"status, title_pattern_id, closesumma FROM contract";

	private Connection con;

	public ContractManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * The contract, or null when there is none with this id.
	 */
	public Contract getContractByID( int cid )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_CONTRACT + " WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readContract( rs ) : null;
		}
	}

	public Contract getContractById( int cid )
		throws SQLException
	{
		return getContractByID( cid );
	}

	/**
	 * The contract with exactly this title (the web login), or null.
	 */
	public Contract getContractByTitle( String title )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_CONTRACT + " WHERE title=? ORDER BY del, id LIMIT 1" ) )
		{
			ps.setString( 1, title );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? readContract( rs ) : null;
		}
	}

	/**
	 * True when no contract other than cid has this title.
	 */
	public boolean checkContractTitleOnDublication( int cid, String title )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM contract WHERE title=? AND id<>?" ) )
		{
			ps.setString( 1, title );
			ps.setInt( 2, cid );
			ResultSet rs = ps.executeQuery();
			return !rs.next() || rs.getInt( 1 ) == 0;
		}
	}

	/**
	 * Saves the contract's own fields: title, comment, dates, face, balance mode, parameter group,
	 * firm, web password and title pattern. Groups, status, limit and the hierarchy have their
	 * own operations and are not written here.
	 */
	public void updateContract( Contract contract )
		throws SQLException
	{
		String query = "UPDATE contract SET title=?, comment=?, date1=?, date2=?, fc=?, mode=?, pgid=?, pfid=?, pswd=?, " +
			"title_pattern_id=? WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, contract.getTitle() );
			ps.setString( 2, contract.getComment() );
			ps.setDate( 3, toSqlDate( contract.getDateFrom() ) );
			ps.setDate( 4, toSqlDate( contract.getDateTo() ) );
			ps.setInt( 5, contract.getFc() );
			ps.setInt( 6, contract.getBalanceMode() );
			ps.setInt( 7, contract.getParamGroup() );
			ps.setInt( 8, contract.getFirmID() );
			ps.setString( 9, contract.getPswd() );
			ps.setInt( 10, contract.getTitlePatternId() );
			ps.setInt( 11, contract.getID() );
			ps.executeUpdate();
		}
	}

	/**
	 * Sets (or with a null date clears) the contract's close date. When the closed-period check is
	 * on for ActionUpdateContractDate2, neither the old nor the new date may lie in the closed
	 * period.
	 */
	public void closeContract( Setup setup, int cid, int mid, Integer userId, Date date )
		throws SQLException, BGException
	{
		Contract contract = getContractByID( cid );
		if( contract == null )
		{
			throw new BGException( "Договор не существует!" );
		}

		if( setup.isDateCheckingEnabled( "ActionUpdateContractDate2", mid ) &&
			!setup.checkDatesByClosedDate( contract.getDateTo(), date ) )
		{
			throw new BGException( "Устанавливаемая дата входит в границы закрытого периода!" );
		}

		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET date2=? WHERE id=?" ) )
		{
			ps.setDate( 1, toSqlDate( date ) );
			ps.setInt( 2, cid );
			ps.executeUpdate();
		}
		log.info( "Contract cid=" + cid + " close date set to " + date + " by user " + userId );
	}

	/**
	 * All sub contracts of the super contract.
	 */
	public List<Contract> getSubContracts( int superId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_CONTRACT + " WHERE scid=? ORDER BY title" ) )
		{
			ps.setInt( 1, superId );
			return readContracts( ps.executeQuery() );
		}
	}

	/**
	 * Sub contracts of the super contract with the given sub_mode (0 - dependent, 1 - independent).
	 */
	public List<Contract> getSubContracts( int superId, int subMode )
	{
		try( PreparedStatement ps = con.prepareStatement( SELECT_CONTRACT + " WHERE scid=? AND sub_mode=? ORDER BY title" ) )
		{
			ps.setInt( 1, superId );
			ps.setInt( 2, subMode );
			return readContracts( ps.executeQuery() );
		}
		catch( SQLException e )
		{
			// called where no SQLException may be thrown
			throw new IllegalStateException( "Sub contracts of cid=" + superId + " not read: " + e.getMessage(), e );
		}
	}

	/**
	 * Rewrites the super contract's sub_list: the ids of its dependent sub contracts.
	 */
	public void updateSuperContractDependSubList( int superId )
		throws SQLException
	{
		List<Integer> ids = new ArrayList<Integer>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE scid=? AND sub_mode=0 ORDER BY id" ) )
		{
			ps.setInt( 1, superId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				ids.add( rs.getInt( 1 ) );
			}
		}

		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET sub_list=? WHERE id=?" ) )
		{
			ps.setString( 1, Utils.listToString( ids ) );
			ps.setInt( 2, superId );
			ps.executeUpdate();
		}
	}

	/**
	 * Makes subId a sub contract of superId. Returns an error text, or null on success.
	 */
	public String addSub( int superId, int subId, int subMode )
		throws SQLException
	{
		Contract superContract = getContractByID( superId );
		Contract sub = getContractByID( subId );
		if( superContract == null || sub == null )
		{
			return "Договор не найден!";
		}
		if( superContract.isSub() )
		{
			return "В качестве супердоговора не может выступать субдоговор!";
		}
		if( sub.getSuperId() == -1 )
		{
			return "Договор " + sub.getTitle() + " является супердоговором!";
		}
		if( sub.getSuperId() > 0 )
		{
			return "Договор " + sub.getTitle() + " уже является субдоговором!";
		}

		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET scid=?, sub_mode=? WHERE id=?" ) )
		{
			ps.setInt( 1, superId );
			ps.setInt( 2, subMode );
			ps.setInt( 3, subId );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET scid=-1 WHERE id=?" ) )
		{
			ps.setInt( 1, superId );
			ps.executeUpdate();
		}
		updateSuperContractDependSubList( superId );

		// the super contract's balance now takes in the dependent sub contract's movements
		if( subMode == 0 )
		{
			new BalanceUtils( con ).updateBalanceFull( superId );
		}
		return null;
	}

	/**
	 * Frees a sub contract from its super contract; a super contract left without sub contracts
	 * becomes independent. Returns an error text, or null on success.
	 */
	public String freeContract( int cid )
		throws SQLException
	{
		Contract contract = getContractByID( cid );
		if( contract == null )
		{
			return "Договор не найден!";
		}
		if( !contract.isSub() )
		{
			return "Договор не является субдоговором!";
		}
		int superId = contract.getSuperId();

		try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET scid=0, sub_mode=0 WHERE id=?" ) )
		{
			ps.setInt( 1, cid );
			ps.executeUpdate();
		}
		if( getSubContracts( superId ).isEmpty() )
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET scid=0 WHERE id=?" ) )
			{
				ps.setInt( 1, superId );
				ps.executeUpdate();
			}
		}
		updateSuperContractDependSubList( superId );

		if( contract.isDependSub() )
		{
			new BalanceUtils( con ).updateBalanceFull( superId );
		}
		return null;
	}

	/**
	 * Creates a contract by pattern patternId (0 - the default pattern: debit, person, nothing
	 * else) opened on date, see the other createFromPattern.
	 */
	public Contract createFromPattern( int patternId, String title, Calendar date, String pswd, Map<String, ColumnValue> values,
		boolean checkTitle, int superId, int subMode )
		throws SQLException, BGException
	{
		return createFromPattern( patternId, title, date, pswd, values, checkTitle, superId, subMode, null );
	}

	/**
	 * Creates a contract by pattern patternId (0 - the default pattern: debit, person, nothing
	 * else) opened on date with the web password pswd. The contract gets the pattern's mode, face,
	 * groups, parameter group, firm, limit, comment pattern and status; if the pattern has a
	 * lifetime (days) it is closed after it. It is given the pattern's modules, and from date
	 * (to the close date) its services, tariff plans, tariff groups and scripts; its comment is
	 * made by the comment pattern.
	 * <p>
	 * A blank title is made by titlePattern, or else by the pattern's title mask (see
	 * ContractPatternManager); with no mask it is the new contract's id. With checkTitle a title
	 * used by another contract is refused. values sets further columns of the contract row (or
	 * overrides the ones above). With superId above 0 the contract is made a sub contract of it
	 * (subMode 0 - dependent balance, 1 - independent).
	 */
	public Contract createFromPattern( int patternId, String title, Calendar date, String pswd, Map<String, ColumnValue> values,
		boolean checkTitle, int superId, int subMode, String titlePattern )
		throws SQLException, BGException
	{
		ContractPattern pattern = new ContractPattern();
		if( patternId > 0 )
		{
			pattern = new ContractPatternManager( con ).getPattern( patternId );
			if( pattern == null )
			{
				throw new BGMessageException( "Шаблон с кодом " + patternId + " не найден!" );
			}
		}

		if( superId > 0 )
		{
			Contract superContract = getContractByID( superId );
			if( superContract == null )
			{
				throw new BGMessageException( "Супердоговор не найден!" );
			}
			if( superContract.isSub() )
			{
				throw new BGMessageException( "В качестве супердоговора не может выступать субдоговор!" );
			}
		}

		if( Utils.isBlankString( title ) )
		{
			String mask = Utils.notBlankString( titlePattern ) ? titlePattern : pattern.getNamePattern();
			title = ContractPatternManager.getContractTitle( con, mask, date );
		}
		if( checkTitle && Utils.notBlankString( title ) && !checkContractTitleOnDublication( 0, title ) )
		{
			throw new BGMessageException( "Договор с номером " + title + " уже существует!" );
		}

		java.sql.Date date1 = new java.sql.Date( TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)date.clone() ).getTimeInMillis() );
		java.sql.Date date2 = null;
		if( pattern.getDaysToLive() > 0 )
		{
			Calendar close = TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)date.clone() );
			close.add( Calendar.DAY_OF_MONTH, pattern.getDaysToLive() - 1 );
			date2 = new java.sql.Date( close.getTimeInMillis() );
		}

		Map<String, ColumnValue> columns = new LinkedHashMap<String, ColumnValue>();
		columns.put( "title", new ColumnValue( true, Utils.maskNull( title ) ) );
		columns.put( "comment", new ColumnValue( true, "" ) );
		columns.put( "gr", new ColumnValue( true, pattern.getGroups() ) );
		columns.put( "date1", new ColumnValue( true, date1 ) );
		columns.put( "date2", new ColumnValue( true, date2 ) );
		columns.put( "fc", new ColumnValue( true, pattern.getFc() ) );
		columns.put( "mode", new ColumnValue( true, pattern.getMode() ) );
		columns.put( "pgid", new ColumnValue( true, pattern.getParamsGroupID() ) );
		columns.put( "pfid", new ColumnValue( true, pattern.getFirmID() ) );
		columns.put( "pswd", new ColumnValue( true, Utils.maskNull( pswd ).trim() ) );
		columns.put( "status", new ColumnValue( true, pattern.getStatus() ) );
		columns.put( "status_date", new ColumnValue( true, date1 ) );
		columns.put( "title_pattern_id", new ColumnValue( true, pattern.getPatternID() ) );
		columns.put( "closesumma", new ColumnValue( true, new BigDecimal( String.valueOf( pattern.getClosesumma() ) ) ) );
		if( values != null )
		{
			for( Map.Entry<String, ColumnValue> entry : values.entrySet() )
			{
				columns.remove( entry.getKey().toLowerCase() );
				columns.put( entry.getKey(), entry.getValue() );
			}
		}

		int cid = insertContract( columns );
		if( Utils.isBlankString( title ) )
		{
			try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET title=? WHERE id=?" ) )
			{
				ps.setString( 1, String.valueOf( cid ) );
				ps.setInt( 2, cid );
				ps.executeUpdate();
			}
		}

		if( superId > 0 )
		{
			String error = addSub( superId, cid, subMode );
			if( error != null )
			{
				throw new BGMessageException( error );
			}
		}

		ModuleAndServiceManager moduleManager = new ModuleAndServiceManager( con );
		for( String mid : pattern.getModuleList() )
		{
			if( Utils.parseInt( mid, 0 ) > 0 )
			{
				moduleManager.addContractModule( cid, Utils.parseInt( mid, 0 ) );
			}
		}

		String query = "INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, '')";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( String sid : pattern.getServiceList() )
			{
				if( Utils.parseInt( sid, 0 ) > 0 )
				{
					ps.setInt( 1, cid );
					ps.setInt( 2, Utils.parseInt( sid, 0 ) );
					ps.setDate( 3, date1 );
					ps.setDate( 4, date2 );
					ps.executeUpdate();
				}
			}
		}

		// a tariff plan of the pattern is "tpid" or "tpid:pos"
		query = "INSERT INTO contract_tariff (cid, tpid, date1, date2, comment, pos, emid, eid) VALUES (?, ?, ?, ?, '', ?, 0, 0)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( String tariff : pattern.getTariffPlanList() )
			{
				String[] tpidPos = tariff.split( ":" );
				int tpid = Utils.parseInt( tpidPos[0].trim(), 0 );
				if( tpid > 0 )
				{
					ps.setInt( 1, cid );
					ps.setInt( 2, tpid );
					ps.setDate( 3, date1 );
					ps.setDate( 4, date2 );
					ps.setInt( 5, tpidPos.length > 1 ? Utils.parseInt( tpidPos[1].trim(), 0 ) : 0 );
					ps.executeUpdate();
				}
			}
		}

		query = "INSERT INTO contract_tariff_group (cid, tgid, date1, date2, comment) VALUES (?, ?, ?, ?, '')";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( Integer tgid : pattern.getTariffGroupList() )
			{
				if( tgid > 0 )
				{
					ps.setInt( 1, cid );
					ps.setInt( 2, tgid );
					ps.setDate( 3, date1 );
					ps.setDate( 4, date2 );
					ps.executeUpdate();
				}
			}
		}

		query = "INSERT INTO contract_script (cid, script_id, date1, date2) VALUES (?, ?, ?, ?)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( Integer scriptId : pattern.getScriptList() )
			{
				if( scriptId > 0 )
				{
					ps.setInt( 1, cid );
					ps.setInt( 2, scriptId );
					ps.setDate( 3, date1 );
					ps.setDate( 4, date2 );
					ps.executeUpdate();
				}
			}
		}

		ContractStatus status = new ContractStatus();
		status.setContractId( cid );
		status.setStatus( pattern.getStatus() );
		status.setDateFrom( date1 );
		status.setDateTo( date2 );
		status.setComment( "" );
		new ContractStatusManager( con ).changeStatus( status, 0 );

		new CommentPatternManager( con ).updateContractComment( cid );

		log.info( "Contract cid=" + cid + " created by pattern " + patternId );
		return getContractByID( cid );
	}

	/**
	 * Inserts the contract row with the columns' values; returns its id.
	 */
	private int insertContract( Map<String, ColumnValue> columns )
		throws SQLException
	{
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for( Map.Entry<String, ColumnValue> entry : columns.entrySet() )
		{
			if( names.length() > 0 )
			{
				names.append( ", " );
				marks.append( ", " );
			}
			names.append( '`' ).append( entry.getKey() ).append( '`' );
			if( entry.getValue().isQuoted() )
			{
				marks.append( '?' );
				Object value = entry.getValue().getValue();
				if( value instanceof Calendar )
				{
					value = new java.sql.Date( ((Calendar)value).getTimeInMillis() );
				}
				else if( value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp) )
				{
					value = new java.sql.Date( ((Date)value).getTime() );
				}
				params.add( value );
			}
			else
			{
				marks.append( entry.getValue().getValue() );
			}
		}

		String query = "INSERT INTO contract (" + names + ") VALUES (" + marks + ")";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			for( int i = 0; i < params.size(); i++ )
			{
				if( params.get( i ) == null )
				{
					ps.setNull( i + 1, java.sql.Types.VARCHAR );
				}
				else
				{
					ps.setObject( i + 1, params.get( i ) );
				}
			}
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			if( !rs.next() )
			{
				throw new SQLException( "No id given to the new contract" );
			}
			return rs.getInt( 1 );
		}
	}

	/**
	 * The subtrees of module mid (named module) of the contract's tariff plans and personal
	 * tariffs, each with the tariff's period, ordered by the tariffs' positions: the tariffs in
	 * force on date, or with wholeMonth those in force on any day of date's month.
	 */
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar date, String module, int mid, boolean wholeMonth )
	{
		Calendar from = (Calendar)date.clone();
		Calendar to = (Calendar)date.clone();
		if( wholeMonth )
		{
			from.set( Calendar.DAY_OF_MONTH, 1 );
			to.set( Calendar.DAY_OF_MONTH, to.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		}

		String query =
			"SELECT ct.date1, ct.date2, ct.pos, mtt.id FROM contract_tariff AS ct " +
			"INNER JOIN tariff_tree_link AS ttl ON ct.tpid=ttl.tpid " +
			"INNER JOIN module_tariff_tree AS mtt ON ttl.tree_id=mtt.tree_id AND mtt.mid=? " +
			"WHERE ct.cid=? AND ct.emid=0 AND ct.eid=0 AND (ct.date1 IS NULL OR ct.date1<=?) AND (ct.date2 IS NULL OR ct.date2>=?) " +
			"UNION ALL " +
			"SELECT ctl.date1, ctl.date2, ctl.pos, mtt.id FROM contract_tree_link AS ctl " +
			"INNER JOIN module_tariff_tree AS mtt ON ctl.tree_id=mtt.tree_id AND mtt.mid=? " +
			"WHERE ctl.cid=? AND (ctl.date1 IS NULL OR ctl.date1<=?) AND (ctl.date2 IS NULL OR ctl.date2>=?) " +
			"ORDER BY 3, 1";

		TariffTreeSet result = new TariffTreeSet();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			java.sql.Date sqlFrom = TimeUtils.convertCalendarToSqlDate( from );
			java.sql.Date sqlTo = TimeUtils.convertCalendarToSqlDate( to );
			for( int i = 0; i < 2; i++ )
			{
				ps.setInt( i * 4 + 1, mid );
				ps.setInt( i * 4 + 2, cid );
				ps.setDate( i * 4 + 3, sqlTo );
				ps.setDate( i * 4 + 4, sqlFrom );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				TariffModuleTree tree = TariffTreesCache.getCache().getTree( con, module, rs.getInt( 4 ) );
				if( tree != null )
				{
					result.addEntry( tree, rs.getDate( 1 ), rs.getDate( 2 ) );
				}
			}
		}
		catch( SQLException e )
		{
			// the realtime calculator takes no SQLException: a partial tariff set must not be used
			throw new IllegalStateException( "Tariff trees of cid=" + cid + " not read: " + e.getMessage(), e );
		}
		return result;
	}

	private List<Contract> readContracts( ResultSet rs )
		throws SQLException
	{
		List<Contract> result = new ArrayList<Contract>();
		while( rs.next() )
		{
			result.add( readContract( rs ) );
		}
		return result;
	}

	private Contract readContract( ResultSet rs )
		throws SQLException
	{
		Contract contract = new Contract();
		contract.setId( rs.getInt( "id" ) );
		contract.setTitle( rs.getString( "title" ) );
		contract.setComment( rs.getString( "comment" ) );
		contract.setGroups( rs.getLong( "gr" ) );
		contract.setDateFrom( rs.getDate( "date1" ) );
		contract.setDateTo( rs.getDate( "date2" ) );
		contract.setDel( rs.getInt( "del" ) );
		contract.setFc( rs.getInt( "fc" ) );
		contract.setBalanceMode( rs.getInt( "mode" ) );
		contract.setSuperId( rs.getInt( "scid" ) );
		contract.setSubMode( rs.getInt( "sub_mode" ) );
		contract.setDependSubList( rs.getString( "sub_list" ) );
		contract.setParamGroup( rs.getInt( "pgid" ) );
		contract.setFirmID( rs.getInt( "pfid" ) );
		contract.setPswd( rs.getString( "pswd" ) );
		contract.setStatus( rs.getInt( "status" ) );
		contract.setTitlePatternId( rs.getInt( "title_pattern_id" ) );
		BigDecimal limit = rs.getBigDecimal( "closesumma" );
		contract.setBalanceLimit( limit != null ? limit : BigDecimal.ZERO );
		return contract;
	}

	private static java.sql.Date toSqlDate( Date date )
	{
		return date != null ? new java.sql.Date( date.getTime() ) : null;
	}
}
