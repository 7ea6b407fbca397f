package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * A tariff option: a contract may activate it when it has one of the tariff plans tariffIdSet
 * (empty - any plan) and is in one of the contract groups contractGroups (bit mask, 0 - any), all
 * options of depends are active on it and none of incompatible is. hideForWeb hides the option in
 * the web statistics; hideForContractGroups hides it for contracts of these groups, in any of them
 * (hideForContractGroupsMode 0) or in all of them (1).
 */
public class TariffOption
	extends IdTitle
{
	private Set<Integer> tariffIdSet = new LinkedHashSet<Integer>();
	private long contractGroups;
	private List<TariffOptionActivateMode> activateModeList = new ArrayList<TariffOptionActivateMode>();
	private Set<Integer> depends = new LinkedHashSet<Integer>();
	private Set<Integer> incompatible = new LinkedHashSet<Integer>();
	private boolean hideForWeb;
	private long hideForContractGroups;
	private int hideForContractGroupsMode;

	public Set<Integer> getTariffIdSet()
	{
		return tariffIdSet;
	}

	public void setTariffIdSet( Set<Integer> tariffIdSet )
	{
		this.tariffIdSet = tariffIdSet;
	}

	public long getContractGroups()
	{
		return contractGroups;
	}

	public void setContractGroups( long contractGroups )
	{
		this.contractGroups = contractGroups;
	}

	public List<TariffOptionActivateMode> getActivateModeList()
	{
		return activateModeList;
	}

	public void setActivateModeList( List<TariffOptionActivateMode> activateModeList )
	{
		this.activateModeList = activateModeList;
	}

	public Set<Integer> getDepends()
	{
		return depends;
	}

	public void setDepends( Set<Integer> depends )
	{
		this.depends = depends;
	}

	public Set<Integer> getIncompatible()
	{
		return incompatible;
	}

	public void setIncompatible( Set<Integer> incompatible )
	{
		this.incompatible = incompatible;
	}

	public boolean isHideForWeb()
	{
		return hideForWeb;
	}

	public void setHideForWeb( boolean hideForWeb )
	{
		this.hideForWeb = hideForWeb;
	}

	public long getHideForContractGroups()
	{
		return hideForContractGroups;
	}

	public void setHideForContractGroups( long hideForContractGroups )
	{
		this.hideForContractGroups = hideForContractGroups;
	}

	public int getHideForContractGroupsMode()
	{
		return hideForContractGroupsMode;
	}

	public void setHideForContractGroupsMode( int hideForContractGroupsMode )
	{
		this.hideForContractGroupsMode = hideForContractGroupsMode;
	}

	/**
	 * Options are the same when their ids are: a freshly read copy finds itself in a list.
	 */
	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof TariffOption && ((TariffOption)obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}
}
