/*
 * Returns a single package prefix, ending in a dot, to meet the ModuleBase contract.
 */
package seltevo.billing.server.admin;

import seltevo.billing.server.ModuleBase;

public class Module extends ModuleBase
{
    @Override
    public String[] getPackages() 
    {
        String[] array = {"seltevo.billing.server.admin."};
        return array;
    }
}
