package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

import seltevo.billing.common.TimeUtils;

/**
 * A period of two dates (dd.MM.yyyy), either of which may be empty (open). A date changed by the
 * user fires "date1" or "date2" with the previous and the new Calendar; dates set by the program
 * fire nothing.
 */
public class BGControlPanelPeriodNoB
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected BGControlPanelDateNoB date1 = new BGControlPanelDateNoB();
	protected BGControlPanelDateNoB date2 = new BGControlPanelDateNoB();
	private JLabel separator = new JLabel( "-" );

	/** The end date as it was before the user's last change of it. */
	protected Calendar previousDate2 = null;

	public BGControlPanelPeriodNoB()
	{
		super( new GridBagLayout() );

		add( date1, new GridBagConstraints( 0, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( separator, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 3, 0, 3 ), 0, 0 ) );
		add( date2, new GridBagConstraints( 2, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		date1.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				firePropertyChange( "date1", e.getOldValue(), e.getNewValue() );
			}
		} );
		date2.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				// Kept before the event goes out, so a listener can already undo the change.
				previousDate2 = (Calendar)e.getOldValue();
				firePropertyChange( "date2", e.getOldValue(), e.getNewValue() );
			}
		} );
	}

	public Date getDate1()
	{
		return TimeUtils.convertCalendarToDate( date1.getDateCalendar() );
	}

	public Date getDate2()
	{
		return TimeUtils.convertCalendarToDate( date2.getDateCalendar() );
	}

	/**
	 * The start date as dd.MM.yyyy, "" when open.
	 */
	public String getDateString1()
	{
		return date1.getDateString();
	}

	/**
	 * The end date as dd.MM.yyyy, "" when open.
	 */
	public String getDateString2()
	{
		return date2.getDateString();
	}

	public void setDateString1( String date )
	{
		date1.setDateString( date );
	}

	public void setDateString2( String date )
	{
		date2.setDateString( date );
	}

	public void setDateCalendar1( Calendar date )
	{
		date1.setDateCalendar( date );
	}

	public void setDateCalendar2( Calendar date )
	{
		date2.setDateCalendar( date );
	}

	/**
	 * Clears both dates.
	 */
	public void reset()
	{
		date1.setDateCalendar( null );
		date2.setDateCalendar( null );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		date1.setEnabled( enabled );
		date2.setEnabled( enabled );
		separator.setEnabled( enabled );
	}
}
