/*
 * Shows the global scripts in a table and, on the same panel, an editor for one script. A
 * CardLayout holds two cards, the table and a GlobalScriptEditor. startEdit hands a row id (or
 * "new") to the editor and switches to it; hideEditor switches back and reloads the rows from the
 * "GlobalScriptTable" action of the "script.global" module.
 */
package seltevo.billing.module.script;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор настройки скриптов
 */
public class GlobalScripts extends BGPanel
{
    /**
     * Created in the constructor before jbInit, because jbInit adds it as the "editor" card.
     */
    private GlobalScriptEditor editor = null;
    
    private CardLayout cardLayout = new CardLayout();
    private BGTable table = new BGTable();


    public GlobalScripts()
    {
        // Set first so the editor init and every Request below use this module name.
        module = "script.global"; 
        
        editor = new GlobalScriptEditor( this );
        editor.init( ShellFrame.getFrame(), module, 0 );
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        table.setHeader( rb_name, moduleDoc, "gscript" );

        setData();

        // A double click runs editItem on the currently selected row.
        table.addMouseListener( new MouseAdapter()
        {
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 )
                    editItem();
            }
        });
    }
    
    private void jbInit() throws Exception
    {
        JPanel mainPanel = new JPanel( new GridBagLayout() );
        mainPanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        setLayout( cardLayout );
        // The editor is added first, so CardLayout would show it by default; the explicit show of
        // "table" below makes the list the starting view.
        add( editor, "editor" );
        add( mainPanel, "table" );

        cardLayout.show( this, "table" );
    }
    
    private void startEdit( String id )
    {
        // The id is set before the editor loads its data, so setData reads the chosen row.
        editor.setID( id );
        cardLayout.show( this, "editor" );
        editor.setData();
    }
    
    public void hideEditor()
    {
        cardLayout.show( this, "table" );
        // Reloads the rows so the table reflects changes made while the editor was open.
        setData();
    }

    public void setData()
    {
        Request req = new Request();
        req.setModule( module );
        req.setAction( "GlobalScriptTable" );
        
        Document doc = getDocument( req );
        if( ClientUtils.checkStatus( this, doc ) == true )
        {
            table.updateData( XMLUtils.selectNode( doc, "/data/table" ) );
        }
    }

    public void newItem()
    {
        startEdit( "new" );
    }

    public void editItem()
    {
        // Null when no row id is obtained, and then no editor is opened.
        String id = ClientUtils.getRowID( this, table, "Выберите строку!" );
        if( id != null )
        {
            startEdit( id );
        }
    }

    public void deleteItem()
    {
        String id = ClientUtils.getRowID( this, table, "Выберите строку!" );

        if( id != null )
        {
            if( JOptionPane.showConfirmDialog( this, "Удалить функцию?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
                Request req = new Request();
                req.setModule( module );
                req.setAction( "DeleteGlobalScript" );
                req.setAttribute( "id", id );

                // The table is refreshed only when the delete reply passes the status check.
                if( ClientUtils.checkStatus( this, getDocument( req ) ) == true)
                {
                    setData();
                }
            }
        }
    }    
}
