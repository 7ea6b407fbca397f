package ru.seltevo.common.client;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * An action that passes everything to another one; subclasses change what reaches it, for
 * example the event source.
 */
public class DelegateAction
	implements Action
{
	protected final Action action;

	public DelegateAction( Action action )
	{
		this.action = action;
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		action.actionPerformed( e );
	}

	@Override
	public Object getValue( String key )
	{
		return action.getValue( key );
	}

	@Override
	public void putValue( String key, Object value )
	{
		action.putValue( key, value );
	}

	@Override
	public void setEnabled( boolean b )
	{
		action.setEnabled( b );
	}

	@Override
	public boolean isEnabled()
	{
		return action.isEnabled();
	}

	@Override
	public void addPropertyChangeListener( PropertyChangeListener listener )
	{
		action.addPropertyChangeListener( listener );
	}

	@Override
	public void removePropertyChangeListener( PropertyChangeListener listener )
	{
		action.removePropertyChangeListener( listener );
	}
}
