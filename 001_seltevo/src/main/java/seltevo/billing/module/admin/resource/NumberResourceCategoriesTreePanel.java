package seltevo.billing.module.admin.resource;

/**
 * Tree of the number resource categories (actions NumberResourceCategory*).
 */
public class NumberResourceCategoriesTreePanel extends ResourceCategoriesTreePanel
{
	public NumberResourceCategoriesTreePanel( boolean editMode )
	{
		super( editMode );
	}

	@Override
	protected void init()
	{
		actionPrefix = "NumberResourceCategory";
		editorPanel = new CategoryEditor( actionPrefix );
	}
}
