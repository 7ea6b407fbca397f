/*
 * Provides the panel for creating, editing, running and saving a global script, with a title
 * field, a code editor, a debug switch and a hideable log area. setData loads the script from the
 * server, or a template when id is "new". Any edit enables Save. save sends the script twice:
 * first with a validate flag, which may report an error the user can accept or reject. Then, after
 * isActual checks for a newer revision saved by someone else, it sends a plain update and keeps
 * the returned revision as the new baseline. Closing offers to save pending edits, then asks
 * scriptFunctions to hide the editor.
 */
package seltevo.billing.module.script;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGComponentBorder;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGControlPanelTextArea;

public class GlobalScriptEditor extends BGPanel
{
	/**
	 * Owner of this editor; cancelPressed calls its hideEditor when the user closes.
	 */
	private GlobalScripts scriptFunctions;

	private JTextField title_TF = new JTextField();
	private BSHEditor code_TA = new BSHEditor();
	private JCheckBox debugCheckbox = new JCheckBox( "отладка" );

	private BGControlPanelTextArea logPanel = new BGControlPanelTextArea( "Результат выполнения" );

	/**
	 * Revision last loaded or saved here; isActual compares its time with the server's latest one
	 * to spot concurrent edits, and it is null for a script never saved.
	 */
	private Revision currentRevision;
	/**
	 * Its enabled state doubles as the unsaved-changes flag that cancelPressed reads.
	 */
	private JButton saveButton = new JButton();

	public GlobalScriptEditor( GlobalScripts scriptFunctions )
	{
		this.scriptFunctions = scriptFunctions;

		// A failure while building the layout is only printed, so construction still finishes with
		// a partly built panel.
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
			public void keyPressed( KeyEvent e )
			{
				// Ctrl+S inside the code pane runs the same save as the button; masking with
				// CTRL_DOWN_MASK lets other held modifiers pass.
				if( ( e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK ) > 0 && e.getKeyCode() == KeyEvent.VK_S )
					save();
			}
		} );
	}

	private void jbInit() throws Exception
	{
		JPanel paramsPanel = new JPanel();
		JPanel codePanel = new JPanel();

		this.setLayout( new GridBagLayout() );

		paramsPanel.setBorder( new BGTitleBorder( " Параметры " ) );
		paramsPanel.setLayout( new GridBagLayout() );

		codePanel.setBorder( new BGTitleBorder( " Код скрипта " ) );
		codePanel.setLayout( new GridBagLayout() );

		title_TF.setMinimumSize( new Dimension( 150, 24 ) );
		title_TF.setPreferredSize( new Dimension( 200, 24 ) );

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout( new GridBagLayout() );

		logPanel.setMinimumSize( new Dimension( 100, 100 ) );
		logPanel.setPreferredSize( new Dimension( 100, 100 ) );
		// Hidden until a debug run produces output; GridBagLayout skips invisible components, so
		// meanwhile the code panel gets all the vertical space.
		logPanel.setVisible( false );

		JButton closeLogButton = new JButton( ClientUtils.getIcon( "close_tab" ) );
		closeLogButton.setMinimumSize( new Dimension( 16, 16 ) );
		closeLogButton.setPreferredSize( new Dimension( 16, 16 ) );
		closeLogButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				logPanel.setVisible( false );
			}
		} );

		// Puts the close button into the log panel's border so the log can be dismissed in place.
		logPanel.setBorder( new BGComponentBorder( closeLogButton, logPanel, BorderFactory.createEtchedBorder(), 2, 7 ) );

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
		saveButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				save();
			}
		} );
		// Save starts disabled; the document listeners are attached only at the end of jbInit, so
		// nothing counts as changed yet.
		buttonChange( false );

		JButton executeButton = new JButton( "Выполнить скрипт" );
		executeButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				executeScript();
			}
		} );

		paramsPanel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		paramsPanel.add( title_TF, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		paramsPanel.add( executeButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		paramsPanel.add( debugCheckbox, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

		codePanel.add( code_TA, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		add( paramsPanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( codePanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		// When shown, the log shares spare height with the code panel because both rows have
		// weighty 1.0.
		add( logPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( controlPanel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

		controlPanel.add( saveButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		controlPanel.add( closeButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

		// Any insert, removal or attribute change in the title or code enables Save; programmatic
		// setText fires these too.
		DocumentListener dlistener = new DocumentListener()
		{
			@Override
			public void changedUpdate( DocumentEvent e )
			{
				buttonChange( true );
			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				buttonChange( true );
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				buttonChange( true );
			}
		};

		code_TA.getTextPane().getDocument().addDocumentListener( dlistener );
		title_TF.getDocument().addDocumentListener( dlistener );
	}

	@Override
	public void setData()
	{
		// The inherited id "new" marks a script not yet on the server, so the editor is filled
		// with a starter template instead of a fetch.
		if( id.equals( "new" ) )
		{
			title_TF.setText( "" );
			String defaultCode = "import seltevo.billing.server.util.*;\n\npublic void main( setup, con, conSlave )\n{\n\tprint( \"Hello, world!\" );\n}";

			code_TA.setText( defaultCode );
		}
		else
		{
			// A null result leaves the fields as they were.
			Script script = getLastScript();

			if( script != null )
			{
				title_TF.setText( script.getTitle() );
				code_TA.setText( script.getScript() );
				currentRevision = script.getRevision();
			}
		}

		// Loading text above fired the document listener and enabled Save; disabling it again
		// makes freshly loaded content count as unchanged.
		buttonChange( false );
	}

	private void executeScript()
	{
		// Hide any earlier output first, so a failed request doesn't leave a stale log on screen.
		logPanel.setVisible( false );

		Request req = new Request();
		req.setModule( module );
		req.setAction( "ExecuteScript" );
		req.setAttribute( "id", id );
		// The debug flag decides whether the server returns the run log in the reply.
		req.setAttribute( "debug", debugCheckbox.isSelected() );

		Document doc = getDocument( req );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			if( debugCheckbox.isSelected() )
			{
				// In debug mode the whole run log comes back in the log attribute of the /data
				// element.
				Node dataNode = XMLUtils.selectElement( doc, "/data" );

				if( dataNode != null && dataNode instanceof Element )
				{
					String tlog = ( (Element)dataNode ).getAttribute( "log" );
					logPanel.setText( tlog );
					logPanel.setVisible( true );
				}
			}
			else
			{
				// Without debug the reply only confirms the launch; output goes to the execution
				// logs.
				JOptionPane.showMessageDialog( this, "Скрипт выполняется. Результат выполнения скрипта см. в логах выполнения.", "Сообщение", JOptionPane.INFORMATION_MESSAGE );
			}
		}
	}

	/**
	 * Built fresh on each call, so save can send one request with the validate flag and a second
	 * one without it.
	 */
	private Request getUpdateRequest()
	{
		Request req = new Request();
		req.setModule( module );
		req.setAction( "UpdateGlobalScript" );
		req.setAttribute( "id", id );
		req.setAttribute( "title", title_TF.getText() );
		req.setAttribute( "code", code_TA.getText() );

		return req;
	}

	private void save()
	{
		if( Utils.isEmptyString( title_TF.getText() ) )
		{
			JOptionPane.showMessageDialog( this, "Введите название скрипта!", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}

		Request req = getUpdateRequest();
		// First pass asks the server to validate; problems come back as attributes on the reply's
		// root element.
		req.setAttribute( "validate", "1" );

		Document doc = getDocument( req );

		if( ClientUtils.checkStatus( this, doc ) )
		{
			//Проверка валидации
			Element rootNode = doc.getDocumentElement();
			String validationError = rootNode.getAttribute( "validationError" );
			if( Utils.notBlankString( validationError ) )
			{
				// A missing or unparsable position becomes -1.
				int errorLine = Utils.parseInt( rootNode.getAttribute( "validationErrorEndLine" ), -1 );
				int errorColumn = Utils.parseInt( rootNode.getAttribute( "validationErrorEndColumn" ), -1 );

				validationError += "\nСохранить скрипт?";

				//включаем подсветку
				if( JOptionPane.showConfirmDialog( this.parentFrame, validationError, "Ошибка валидации скрипта", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE ) == JOptionPane.NO_OPTION )
				{
					code_TA.select( errorLine, errorColumn, errorLine, errorColumn );
					return;
				}
				else
				{
					code_TA.select( errorLine, errorColumn, errorLine, errorColumn );
				}
			}

			// The real update is sent only if isActual allows it; declining the concurrent-change
			// prompt ends save with nothing stored.
			if( isActual() )
			{
				// A fresh request lacks the validate flag, so this call actually stores the
				// script.
				req = getUpdateRequest();
				doc = getDocument( req );
			}
			else
			{
				return;
			}

			if( ClientUtils.checkStatus( this, doc ) )
			{
				// The returned revision becomes the new baseline and id takes its id, so a "new"
				// script gets a real id that later saves and isActual checks use.
				currentRevision = XMLUtils.unmarshal( doc, "/data/revision", Revision.class );
				id = String.valueOf( currentRevision.getId() );

				buttonChange( false );
			}
		}
	}

	private void cancelPressed()
	{
		// An enabled Save means unsaved edits. The editor is hidden afterwards whatever the answer
		// and whether or not the save went through.
		if( saveButton.isEnabled() )
		{
			if( JOptionPane.showConfirmDialog( this, "Сохранить изменения?",
					"Выход", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
			{
				save();
			}
		}

		scriptFunctions.hideEditor();
	}

	/**
	 * Returns true when saving may go ahead; a new script has nothing to conflict with.
	 */
	private boolean isActual()
	{
		if( !id.equals( "new" ) )
		{
			Revision lastRevision = getLastRevision();
			// If the server's latest revision can't be read, the save is not sent.
			if( lastRevision == null )
				return false;

			Date newTime = lastRevision.getTimeRevision();
			Date oldTime = currentRevision == null ? null : currentRevision.getTimeRevision();

			// Conflict when the server has a time and the local one is missing or differs: loaded
			// at T1, another user saved at T2, compareTo gives nonzero, so the user is asked.
			// Equal times, or a null server time, pass silently.
			if( newTime != null && ( oldTime == null || oldTime.compareTo( newTime ) != 0 ) )
			{
				String message = "Скрипт был изменен " + userName( lastRevision.getUserId() ) + " пока вы правили, все равно сохранить?";

				if( JOptionPane.showConfirmDialog( this, message,
						"Контроль версий", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
				{
					return true;
				}
				else
					return false;
			}
		}
		return true;
	}

	/**
	 * Fetches the script and copies its title, code, author id and revision time from the
	 * /data/script element's attributes into a new Script; returns null for a null id or a failed
	 * request.
	 */
	private Script getLastScript()
	{
		if( id != null )
		{
			Script script = new Script();

			Request req = new Request();
			req.setModule( module );
			req.setAction( "GetGlobalScript" );
			req.setAttribute( "id", this.id );

			Document doc = getDocument( req );

			if( ClientUtils.checkStatus( this, doc ) )
			{
				Element scriptElement = XMLUtils.selectElement( doc, "/data/script" );

				script.setId( Utils.parseInt( id ) );
				script.setTitle( scriptElement.getAttribute( "title" ) );
				script.setScript( scriptElement.getAttribute( "code" ) );
				script.setUserId( Utils.parseInt( scriptElement.getAttribute( "userId" ) ) );
				// The timeRevision text is parsed with this exact pattern.
				script.setTimeRevision( TimeUtils.convertStringToDate( scriptElement.getAttribute( "timeRevision" ), "yyyy-MM-dd HH:mm:ss" ) );

				return script;
			}
		}
		return null;
	}

	/**
	 * Same action as getLastScript, but the revision flag asks for a revision bean at
	 * /data/revision.
	 */
	private Revision getLastRevision()
	{
		if( id != null )
		{
			Request req = new Request();
			req.setModule( module );
			req.setAction( "GetGlobalScript" );
			req.setAttribute( "id", this.id );
			req.setAttribute( "revision", "1" );

			Document doc = getDocument( req );

			if( ClientUtils.checkStatus( this, doc ) )
			{
				return XMLUtils.unmarshal( doc, "/data/revision", Revision.class );
			}
		}
		return null;
	}

	/**
	 * Builds "name (login)" for the conflict prompt; gives an empty string for a non-positive id
	 * or a failed lookup, and missing attributes become empty parts.
	 */
	private String userName( final int userId )
	{
		String result = "";
		if( userId > 0 )
		{
			Request request = new Request();
			request.setModule( "admin.bgsecure" );
			request.setAction( "GetUser" );
			request.setAttribute( "id", userId );
			Document doc = getContext().getDocument( request );
			if( ClientUtils.checkStatus( doc ) )
			{
				Element user = XMLUtils.selectElement( doc, "/data/user" );
				result = XMLUtils.getAttribute( user, "name", "" ) + " (" + XMLUtils.getAttribute( user, "login", "" ) + ")";
			}
		}
		return result;
	}

	/**
	 * Touches the button only when its state actually changes.
	 */
	private void buttonChange( boolean enable )
	{
		if( saveButton.isEnabled() != enable )
			saveButton.setEnabled( enable );
	}
}
