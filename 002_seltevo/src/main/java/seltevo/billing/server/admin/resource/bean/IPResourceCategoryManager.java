package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;

/**
 * IP resource categories of module mid (table ip_resource_category_&lt;mid&gt;).
 */
public class IPResourceCategoryManager
	extends ResourceCategory.CategoryManager<IPResourceCategory>
{
	public IPResourceCategoryManager( Connection con, int mid )
	{
		super( con, "ip_resource_category_" + mid );
	}

	@Override
	protected IPResourceCategory newCategory()
	{
		return new IPResourceCategory();
	}
}
