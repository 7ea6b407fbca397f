/*
 * Specializes the generic AbstractBGUPanel for ClientContext. It makes the init, build and
 * async-build hooks final and pushes the context on the async init thread around jbInit. It finds
 * its context from a parent BGPanel or BGDialog, or takes the current context when there is no
 * parent. It sends exceptions to that context and gives standard commands such as new, edit and
 * delete their icons.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.contract.ContractEditor;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;

public abstract class BGUPanel extends AbstractBGUPanel<ClientContext, BGUPanel>
{
    private static final long serialVersionUID = 1L;

    public BGUPanel()
    {
    }

    public BGUPanel( ClientContext context )
    {
        super( context );
    }

    public BGUPanel( LayoutManager layout, ClientContext context )
    {
        super( layout, context );
    }

    public BGUPanel( LayoutManager layout )
    {
        super( layout );
    }

    @Override
    protected final void init()
    {
        super.init();
    }

    @Override
    protected final void build()
    {
        super.build();
    }

    @Override
    protected final Future<BGUPanel> buildAsync()
    {
        return super.buildAsync();
    }

    /**
     * Paired with afterAsyncJbInit: the creator's context is pushed on the background thread so
     * jbInit sees it, and it is popped afterwards so it does not leak onto the pooled thread.
     */
    @Override
    protected final void beforeAsyncJbInit( ClientContext initContext )
    {
        ClientContext.push( initContext );
    }

    @Override
    protected final void afterAsyncJbInit()
    {
        ClientContext.pop();
    }

    /**
     * Any container other than BGPanel or BGDialog, when not null, yields null.
     */
    @Override
    protected final ClientContext innerGetContext( Container parent )
    {
        if( parent instanceof BGPanel )
            return ( (BGPanel) parent ).getContext();

        if( parent instanceof BGDialog )
            return ( (BGDialog) parent ).getContext();

        // With no parent yet, as before the panel is attached, the current thread's context is
        // used.
        if( parent == null )
            return ClientContext.get();

        return null;
    }

    @Override
    protected void processException( Throwable e )
    {
        // Errors are handled by whichever context getContext resolves, so the handling can vary by
        // panel.
        getContext().processException( e );
    }

    @Override
    protected void initActions()
    {
        super.initActions();
    }

    /**
     * Sets icons for new, edit, delete, move_up and move_down; other commands get no icon.
     * BGServiceConfig renames newItem, editItem and deleteItem to the first three of these names.
     */
    @Override
    protected void initAction( DefaultAction result, String command, KeyStroke stroke )
    {
        if( "new".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_add" ) );
        else if( "edit".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_edit" ) );
        else if( "delete".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_delete" ) );
        else if( "move_up".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_up" ) );
        else if( "move_down".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_down" ) );
    }

    /**
     * Applies the same icon mapping to actions made through this factory.
     */
    @Override
    protected final Action newAction( String command, String message, ActionListener l )
    {
        Action result = super.newAction( command, message, l );

        if( "new".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_add" ) );
        else if( "edit".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_edit" ) );
        else if( "delete".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_delete" ) );
        else if( "move_up".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_up" ) );
        else if( "move_down".equals( command ) )
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_down" ) );

        return result;
    }

    /**
     * For commands outside the standard set, the caller supplies the icon, which replaces any icon
     * already set.
     */
    protected final Action newAction( String command, String message, Icon icon, ActionListener l )
    {
        Action result = super.newAction( command, message, l );

        result.putValue( Action.SMALL_ICON, icon );

        return result;
    }

    @SuppressWarnings( "deprecation" )
    protected void openContract( int cid )
    {
        // Opens the contract with id cid in a new editor tab of the main frame's tabbed pane.
        ShellFrame.getFrame().getTabbedPane().addTab( new ContractEditor( ShellFrame.getFrame(), cid ) );
    }

    // по умолчанию параметр не используется
    public void setParameter( Object parameter )
    {
    }
}
