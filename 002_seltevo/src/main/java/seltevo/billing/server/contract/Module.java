package seltevo.billing.server.contract;

import seltevo.billing.server.ModuleBase;

/**
 * The kernel's contract module: its actions' package, and the kernel's own handler of contract events.
 */
public class Module
	extends ModuleBase
{
	private static final Module instance = new Module();

	public static Module getInstance()
	{
		return instance;
	}

	@Override
	public String[] getPackages()
	{
		return new String[] { "seltevo.billing.server.contract." };
	}
}
