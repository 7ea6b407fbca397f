package seltevo.billing.server.admin.bgsecure.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.ListItem;

/**
 * Группа пользователей (таблица bgs_group).
 */
public class Group
	extends ListItem
{
	private String comment;
	/** маска групп договоров */
	private long contractGroups;
	/** режим проверки групп договоров: больше 0 - "И", иначе "ИЛИ" */
	private int contractGroupsMode;
	/** параметры договоров, которые группе запрещено править */
	private List<Integer> permittedContractPids = new ArrayList<Integer>();

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public long getContractGroups()
	{
		return contractGroups;
	}

	public void setContractGroups( long contractGroups )
	{
		this.contractGroups = contractGroups;
	}

	public int getContractGroupsMode()
	{
		return contractGroupsMode;
	}

	public void setContractGroupsMode( int contractGroupsMode )
	{
		this.contractGroupsMode = contractGroupsMode;
	}

	public List<Integer> getPermittedContractPids()
	{
		return permittedContractPids;
	}

	public void setPermittedContractPids( List<Integer> permittedContractPids )
	{
		this.permittedContractPids = permittedContractPids;
	}
}
