package seltevo.billing.server.contract.logon;

/**
 * A failed web logon: row of table contract_logon_error.
 */
public class ContractLogonError
	extends ContractLogonBase
{
	/** the login as it was entered */
	private String login;
	private int errorCode;
	private String requestData;

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode( int errorCode )
	{
		this.errorCode = errorCode;
	}

	public String getRequestData()
	{
		return requestData;
	}

	public void setRequestData( String requestData )
	{
		this.requestData = requestData;
	}
}
