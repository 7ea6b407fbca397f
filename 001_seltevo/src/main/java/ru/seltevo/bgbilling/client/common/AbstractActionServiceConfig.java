/*
 * Opens a configuration tab built around a panel that the subclass supplies. actionPerformed takes
 * the module id from a menu action, pushes a client context, asks newPanel for content and wraps
 * it in an anonymous BGTabPanel. That tab routes its refresh (setData) and toolbar commands to the
 * wrapped panel according to the panel's type. The tab is loaded once and added to the main
 * frame's tabbed pane before the context is popped. Subclasses can change the tab id and title
 * through getTabId and getTitle.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.services.ServiceConfig;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JPanel;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Базовый класс для настройки диалога настройки сервисов либо простого списка.
 */
public abstract class AbstractActionServiceConfig
    implements ActionListener
{
    /**
     * Title used when the menu action carries no non-blank name.
     */
    protected final String title;
    /**
     * Passed on by the subclasses that build a BGServiceConfig; it defaults to "module".
     */
    protected final String prefix;

    public AbstractActionServiceConfig( final String title )
    {
        this( title, "module" );
    }

    public AbstractActionServiceConfig( final String title, final String prefix )
    {
        this.title = title;
        this.prefix = prefix;
    }

    @Override
    public void actionPerformed( final ActionEvent e )
    {
        final String rb_name = getClass().getPackage().getName() + ".setup";

        int mid = 0;
        final Object source = e.getSource();
        if( source instanceof BGMenuBar.MenuAction )
        {
            mid = ((BGMenuBar.MenuAction) source).mid;
        }

        final ClientContext ctx = new ClientContext( null, mid, -1, rb_name );
        ClientContext.push( ctx );

        // newPanel must return a component, since its class is read at once for the tab id and the
        // component is added as the tab's only child.
        final JPanel panel = newPanel( e, mid );

        final BGTabPanel tab = new BGTabPanel( getTabId( e, panel.getClass(), mid ), getTitle( e ) )
        {
            @Override
            public void setData()
            {
                // Child 0 is the panel added below; the refresh is chosen by that panel's type.
                final Component component = getComponent( 0 );
                if( component instanceof AbstractBGUPanel )
                {
                    @SuppressWarnings("unchecked")
                    final AbstractBGUPanel<?, ?> panel = (AbstractBGUPanel<?, ?>) component;
                    panel.performAction( "refresh" );
                }
                else
                if( component instanceof ServiceConfig.ServiceConfigPane )
                {
                    // A ServiceConfigPane is unwrapped. A tabbed panel gets setData, and any other
                    // panel gets its "refresh" action if its action map has one; otherwise nothing
                    // happens.
                    final JPanel panel = ((ServiceConfig.ServiceConfigPane) component).get();

                    if( panel instanceof ServiceConfigTabbedPanel )
                    {
                        ((ServiceConfigTabbedPanel)panel).setData();
                    }
                    else
                    {
                        final Action a = panel.getActionMap().get( "refresh" );
                        if( a != null )
                        {
                            a.actionPerformed( new ActionEvent( this, 0, "refresh" ) );
                        }
                    }
                }
                else
                if( component instanceof BGTabPanel )
                {
                    final BGPanel panel = (BGPanel) component;
                    panel.setData();
                }
            }

            @Override
            public void actionPerformed( final ActionEvent e )
            {
                // A BGUPanel wrapped in a ServiceConfigPane is unwrapped, so toolbar commands
                // reach it directly.
                Component component = getComponent( 0 );

                if( component instanceof ServiceConfig.ServiceConfigPane &&
                    ((ServiceConfig.ServiceConfigPane)component).get() instanceof BGUPanel )
                {
                    component = ((ServiceConfig.ServiceConfigPane)component).get();
                }

                if( component instanceof BGUPanel )
                {
                    // The toolbar names newItem, editItem and deleteItem are mapped to new, edit
                    // and delete. Any other command is passed on unchanged.
                    String command = e.getActionCommand();
                    if( "newItem".equals( command ) )
                    {
                        command = "new";
                    }
                    else if( "editItem".equals( command ) )
                    {
                        command = "edit";
                    }
                    else if( "deleteItem".equals( command ) )
                    {
                        command = "delete";
                    }
                    ((BGUPanel)component).performAction( command );
                }
                else
                if( component instanceof ServiceConfigTabbedPanel )
                {
                    ((ServiceConfigTabbedPanel)component).actionPerformed( e );
                }
                else
                if( component instanceof BGUPanel )
                {
                    ((BGUPanel)component).performAction( e.getActionCommand() );
                }
            }
        };

        tab.setLayout( new BorderLayout() );
        tab.add( panel, BorderLayout.CENTER );
        // setData runs only after the panel is added, because it looks the panel up as child 0.
        tab.setData();
        ShellFrame.getFrame().getTabbedPane().addTab( tab );

        // Pops the context pushed above, so the context is active only while the tab is being
        // built and loaded.
        ClientContext.pop();
    }

    /**
     * Returns the menu action's name when it is not blank; otherwise, or for other event sources,
     * it returns the constructor title.
     */
    protected String getTitle( final ActionEvent e )
    {
        Object source = e.getSource();
        if( source instanceof BGMenuBar.MenuAction )
        {
            if (Utils.notBlankString( ((BGMenuBar.MenuAction)source).name ))
            {
                return ((BGMenuBar.MenuAction)source).name;
            }
        }
        return title;
    }

    protected String getTabId( final ActionEvent e, final Class<?> clazz, final int mid )
    {
        // For a panel class a.B with mid -2 this gives "a.B_-2". A mid of zero or more gives just
        // the class name.
        return mid < 0 ? clazz.getName() + "_" + mid : clazz.getName();
    }

    abstract public JPanel newPanel( ActionEvent e, int mid );
}
