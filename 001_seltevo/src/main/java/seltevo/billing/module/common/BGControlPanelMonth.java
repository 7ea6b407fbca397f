package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import seltevo.billing.common.TimeUtils;

/**
 * Choice of a month: buttons for the previous and the next month, the month and the year. A month
 * chosen by the user fires "date" with the previous and the new first day of the month.
 */
public class BGControlPanelMonth
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings( "rawtypes" )
	private JComboBox month;
	private JSpinner year = new JSpinner( new SpinnerNumberModel( 2000, 1, 9999, 1 ) );
	private BGButton prev = new BGButton( "<" );
	private BGButton next = new BGButton( ">" );

	/** First day of the month shown, 00:00. */
	private Calendar value;
	private boolean updating = false;

	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public BGControlPanelMonth()
	{
		super( new GridBagLayout() );
		month = new JComboBox( TimeUtils.monthNames );
		year.setEditor( new JSpinner.NumberEditor( year, "#" ) );
		prev.setMargin( new Insets( 0, 3, 0, 3 ) );
		next.setMargin( new Insets( 0, 3, 0, 3 ) );
		prev.setToolTipText( "Предыдущий месяц" );
		next.setToolTipText( "Следующий месяц" );

		add( prev, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		add( month, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		add( year, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		add( next, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		setCalendar( new GregorianCalendar() );

		prev.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				Calendar date = getCalendar();
				date.add( Calendar.MONTH, -1 );
				enter( date );
			}
		} );
		next.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				Calendar date = getCalendar();
				date.add( Calendar.MONTH, 1 );
				enter( date );
			}
		} );
		month.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( !updating )
				{
					Calendar date = getCalendar();
					date.set( Calendar.MONTH, month.getSelectedIndex() );
					enter( date );
				}
			}
		} );
		year.addChangeListener( new ChangeListener()
		{
			@Override
			public void stateChanged( ChangeEvent e )
			{
				if( !updating )
				{
					Calendar date = getCalendar();
					date.set( Calendar.YEAR, (Integer)year.getValue() );
					enter( date );
				}
			}
		} );
	}

	private void enter( Calendar date )
	{
		Calendar old = getCalendar();
		setCalendar( date );
		if( old.getTimeInMillis() != value.getTimeInMillis() )
		{
			firePropertyChange( "date", old, getCalendar() );
		}
	}

	/**
	 * Shows the month of date, without an event.
	 */
	void setCalendar( Calendar date )
	{
		value = TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)date.clone() );
		value.set( Calendar.DAY_OF_MONTH, 1 );
		updating = true;
		month.setSelectedIndex( value.get( Calendar.MONTH ) );
		year.setValue( value.get( Calendar.YEAR ) );
		updating = false;
	}

	/**
	 * Shows the current month.
	 */
	public void setDate()
	{
		setCalendar( new GregorianCalendar() );
	}

	/**
	 * The first day of the month chosen (a copy).
	 */
	public Calendar getCalendar()
	{
		return (Calendar)value.clone();
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		month.setEnabled( enabled );
		year.setEnabled( enabled );
		prev.setEnabled( enabled );
		next.setEnabled( enabled );
	}
}
