package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * An activation of a tariff option on a contract: active from timeFrom to timeTo (null - until
 * deactivated). deactivatedTime is when a deactivation was asked for; the option may still run
 * to timeTo after it. summa is what the activation charged (chargeId - the charge, 0 - none).
 */
public class ContractTariffOption
	implements Id
{
	private int id;
	private int contractId;
	private int optionId;
	private String optionTitle;
	private int activateModeId;
	private Date timeFrom;
	private Date timeTo;
	private Date deactivatedTime;
	private int chargeId;
	private BigDecimal summa = BigDecimal.ZERO;
	private int userId;

	@Override
	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getOptionId()
	{
		return optionId;
	}

	public void setOptionId( int optionId )
	{
		this.optionId = optionId;
	}

	public String getOptionTitle()
	{
		return optionTitle;
	}

	public void setOptionTitle( String optionTitle )
	{
		this.optionTitle = optionTitle;
	}

	public int getActivateModeId()
	{
		return activateModeId;
	}

	public void setActivateModeId( int activateModeId )
	{
		this.activateModeId = activateModeId;
	}

	public Date getTimeFrom()
	{
		return timeFrom;
	}

	public void setTimeFrom( Date timeFrom )
	{
		this.timeFrom = timeFrom;
	}

	public Date getTimeTo()
	{
		return timeTo;
	}

	public void setTimeTo( Date timeTo )
	{
		this.timeTo = timeTo;
	}

	public Date getDeactivatedTime()
	{
		return deactivatedTime;
	}

	public void setDeactivatedTime( Date deactivatedTime )
	{
		this.deactivatedTime = deactivatedTime;
	}

	public int getChargeId()
	{
		return chargeId;
	}

	public void setChargeId( int chargeId )
	{
		this.chargeId = chargeId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}

	public void setSumma( BigDecimal summa )
	{
		this.summa = summa;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}
}
