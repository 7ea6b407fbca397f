/*
 * Sets up a tabbed configuration action for a module, differing from its parent only in tab id and
 * title.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;

/**
 * Базовый класс вызова диалога настройки модуля.
 */
public class AbstractActionModuleConfig extends AbstractActionTabbedConfig
{
    public AbstractActionModuleConfig( final String title )
    {
        super( title );
    }

    @Override
    protected String getTabId( final ActionEvent e, final Class<?> clazz, final int mid )
    {
        // With mid -3 the id is "module_config_-3". Any mid of zero or more yields the class name,
        // so those mids share one tab id.
        return mid < 0 ? "module_config_" + mid : clazz.getName();
    }

    @Override
    protected String getTitle( final ActionEvent e )
    {
        // The menu name or the default title gets the module prefix.
        return "Модуль " + super.getTitle( e );
    }
}
