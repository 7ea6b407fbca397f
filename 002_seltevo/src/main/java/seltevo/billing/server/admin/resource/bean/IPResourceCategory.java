package seltevo.billing.server.admin.resource.bean;

/**
 * A category of IP address resources.
 */
public class IPResourceCategory
	extends ResourceCategory<IPResourceCategory>
{
}
