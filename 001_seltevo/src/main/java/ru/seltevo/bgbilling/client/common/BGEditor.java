package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.BGUAction;

/**
 * Holds forms on top of each other and shows one at a time. A form opens itself with the action
 * "open" (AbstractBGUPanel.performActionOpen), which it finds in the parent of its action map,
 * and closes with "close". While a form is open the editor is in edit mode and shows the buttons
 * for the form's "ok" and "close" actions. Outside edit mode the editor shows its default form
 * (e.g. a table), or hides itself when it has none.
 * <p>
 * Events: the property "edit" (old and new edit mode); listeners added with
 * addActionListener("ok" or "delete", ...) are called after a form's "ok" or "delete" action has
 * run.
 * <p>
 * BGUPanel forms are built when added, so their actions can be performed through the editor at
 * once (performAction looks in the editor's action map, then in its forms).
 */
public class BGEditor
	extends BGUPanel
{
	private static final long serialVersionUID = 1L;

	private final String defaultForm;
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cards = new JPanel( cardLayout );
	private final JPanel buttons = new JPanel( new GridBagLayout() );
	private final JButton okButton = new JButton();
	private final JButton closeButton = new JButton();

	private final Map<String, JComponent> forms = new HashMap<String, JComponent>();
	private final Map<String, List<ActionListener>> listeners = new HashMap<String, List<ActionListener>>();
	private JComponent current = null;
	private boolean edit = false;

	public BGEditor()
	{
		this( null );
	}

	/**
	 * @param defaultForm name of the form shown outside edit mode
	 */
	public BGEditor( String defaultForm )
	{
		super( new BorderLayout() );
		this.defaultForm = defaultForm;

		buttons.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		buttons.add( okButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
		buttons.add( closeButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
		buttons.setVisible( false );
		// Added first, so it is called after the form's action that setAction puts on the button.
		okButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				fireAction( "ok" );
			}
		} );

		add( cards, BorderLayout.CENTER );
		add( buttons, BorderLayout.SOUTH );

		BGUAction.newAction( this, "close", "Отмена", new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				closeForm();
			}
		} );
	}

	@Override
	protected void jbInit()
	{
		// Everything is laid out in the constructor, so forms can be added before the editor is
		// shown.
	}

	/**
	 * Adds a form under its component name.
	 */
	public void addForm( JComponent form )
	{
		addForm( form, form.getName() );
	}

	public void addForm( final JComponent form, final String name )
	{
		// The form's "open" shows this form; "close" and the rest come from the editor's map.
		ActionMap formParent = new ActionMap();
		formParent.put( "open", new AbstractAction( "open" )
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e )
			{
				openForm( name );
			}
		} );
		formParent.setParent( getActionMap() );
		form.getActionMap().setParent( formParent );

		forms.put( name, form );
		if( form instanceof BGUPanel )
		{
			// Built here rather than when shown, see AbstractBGUPanel.
			form.putClientProperty( BGEditor.class, Boolean.TRUE );
		}
		cards.add( form, name );
		if( form instanceof BGUPanel )
		{
			( (BGUPanel)form ).build();
		}

		if( !edit && name.equals( defaultForm ) )
		{
			cardLayout.show( cards, name );
		}
		else if( !edit && defaultForm == null )
		{
			setVisible( false );
		}
	}

	private void openForm( String name )
	{
		current = forms.get( name );
		cardLayout.show( cards, name );

		Action ok = current.getActionMap().get( "ok" );
		okButton.setAction( ok );
		okButton.setVisible( ok != null );
		closeButton.setAction( current.getActionMap().get( "close" ) );
		buttons.setVisible( true );

		setVisible( true );
		setEdit( true );
		relayout();
	}

	private void closeForm()
	{
		if( !edit )
		{
			return;
		}
		current = null;
		okButton.setAction( null );
		closeButton.setAction( null );
		buttons.setVisible( false );
		if( defaultForm != null && forms.containsKey( defaultForm ) )
		{
			cardLayout.show( cards, defaultForm );
		}
		else
		{
			setVisible( false );
		}
		setEdit( false );
		relayout();
	}

	private void relayout()
	{
		Container parent = getParent();
		( parent != null ? parent : this ).revalidate();
		repaint();
	}

	private void setEdit( boolean edit )
	{
		boolean old = this.edit;
		this.edit = edit;
		firePropertyChange( "edit", old, edit );
	}

	/**
	 * True while a form is open.
	 */
	public boolean isEdit()
	{
		return edit;
	}

	/**
	 * Adds a listener called after a form's action with this command ("ok" or "delete") has run.
	 */
	public void addActionListener( String command, ActionListener listener )
	{
		List<ActionListener> list = listeners.get( command );
		if( list == null )
		{
			list = new ArrayList<ActionListener>();
			listeners.put( command, list );
		}
		list.add( listener );
	}

	private void fireAction( String command )
	{
		List<ActionListener> list = listeners.get( command );
		if( list != null )
		{
			ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command );
			for( ActionListener listener : new ArrayList<ActionListener>( list ) )
			{
				listener.actionPerformed( event );
			}
		}
	}

	@Override
	public boolean performAction( String name, String command )
	{
		return super.performAction( name, command );
	}

	@Override
	public boolean performAction( Object source, String name, String command )
	{
		boolean result = super.performAction( source, name, command );
		if( result && ( "ok".equals( name ) || "delete".equals( name ) ) )
		{
			fireAction( name );
		}
		return result;
	}
}
