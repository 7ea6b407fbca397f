package seltevo.billing.module.admin.resource;

public class NumberResourceUseHistory extends ResourceUseHistory
{
	public NumberResourceUseHistory()
	{
		super( "NumberResourceUseHistory", "number_resource_use" );
	}
}
