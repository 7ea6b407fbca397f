package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;

/**
 * Number resource categories of module mid (table number_resource_category_&lt;mid&gt;).
 */
public class NumberResourceCategoryManager
	extends ResourceCategory.CategoryManager<NumberResourceCategory>
{
	public NumberResourceCategoryManager( Connection con, int mid )
	{
		super( con, "number_resource_category_" + mid );
	}

	@Override
	protected NumberResourceCategory newCategory()
	{
		return new NumberResourceCategory();
	}
}
