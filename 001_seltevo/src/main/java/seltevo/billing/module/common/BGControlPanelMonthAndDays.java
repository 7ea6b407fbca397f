package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import seltevo.billing.common.TimeUtils;

/**
 * A period inside one month: the month and the first and last day.
 */
public class BGControlPanelMonthAndDays
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final boolean wholeMonth;
	private BGControlPanelMonth month = new BGControlPanelMonth();
	private SpinnerNumberModel day1 = new SpinnerNumberModel( 1, 1, 31, 1 );
	private SpinnerNumberModel day2 = new SpinnerNumberModel( 31, 1, 31, 1 );

	/**
	 * @param wholeMonth setDate takes the whole month of the date when true, only its day when
	 * false
	 */
	public BGControlPanelMonthAndDays( boolean wholeMonth )
	{
		super( new GridBagLayout() );
		this.wholeMonth = wholeMonth;

		add( month, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( new JLabel( "с" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		add( new JSpinner( day1 ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		add( new JLabel( "по" ), new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		add( new JSpinner( day2 ), new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		month.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				// A range that ended on the last day keeps ending on the last day.
				boolean toEnd = (Integer)day2.getValue() >= (Integer)day2.getMaximum();
				fitDays( toEnd );
			}
		} );
		fitDays( true );
	}

	/**
	 * Limits the days to the length of the month shown.
	 */
	private void fitDays( boolean toEnd )
	{
		int length = month.getCalendar().getActualMaximum( Calendar.DAY_OF_MONTH );
		day1.setMaximum( length );
		day2.setMaximum( length );
		if( (Integer)day1.getValue() > length )
		{
			day1.setValue( length );
		}
		if( toEnd || (Integer)day2.getValue() > length )
		{
			day2.setValue( length );
		}
	}

	public void setDate( Calendar date )
	{
		month.setCalendar( date );
		fitDays( false );
		if( wholeMonth )
		{
			day1.setValue( 1 );
			day2.setValue( day2.getMaximum() );
		}
		else
		{
			day1.setValue( date.get( Calendar.DAY_OF_MONTH ) );
			day2.setValue( date.get( Calendar.DAY_OF_MONTH ) );
		}
	}

	/**
	 * The first day as dd.MM.yyyy.
	 */
	public String getDateString1()
	{
		return format( (Integer)day1.getValue() );
	}

	/**
	 * The last day as dd.MM.yyyy.
	 */
	public String getDateString2()
	{
		return format( (Integer)day2.getValue() );
	}

	private String format( int day )
	{
		Calendar date = month.getCalendar();
		date.set( Calendar.DAY_OF_MONTH, day );
		return TimeUtils.formatDate( date );
	}
}
