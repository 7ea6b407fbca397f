package seltevo.billing.server.admin.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Пользователь системы (таблица user).
 */
public class User
{
	/** Ключ в конфигурации пользователя: 0 - не показывать пользователю ошибки прав на действия. */
	public static final String CONFIG_SHOW_PERMIT_ERRORS = "show.actions.permit.errors";

	private int id;
	private String login;
	private String name;
	private String email;
	private String description;
	/** дайджест пароля (Utils.getDigest) */
	private String password;
	private String laf;
	/** 0 - работает, 1 - заблокирован */
	private int status;
	/** строки key=value */
	private String config;
	private long contractGroups;
	private int contractGroupsMode;
	private List<Integer> permittedContractPids = new ArrayList<Integer>();
	/** привязка к договору: код параметра и его значение */
	private int contractPid;
	private int contractCid;

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Имя для списков и журналов.
	 */
	public String getTitle()
	{
		return name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getLaf()
	{
		return laf;
	}

	public void setLaf( String laf )
	{
		this.laf = laf;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	/**
	 * Статус в том виде, как его показывает клиент.
	 */
	public String getStatusString()
	{
		return status == 0 ? "работает" : "заблокирован";
	}

	public String getConfig()
	{
		return config;
	}

	public void setConfig( String config )
	{
		this.config = config;
	}

	/**
	 * Показывать ли пользователю сообщения о запрете действий. Задаётся строкой
	 * show.actions.permit.errors=0|1 в конфигурации пользователя, по умолчанию показывать.
	 */
	public boolean isShowActionsPermitErrors()
	{
		if( config != null )
		{
			for( String line : config.split( "\r?\n" ) )
			{
				int pos = line.indexOf( '=' );
				if( pos > 0 && CONFIG_SHOW_PERMIT_ERRORS.equals( line.substring( 0, pos ).trim() ) )
				{
					return Utils.parseInt( line.substring( pos + 1 ).trim(), 1 ) > 0;
				}
			}
		}
		return true;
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

	public int getContractPid()
	{
		return contractPid;
	}

	public void setContractPid( int contractPid )
	{
		this.contractPid = contractPid;
	}

	public int getContractCid()
	{
		return contractCid;
	}

	public void setContractCid( int contractCid )
	{
		this.contractCid = contractCid;
	}
}
