/*
 * Edits one script function (its title, chosen event types and code) using the id, module, init
 * flag and request helpers inherited from BGPanel. setData either fills a template for the id
 * "new" or loads the function by a GetFunction request, after init has filled the event-type list
 * once. Typing, or keys and clicks on the list, enable the save button, which also serves as the
 * unsaved-changes flag for closing. save sends an UpdateFunction request with validate=1, lets the
 * user stop on a validation error, compares the server's latest revision with the loaded one, then
 * sends the real update and adopts the returned revision. script_id is sent as whatever
 * setScriptID last stored.
 */
package seltevo.billing.module.script;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.CheckListener;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class FunctionEditor extends BGPanel
{
    /**
     * Owning panel, asked for isGlobalScript when the event-type list is loaded and told to hide
     * this editor when it is closed.
     */
    private ScriptFunctions scriptFunctions;
    /**
     * Sent as script_id with every update; it stays null until setScriptID is called.
     */
    private String scriptId;
    private JTextField title_TF = new JTextField();
    private BSHEditor code_TA = new BSHEditor();
    private BGControlPanelListSelect eventTypes = new BGControlPanelListSelect();
    /**
     * Revision of the version now in the editor; isActual compares its timestamp with the server's
     * latest, and each successful save replaces it with the revision the server returns.
     */
    private Revision currentRevision = new Revision();
    /**
     * Kept as a field because buttonChange toggles it; its enabled state is what cancelPressed
     * reads as "there are unsaved edits".
     */
    private javax.swing.JButton saveButton = new javax.swing.JButton();

    public FunctionEditor( ScriptFunctions scriptFunctions )
    {
        this.scriptFunctions = scriptFunctions;
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        code_TA.getTextPane().addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                // The mask test passes whenever Ctrl is held, so Ctrl+Shift+S or Ctrl+Alt+S also
                // save.
                if( (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0 )
                {
                    if( e.getKeyCode() == KeyEvent.VK_S )
                        save();
                }
            }
        } );

    }

    private void jbInit() throws Exception
    {
        JPanel jPanel1 = new JPanel();
        JPanel jPanel2 = new JPanel();

        setLayout( new GridBagLayout() );

        eventTypes.setBorder( new BGTitleBorder( " События " ) );
        jPanel1.setBorder( new BGTitleBorder( " Параметры " ) );
        jPanel1.setLayout( new GridBagLayout() );
        jPanel1.setMinimumSize( new Dimension( 300, 400 ) );
        jPanel1.setPreferredSize( new Dimension( 300, 400 ) );
        jPanel2.setBorder( new BGTitleBorder( " Код функции " ) );
        jPanel2.setLayout( new GridBagLayout() );
        title_TF.setMinimumSize( new Dimension( 150, 24 ) );
        title_TF.setPreferredSize( new Dimension( 200, 24 ) );
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout( new GridBagLayout() );
        JButton closeButton = new JButton();
        closeButton.setToolTipText( "" );
        closeButton.setText( "Закрыть" );
        closeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                cancelPressed();
            }
        } );
        saveButton.setText( "Сохранить" );
        saveButton.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( java.awt.event.ActionEvent e )
            {
                save();
            }
        } );

        // Save starts disabled; only an edit reported by the listeners below enables it.
        buttonChange( false );
        
        jPanel1.add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0), 0, 0 ) );
        jPanel1.add( title_TF, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0 ) );
        jPanel1.add( eventTypes, new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );
        jPanel2.add( code_TA, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5), 0, 0 ) );
        controlPanel.add( saveButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0), 0, 0 ) );
        controlPanel.add( closeButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5), 0, 0 ) );
        // The parameters column spans two rows with zero weight, so it keeps its 300x400 size
        // while the code panel, weighted 1.0 in both directions, takes all extra space.
        add( jPanel1 , new GridBagConstraints( 0, 0, 1, 2, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );
        add( jPanel2, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0 ) );
        // The buttons sit on row 2 across both columns, pushed to the right edge.
        add( controlPanel , new GridBagConstraints( 0, 2, 2, 1, 0.0, 0.0
                    ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5), 0, 0 ) );

        // One listener is shared by the code and title documents, so any insert, removal or
        // attribute change in either marks the function as changed.
        DocumentListener dlistener = new DocumentListener()
        {
            public void changedUpdate( DocumentEvent e )
            {
                buttonChange( true );
            }
            public void insertUpdate( DocumentEvent e )
            {
                buttonChange( true );
            }
            public void removeUpdate( DocumentEvent e )
            {
                buttonChange( true );
            }
        };

        code_TA.getTextPane().getDocument().addDocumentListener( dlistener );
        title_TF.getDocument().addDocumentListener( dlistener );

        // Event-type selections do not pass through a document, so any key press or mouse click on
        // the list marks the function as changed.
        new CheckListener( eventTypes.getList() )
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                buttonChange( true );
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                buttonChange( true );
            }
        };
    }

    @Override
    public void setData()
    {
        // The event-type list is fetched once per editor, on the first setData, and reused for
        // every function opened afterwards.
        if( !init )
        {
            init();
            init = true;
        }

        // The id "new" stands for a function not yet on the server: the title and event selections
        // are cleared and the code gets a template with an onEvent(event, setup, con, conSlave)
        // method.
        if( id.equals( "new" ) )
        {
            title_TF.setText( "" );
            String defaultCode =
                "import seltevo.billing.server.util.*;"
                +"\n"
                +"\npublic void onEvent( event, setup, con, conSlave )"
                +"\n{"
                +"\n	print( \"Hello, world!\" );"
                +"\n}";
            code_TA.setText( defaultCode );
            eventTypes.setListValues( null );
        }
        else
        {
            // For an existing id the function is loaded; if the status check fails, the fields
            // keep whatever they showed before.
            Request req = new Request();
            req.setModule( module );
            req.setAction( "GetFunction" );
            req.setAttribute( "id", id );

            Document doc = getDocument( req );

            if (ClientUtils.checkStatus(this, doc))
            {
                eventTypes.setListValues( XMLUtils.selectText( doc, "//function/@event_types" ) );
                title_TF.setText( XMLUtils.selectText( doc, "//function/@title" ) );
                code_TA.setText( ClientUtils.linesToString( XMLUtils.selectElement( doc, "//code" ) ) );
                // These three values are the baseline that isActual later checks against the
                // server's latest revision to catch edits made by someone else.
                currentRevision.setId( Utils.parseInt( id ) );
                currentRevision.setUserId( Utils.parseInt( XMLUtils.selectText( doc, "//function/@userId" ) ) );
                currentRevision.setTimeRevision( TimeUtils.convertStringToDate( XMLUtils.selectText( doc, "//function/@timeRevision" ), "yyyy-MM-dd HH:mm:ss" ) );
            }
        }

        // The setText calls above fire the document listener and enable save, so it is turned off
        // again once loading is done.
        buttonChange( false );
    }

    private void buttonChange( boolean enable )
    {
        // setEnabled is called only when the state actually differs.
        if( saveButton.isEnabled() != enable )
            saveButton.setEnabled( enable );
    }

    private void init()
    {
        Request request = new Request();
        request.setModule( module );
        request.setAction( "EventTypeList" );
        // The list of event types offered depends on the owning panel's global-script flag, so the
        // same editor shows different choices for the two kinds of function list.
        request.setAttribute( "globalScript", scriptFunctions.isGlobalScript() );

        Document doc = getDocument( request );

        if( ClientUtils.checkStatus( this, doc ) )
        {
            ClientUtils.buildList( eventTypes.getList(), XMLUtils.selectNode( doc, "//list" ), "" );
        }
    }

    /**
     * Builds the update from the current fields; save calls it twice, first adding validate=1 and
     * then for a fresh request without it.
     */
    private Request getUpdateRequest()
    {
        Request req = new Request();
        req.setModule( module );
        req.setAction( "UpdateFunction" );
        req.setAttribute( "id", id );
        req.setAttribute( "script_id", scriptId );
        req.setAttribute( "title", title_TF.getText() );
        req.setAttribute( "code", code_TA.getText() );
        req.setAttribute( "event_types", eventTypes.getListValues() );

        return req;
    }

    private void save()
    {
        // An empty title stops the save with an error dialog before any request is sent.
        if( Utils.isEmptyString( title_TF.getText() ) )
        {
            JOptionPane.showMessageDialog( this
                                           , "Введите название функции!"
                                           , "Ошибка"
                                           , JOptionPane.ERROR_MESSAGE );
            return;
        }

        Request req = getUpdateRequest();
        req.setAttribute( "validate", "1" );

        Document doc = getDocument( req );

        if( ClientUtils.checkStatus( this, doc ) )
        {
            Element rootNode = doc.getDocumentElement();

            String validationError = rootNode.getAttribute( "validationError" );
            if( Utils.notBlankString( validationError ) )
            {
                // Position of the error's end; either value becomes -1 when the attribute is
                // missing or not a number.
                int line = Utils.parseInt( rootNode.getAttribute( "validationErrorEndLine" ), -1 );
                int column = Utils.parseInt( rootNode.getAttribute( "validationErrorEndColumn" ), -1 );

                validationError = validationError + "\nСохранить скрипт?";

                // Only an explicit No stops the save; closing the dialog returns CLOSED_OPTION and
                // the save goes on.
                if( JOptionPane.showConfirmDialog( parentFrame, validationError, "Ошибка валидации скрипта", JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_OPTION ) == JOptionPane.NO_OPTION )
                {
                    // The same line and column are passed as both the start and the end of the
                    // selection, before returning or before saving anyway.
                    code_TA.select( line, column, line, column );
                    return;
                }
                code_TA.select( line, column, line, column );
            }

            // The real update is sent only when isActual allows it, so a declined conflict warning
            // leaves the server untouched.
            if (isActual())
            {
            	req = getUpdateRequest();
            	doc = getDocument(req);

            	if (ClientUtils.checkStatus(this, doc))
            	{
            		currentRevision = XMLUtils.unmarshal(doc, "/data/revision", Revision.class );
            		// The server's revision id becomes the editor id, so after a first save "new"
            		// becomes, say, "17" and later saves update that function rather than creating
            		// another.
            		this.id = String.valueOf( currentRevision.getId() );
            		buttonChange(false);
            	}
            }
        }
    }

    private void cancelPressed()
    {
        // The prompt appears only while save is enabled; the editor is hidden afterwards whichever
        // answer is given.
        if( saveButton.isEnabled() && JOptionPane.showConfirmDialog( this, "Сохранить изменения?", "Выход", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            save();
        scriptFunctions.hideEditor();
    }

    public void setScriptID( String id )
    {
        scriptId = id;
    }

    private boolean isActual()
    {
        // A new function has no server revision to conflict with, so it always passes.
        if (!id.equals("new"))
        {
            Revision sr = getLastRevision();
            if (sr == null)
            {
                // A failed revision request blocks the save.
                return false;
            }
            Date newTime = sr.getTimeRevision();
            Date oldTime = currentRevision.getTimeRevision();
            // A conflict is assumed when the server has a timestamp and the loaded one is missing
            // or differs, for example loaded 10:00:00 against server 10:05:00; a server revision
            // without a timestamp lets the save through.
            if (newTime != null && (oldTime == null || oldTime.compareTo(newTime) != 0))
            {
            	if (JOptionPane.showConfirmDialog(this
                        , "Скрипт был изменен " + userName(sr.getUserId()) + " пока вы правили, все равно сохранить?"
                        , "Контроль версий"
                        , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            	{
            		return true;
            	}
            	else
            	{
            		return false;
            	}
            }
        }
        return true;
    }

    private Revision getLastRevision()
    {
        if (id != null)
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction("GetFunction");
            req.setAttribute("id", id);
            // The revision attribute asks GetFunction for the latest revision, which is read from
            // /data/revision.
            req.setAttribute("revision", "1");

            Document doc = getDocument(req);

            if (ClientUtils.checkStatus(this, doc))
            {
                return XMLUtils.unmarshal(doc, "/data/revision", Revision.class);
            }
        }

        return null;
    }

    /**
     * Builds "name (login)" for the warning text; for a userId of zero or less, or a failed
     * request, the result stays empty, and missing attributes give empty parts such as " ()".
     */
    private String userName(int userId)
    {
        String result = "";

        if (userId > 0)
        {
            Request request = new Request();
            // The user lookup goes to the admin.bgsecure module through the context's getDocument,
            // not through this panel's own module.
            request.setModule( "admin.bgsecure" );
            request.setAction( "GetUser" );
            request.setAttribute( "id", userId );

            Document doc = getContext().getDocument( request );
            if (ClientUtils.checkStatus( doc ) )
            {
                Element user = XMLUtils.selectElement( doc, "/data/user" );
                result = XMLUtils.getAttribute( user, "name", "" ) + " (" + XMLUtils.getAttribute( user, "login", "" ) + ")";
            }
        }

        return result;
    }

}
