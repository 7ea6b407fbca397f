package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A period of whole months: from the first day of one month to the last day of another. A month
 * changed by the user fires "date1" or "date2" with the previous and the new date; dates set by
 * the program fire nothing.
 */
public class BGControlPanelPeriodNoDay
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private BGControlPanelMonth month1 = new BGControlPanelMonth();
	private BGControlPanelMonth month2 = new BGControlPanelMonth();

	public BGControlPanelPeriodNoDay()
	{
		super( new GridBagLayout() );

		add( new JLabel( "с" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 5 ), 0, 0 ) );
		add( month1, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
		add( new JLabel( "по" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( month2, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		month1.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				firePropertyChange( "date1", e.getOldValue(), e.getNewValue() );
			}
		} );
		month2.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				firePropertyChange( "date2", lastDay( (Calendar)e.getOldValue() ), lastDay( (Calendar)e.getNewValue() ) );
			}
		} );
	}

	private static Calendar lastDay( Calendar date )
	{
		Calendar result = (Calendar)date.clone();
		result.set( Calendar.DAY_OF_MONTH, result.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return result;
	}

	/**
	 * The first day of the start month (a copy).
	 */
	public Calendar getDateCalendar1()
	{
		return month1.getCalendar();
	}

	/**
	 * The last day of the end month (a copy).
	 */
	public Calendar getDateCalendar2()
	{
		return lastDay( month2.getCalendar() );
	}

	public void setDateCalendar1( Calendar date )
	{
		month1.setCalendar( date );
	}

	public void setDateCalendar2( Calendar date )
	{
		month2.setCalendar( date );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		month1.setEnabled( enabled );
		month2.setEnabled( enabled );
	}
}
