package seltevo.billing.module.services.load;

import seltevo.billing.module.services.ActionServiceConfigBase;

/**
 * Menu item of a "load" module instance: opens its configuration tab from this package's setup bundle.
 */
public class ActionServiceConfig extends ActionServiceConfigBase
{
}
