/*
 * Reports one package prefix, with its trailing dot, through the getPackages override of
 * ModuleBase.
 */
package seltevo.billing.server.service;

import seltevo.billing.server.ModuleBase;

public class Module
	extends ModuleBase
{
	@Override
	public String[] getPackages()
	{
		return new String[] { "seltevo.billing.server.service." };
	}
}
