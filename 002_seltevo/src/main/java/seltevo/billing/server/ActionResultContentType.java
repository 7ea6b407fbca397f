package seltevo.billing.server;

/**
 * Формат, в котором executer отдаёт результат действия; параметр запроса contentType (ct).
 */
public enum ActionResultContentType
{
	xml,
	html,
	binary,
	jsp,
	json;

	/**
	 * True when value is this constant or a string equal to its name, as the request parameter
	 * arrives.
	 */
	public boolean isEquals( Object value )
	{
		return value != null && name().equals( value.toString() );
	}
}
