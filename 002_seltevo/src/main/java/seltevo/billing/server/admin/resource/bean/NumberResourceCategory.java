package seltevo.billing.server.admin.resource.bean;

/**
 * A category of number resources.
 */
public class NumberResourceCategory
	extends ResourceCategory<NumberResourceCategory>
{
}
