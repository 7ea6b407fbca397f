package seltevo.billing.server.load;

import seltevo.billing.server.ModuleBase;

public class Module extends ModuleBase
{
    @Override
    public String[] getPackages()
    {
        // This module reports only the single prefix seltevo.billing.server.load.
        String[] array = {"seltevo.billing.server.load."} ;

        return array ;
    }
}
