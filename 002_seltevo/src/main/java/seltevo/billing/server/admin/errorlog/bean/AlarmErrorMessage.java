package seltevo.billing.server.admin.errorlog.bean;

/**
 * An alarm for the administrator. The key names the kind of problem; alarms of one key are sent
 * no more often than the sender allows.
 */
public class AlarmErrorMessage
{
	private final String key;
	private final String title;
	private final String message;

	public AlarmErrorMessage( String key, String title, String message )
	{
		this.key = key;
		this.title = title;
		this.message = message;
	}

	public String getKey()
	{
		return key;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}
}
