package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Back and forward through a history of texts (such as executed queries). Each step makes the
 * text it reaches the current item and calls the listener.
 */
public class BGControlPanelHistory
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int MAX_SIZE = 100;

	private List<String> history = new ArrayList<String>();
	private int current = -1;
	private ActionListener listener = null;

	private BGButton back = new BGButton( "<" );
	private BGButton forward = new BGButton( ">" );

	public BGControlPanelHistory()
	{
		super( new GridBagLayout() );
		back.setToolTipText( "Назад по истории" );
		forward.setToolTipText( "Вперёд по истории" );
		back.setMargin( new Insets( 0, 3, 0, 3 ) );
		forward.setMargin( new Insets( 0, 3, 0, 3 ) );
		add( back, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		add( forward, new GridBagConstraints( 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		back.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				step( -1 );
			}
		} );
		forward.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				step( 1 );
			}
		} );
		showState();
	}

	private void step( int delta )
	{
		int index = current + delta;
		if( index >= 0 && index < history.size() )
		{
			current = index;
			showState();
			if( listener != null )
			{
				listener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, delta < 0 ? "back" : "forward" ) );
			}
		}
	}

	private void showState()
	{
		back.setEnabled( current > 0 );
		forward.setEnabled( current >= 0 && current < history.size() - 1 );
	}

	/**
	 * Appends the text (unless it repeats the last one) and makes it the current item.
	 */
	public void addToHistory( String text )
	{
		if( history.isEmpty() || !history.get( history.size() - 1 ).equals( text ) )
		{
			history.add( text );
			if( history.size() > MAX_SIZE )
			{
				history.remove( 0 );
			}
		}
		current = history.size() - 1;
		showState();
	}

	/**
	 * The current item, or null while the history is empty.
	 */
	public String getCurrentItem()
	{
		return current >= 0 ? history.get( current ) : null;
	}

	/**
	 * The listener called after each step back or forward.
	 */
	public void setActionListener( ActionListener listener )
	{
		this.listener = listener;
	}
}
