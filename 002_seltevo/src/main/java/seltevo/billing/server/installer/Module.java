/*
 * Reports the installer package prefix as this module's only package.
 */
package seltevo.billing.server.installer;

import seltevo.billing.server.ModuleBase;

public class Module extends ModuleBase {

	@Override
	public String[] getPackages() {
		String[] array = { "seltevo.billing.server.installer." };
		return array;
	}

}
