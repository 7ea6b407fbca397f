/*
 * Lists the functions of a behaviour script in a table and edits them in a FunctionEditor on the
 * same CardLayout panel. In normal mode a combo box filled from the "ScriptList" action picks the
 * script, and its id is sent as script_id to "FunctionTable". In global mode the combo box is
 * hidden and the fixed script id "0" is used. The inherited init flag decides whether setData
 * rebuilds the combo box before loading rows.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор настройки скриптов
 */
public class ScriptFunctions extends BGTabPanel
{
    /**
     * Fixed in the constructor; true hides the script selector and pins every table load and edit
     * to script id "0".
     */
    private boolean globalScript = false;

    private JPanel jPanel2 = null;
    private FunctionEditor editor = null;
    
    private CardLayout cardLayout = new CardLayout();
    private BGTable table = new BGTable();
    private JComboBox script_CB = new JComboBox();

    /**
     * Holds the selection from before the last rebuild of script_CB, so init can restore it.
     */
    private ComboBoxItem selectedItem = new ComboBoxItem();

    public ScriptFunctions(JFrame frame, boolean globalScript)
    {
        super("ScriptFunctions", "Скрипты поведения");

        module = "script";
        parentFrame = frame;
        this.globalScript = globalScript;

	// Global mode replaces the tab title and id set by the super call.
	if (globalScript) {
	    tabTitle = "Скрипт поведения глобальных событий";
	    tabID = "GlobalScriptFunctions";
	}
        
        editor = new FunctionEditor( this );
        editor.init( frame, module, 0 );
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        
        table.setHeader( rb_name, moduleDoc, "function" );

        setData();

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
        script_CB.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Setting init first makes setData skip reloading the script list, so picking a
                // script only loads that script's functions.
                ScriptFunctions.this.init = true;
                setData();
            }
        });
        
        jPanel2 = new JPanel( new GridBagLayout() );
        jPanel2.setBorder( new BGTitleBorder(" Скрипт поведения ") );
        jPanel2.add( script_CB, new GridBagConstraints( 0,0,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0,5,5,5 ),0,0 ) );

        // hide for globalScripts editor
        jPanel2.setVisible(!globalScript);

        JPanel jPanel1 = new JPanel( new GridBagLayout() );
        jPanel1.add( jPanel2, new GridBagConstraints( 0,0,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0 ),0,0 ) );
        jPanel1.add( new JScrollPane( table ), new GridBagConstraints( 0,1,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5,5,5,5 ),0,0 ) );

        setLayout( cardLayout );
        add( editor, "editor" );
        add( jPanel1, "table" );

        cardLayout.show( this, "table" );
    }
    
    private void startEdit( String id )
    {
        ComboBoxItem scriptItem = (ComboBoxItem)script_CB.getSelectedItem();
	// In normal mode with no script selected, nothing happens and the table stays shown. Global
	// mode needs no selection.
	if (scriptItem != null || globalScript) {
	    editor.setID(id);
	    if (globalScript)
		editor.setScriptID("0");
	    else
		editor.setScriptID((String) scriptItem.getObject());
	    cardLayout.show(this, "editor");
	    editor.setData();
	}
    }

    
    public void hideEditor()
    {
        cardLayout.show( this, "table" );
        setData();
    }

    public void setData()
    {
	String scriptId = null;

	if (globalScript) {
	    scriptId = "0";
	} else {
	    // When init is false, the script list is fetched again before the rows are loaded.
	    if (!init) {
		init();
		init = true;
	    }

	    ComboBoxItem scriptItem = (ComboBoxItem)script_CB.getSelectedItem();
	    // With an empty combo box, scriptId stays null, no table request is sent, and the old rows
	    // remain.
	    if (scriptItem != null) {
		scriptId = (String)scriptItem.getObject();
	    }
	}

	if (scriptId != null) {
	    Request req = new Request();
	    req.setModule(module);
	    req.setAction("FunctionTable");
	    req.setAttribute("script_id", scriptId);
            
	    Document doc = getDocument(req);
	    if (ClientUtils.checkStatus(this, doc) == true) {
		table.updateData(XMLUtils.selectNode(doc, "/data/table"));
	    }
	}
    
	// Reset in both modes, so the next outside call to setData rebuilds the script list unless the
	// combo box listener sets the flag first.
	init = false;
    }

    
    private void init()
    {
        // Remembers the current choice before the rebuild; it is null while the combo box is still
        // empty.
        selectedItem = (ComboBoxItem)script_CB.getSelectedItem();
        
        Request req = new Request();
        req.setModule( module );        
        
        req.setAction( "ScriptList" );
        Document doc = getDocument( req );
        if( ClientUtils.checkStatus( this, doc ) == true )
            ClientUtils.buildComboBox( script_CB, XMLUtils.selectNode( doc, "/data/list" ), "" );
        
        if( selectedItem != null )
        {
            // Reselects the item whose object equals the remembered script id. For example, if
            // script "5" was chosen before the rebuild, it stays chosen. If nothing matches, the
            // selection left by buildComboBox is kept.
            for( int i=0; i<script_CB.getItemCount(); i++ )
                if( selectedItem.getObject().equals( ((ComboBoxItem)script_CB.getItemAt( i )).getObject() ) )
                {
                    script_CB.setSelectedIndex( i );
                    break;
                }

            return;
        }              
    }

    public void newItem()
    {
        startEdit( "new" );
    }

    public void editItem()
    {
        String id = ClientUtils.getRowID( this, table, "Выберите строку!" );
        if( id != null )
            startEdit( id );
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
                req.setAction( "DeleteFunction" );
                req.setAttribute( "id", id );

                // Refreshes the function list only after the delete reply passes the status check.
                if( ClientUtils.checkStatus( this, getDocument( req ) ) == true)
                {
                    setData();
                }
            }
        }
    }
    
    public boolean isGlobalScript() {
	return globalScript;
    }
}
