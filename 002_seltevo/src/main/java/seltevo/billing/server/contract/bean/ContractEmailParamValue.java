package seltevo.billing.server.contract.bean;

/**
 * Value of an e-mail parameter of a contract (a row of contract_parameter_type_3): the addresses,
 * one a line, and the addressee's name.
 */
public class ContractEmailParamValue
{
	private int id;
	private String email = "";
	private String name = "";

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	/** The addresses as stored, one a line. */
	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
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
	 * The addresses as one recipient list, comma separated ("a@x.ru,b@y.ru"); blank lines are
	 * dropped.
	 */
	public String getEmailVector()
	{
		StringBuilder result = new StringBuilder();
		if( email != null )
		{
			for( String line : email.split( "[\r\n]+" ) )
			{
				line = line.trim();
				if( line.length() > 0 )
				{
					if( result.length() > 0 )
					{
						result.append( ',' );
					}
					result.append( line );
				}
			}
		}
		return result.toString();
	}

	@Override
	public String toString()
	{
		return getEmailVector();
	}
}
