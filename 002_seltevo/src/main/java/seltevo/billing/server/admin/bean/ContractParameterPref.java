package seltevo.billing.server.admin.bean;

/**
 * A contract parameter (contract_parameters_pref): its type (pt: 1 text, 2 address, 3 e-mail,
 * 4 contract service, 5 flag, 6 date, 7 list, 8 contract, 9 phone), title, whether the changes of
 * its values are kept (history) and the script that checks a new text value.
 */
public class ContractParameterPref
{
	private int id;
	private int type;
	private String title = "";
	private String script = "";
	private boolean history;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public void setType( int type )
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}

	public boolean isHistory()
	{
		return history;
	}

	public void setHistory( boolean history )
	{
		this.history = history;
	}
}
