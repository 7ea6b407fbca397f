package seltevo.billing.module.tariff.voice;

import seltevo.billing.module.services.ActionServiceConfigBase;

/**
 * Configuration tab of a voice module instance ("Модули" menu); its sub-tabs are listed under
 * module.tab in this package's setup bundle.
 */
public class ActionServiceConfig extends ActionServiceConfigBase
{
}
