package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.server.admin.resource.bean.ResourceManager;

/**
 * A range of IPv4 addresses ip1..ip2 (unsigned 32-bit values). In the list of busy ranges it is
 * the used part of resource id, with the period of that use and the module item using it.
 */
public class IPResourceRange
	extends ResourceManager.Resource
{
	private long ip1;
	private long ip2;
	private int itemId;

	public long getIp1()
	{
		return ip1;
	}

	public void setIp1( long ip1 )
	{
		this.ip1 = ip1;
	}

	public long getIp2()
	{
		return ip2;
	}

	public void setIp2( long ip2 )
	{
		this.ip2 = ip2;
	}

	/**
	 * The module item using the range; 0 for a resource itself.
	 */
	public int getItemId()
	{
		return itemId;
	}

	public void setItemId( int itemId )
	{
		this.itemId = itemId;
	}
}
