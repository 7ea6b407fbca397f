package seltevo.billing.server.admin.bgsecure.bean;

import java.util.List;
import java.util.Map;

/**
 * Ограничения меню для одного пользователя. Ключ - "menuId" или "menuId.itemId", значение
 * TRUE - пункт скрыт, FALSE - явно показан.
 */
public class RestrictionMap
{
	private final Map<String, Boolean> userRestrictions;
	private final List<Map<String, Boolean>> groupRestrictions;

	public RestrictionMap( Map<String, Boolean> userRestrictions, List<Map<String, Boolean>> groupRestrictions )
	{
		this.userRestrictions = userRestrictions;
		this.groupRestrictions = groupRestrictions;
	}

	/**
	 * The user's own entry decides. Otherwise the groups do: a group that shows the key wins over
	 * a group that hides it, as rights from several groups add up. Null when nobody sets the key.
	 */
	public Boolean get( String key )
	{
		Boolean result = userRestrictions.get( key );
		if( result == null )
		{
			for( Map<String, Boolean> group : groupRestrictions )
			{
				Boolean value = group.get( key );
				if( value != null )
				{
					result = value;
					if( !value )
					{
						break;
					}
				}
			}
		}
		return result;
	}
}
