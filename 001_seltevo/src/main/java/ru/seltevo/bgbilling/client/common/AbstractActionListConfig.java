/*
 * Opens a service-configuration tab in list form when a menu action fires. It reads the module id
 * from the menu action and pushes a client context while the tab is built. It then creates a
 * BGServiceConfig with its last flag false, loads its data, adds it to the main frame's tabbed
 * pane and pops the context. The panel factory is final and returns null, because this action
 * builds its tab itself.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.ShellFrame;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

/**
 * Действие для вызова диалога редактирования простого списка с автоматическим
 * открытием новой вкладки.
 */
public class AbstractActionListConfig
    extends AbstractActionServiceConfig
{
    public AbstractActionListConfig( String title )
    {
        super( title );
    }

    public AbstractActionListConfig( String title, String prefix )
    {
        super( title, prefix );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // The bundle name comes from the concrete subclass's package, so package a.b gives
        // "a.b.setup".
        String rb_name = getClass().getPackage().getName() + ".setup";

        int mid = 0;
        final Object source = e.getSource();
        if( source instanceof BGMenuBar.MenuAction )
        {
            mid = ((BGMenuBar.MenuAction) source).mid;
        }

        final ClientContext ctx = new ClientContext( null, mid, -1, rb_name );
        ClientContext.push( ctx );

        // The tab id is derived from the action class itself, since no panel exists. The trailing
        // false is the only difference from AbstractActionTabbedConfig.
        final BGServiceConfig tab = new BGServiceConfig( mid, rb_name, prefix, getTabId( e, getClass(), mid ), false );
        tab.setTabTitle( getTitle( e ) );
        tab.setData();
        ShellFrame.getFrame().getTabbedPane().addTab( tab );

        ClientContext.pop();
    }

    @Override
    public final JPanel newPanel( final ActionEvent e, final int mid )
    {
        return null;
    }
}
