/*
 * Puts the global script list and GlobalScriptLogs on two tabs of one panel under the
 * "script.global" module. Forwards setData, newItem, editItem and deleteItem to whichever tab is
 * currently selected.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTabPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class GlobalScriptsTabPanel extends BGTabPanel
{
    private JTabbedPane tabPanel = new JTabbedPane();

    private GlobalScripts gs;
    
    public GlobalScriptsTabPanel( JFrame frame )
    {
        super("GlobalScripts", "Глобальные скрипты поведения");

        module = "script.global";
        parentFrame = frame;

        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

    }

    private void jbInit() throws Exception
    {
        setLayout( new GridBagLayout() );
        
        // The scripts panel is kept in a field, while the logs panel is reached only through the
        // tabbed pane.
        gs = new GlobalScripts();
        GlobalScriptLogs gsl = new GlobalScriptLogs();
        
        tabPanel.addTab( "Скрипты", gs );
        tabPanel.addTab( "Логи", gsl  );

        add( tabPanel, new GridBagConstraints( 0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0,5,5,5 ),0,0 ) );

    }

    /**
     * Casts the selected tab to BGPanel, so every tab added in jbInit must be a BGPanel or this
     * throws ClassCastException. The other three actions rely on the same cast.
     */
    public void setData()
    {
        ((BGPanel)tabPanel.getSelectedComponent()).setData();
    }

    public void newItem()
    {
        ( (BGPanel)tabPanel.getSelectedComponent() ).newItem();
    }

    public void editItem()
    {
        ( (BGPanel)tabPanel.getSelectedComponent() ).editItem();
    }

    public void deleteItem()
    {
        ( (BGPanel)tabPanel.getSelectedComponent() ).deleteItem();
    }
}
