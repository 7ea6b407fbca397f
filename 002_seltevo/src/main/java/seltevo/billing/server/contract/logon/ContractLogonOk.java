package seltevo.billing.server.contract.logon;

/**
 * A successful web logon: row of table contract_logon_ok.
 */
public class ContractLogonOk
	extends ContractLogonBase
{
	private String sessionId;
	/** column user: which password the contract logged on with */
	private String passwordType;

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public String getPasswordType()
	{
		return passwordType;
	}

	public void setPasswordType( String passwordType )
	{
		this.passwordType = passwordType;
	}
}
