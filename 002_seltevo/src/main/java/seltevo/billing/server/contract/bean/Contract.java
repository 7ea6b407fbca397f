package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

/**
 * A row of the contract table.
 */
public class Contract
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String title = "";
	private String comment = "";
	/** contract group bit mask (gr) */
	private long groups;
	private Date dateFrom;
	private Date dateTo;
	private int del;
	/** 0 - person, 1 - company */
	private int fc;
	/** balance mode (mode): 1 - debit, 0 - credit */
	private int balanceMode;
	/** scid: 0 - independent, -1 - super contract, >0 - id of the super contract */
	private int superId;
	/** sub_mode: 0 - dependent balance, 1 - independent balance */
	private int subMode;
	/** sub_list: comma separated ids of the dependent sub contracts */
	private String dependSubList = "";
	private int paramGroup;
	private int firmId;
	private String pswd = "";
	private int status;
	private int titlePatternId;
	/** closesumma: the balance limit */
	private BigDecimal balanceLimit = BigDecimal.ZERO;

	public int getID()
	{
		return id;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public long getGroups()
	{
		return groups;
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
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

	public int getDel()
	{
		return del;
	}

	public void setDel( int del )
	{
		this.del = del;
	}

	public int getFc()
	{
		return fc;
	}

	public void setFc( int fc )
	{
		this.fc = fc;
	}

	public int getBalanceMode()
	{
		return balanceMode;
	}

	public void setBalanceMode( int balanceMode )
	{
		this.balanceMode = balanceMode;
	}

	public int getSuperId()
	{
		return superId;
	}

	public void setSuperId( int superId )
	{
		this.superId = superId;
	}

	public int getSubMode()
	{
		return subMode;
	}

	public void setSubMode( int subMode )
	{
		this.subMode = subMode;
	}

	public String getDependSubList()
	{
		return dependSubList;
	}

	public void setDependSubList( String dependSubList )
	{
		this.dependSubList = dependSubList;
	}

	public int getParamGroup()
	{
		return paramGroup;
	}

	public void setParamGroup( int paramGroup )
	{
		this.paramGroup = paramGroup;
	}

	public int getFirmID()
	{
		return firmId;
	}

	public void setFirmID( int firmId )
	{
		this.firmId = firmId;
	}

	public String getPswd()
	{
		return pswd;
	}

	public void setPswd( String pswd )
	{
		this.pswd = pswd;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getTitlePatternId()
	{
		return titlePatternId;
	}

	public void setTitlePatternId( int titlePatternId )
	{
		this.titlePatternId = titlePatternId;
	}

	public BigDecimal getBalanceLimit()
	{
		return balanceLimit;
	}

	public void setBalanceLimit( BigDecimal balanceLimit )
	{
		this.balanceLimit = balanceLimit;
	}

	/** A sub contract of some super contract. */
	public boolean isSub()
	{
		return superId > 0;
	}

	/** A sub contract whose balance is kept by its super contract. */
	public boolean isDependSub()
	{
		return superId > 0 && subMode == 0;
	}

	/** Only an active contract may have its services opened in the modules. */
	public boolean statusMayByOpenInModule()
	{
		return status == ContractStatus.STATUS_ACTIVE;
	}

	/** The current status keeps the services closed. */
	public boolean statusServiceClosed()
	{
		return status != ContractStatus.STATUS_ACTIVE;
	}

	/**
	 * The status may be turned to active by a payment: "connecting" and "disconnected". Closed and
	 * suspended contracts are opened only by hand.
	 */
	public boolean statusMayBeOpen()
	{
		return status == ContractStatus.STATUS_CONNECTING || status == ContractStatus.STATUS_DISCONNECTED;
	}

	/**
	 * Money left above the balance limit at the month of time: balance - limit.
	 */
	public double getBalanceRest( Connection con, Calendar time )
	{
		BigDecimal balance = new BalanceUtils( con ).getBalance( time.getTime(), id );
		return balance.subtract( balanceLimit ).doubleValue();
	}
}
