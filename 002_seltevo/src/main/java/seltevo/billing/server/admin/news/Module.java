package seltevo.billing.server.admin.news;

import seltevo.billing.server.ModuleBase;

/**
 * Точка входа бизнес-логических классов новостного модуля.
 */
public class Module
    extends ModuleBase
{
    public Module()
    {
        super();
    }

    /**
     *  Возвращает название пакетов, из которых необходимо читать Action обработчики.
     */
    @Override
    public String[] getPackages()
    {
        // Action handler classes are read from packages under this prefix; only this one prefix is
        // listed.
        return new String[] { "seltevo.billing.server.news." };
    }
}
