package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import seltevo.billing.common.TimeUtils;

/**
 * A date in dd.MM.yyyy with a button that opens a CalendarDialog; an empty field is no date. A
 * date the user enters (Enter, leaving the field, the calendar) fires the property "date" with the
 * previous and the new Calendar; dates set by the program fire nothing. Text that is not a date
 * is replaced by the last date when the field is left.
 */
public class BGControlPanelDateNoB
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	protected static final String FORMAT = "dd.MM.yyyy";

	protected BGTextField field = new BGTextField( 8 );
	protected BGButton calendarButton = new BGButton( "..." );

	/** The last date set or entered, null for none. */
	private Calendar value = null;

	public BGControlPanelDateNoB()
	{
		super( new GridBagLayout() );

		field.setHorizontalAlignment( SwingConstants.CENTER );
		field.setToolTipText( "Дата в формате дд.мм.гггг" );
		calendarButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		calendarButton.setToolTipText( "Календарь" );

		add( field, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( calendarButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 2, 0, 0 ), 0, 0 ) );

		field.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				commitText();
			}
		} );
		field.addFocusListener( new FocusAdapter()
		{
			@Override
			public void focusLost( FocusEvent e )
			{
				commitText();
			}
		} );
		calendarButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				showCalendar();
			}
		} );
	}

	private void showCalendar()
	{
		commitText();
		CalendarDialog dialog = new CalendarDialog( SwingUtilities.getWindowAncestor( this ) );
		dialog.setCalendar( value );
		dialog.setLocationRelativeTo( field );
		dialog.setVisible( true );
		Calendar result = dialog.getCalendar();
		dialog.dispose();
		enter( result );
	}

	/**
	 * Takes the text as the user's date: a valid or empty text is entered, anything else is
	 * replaced by the last date.
	 */
	private void commitText()
	{
		String text = field.getText().trim();
		Calendar date = parse( text );
		if( date == null && text.length() > 0 )
		{
			Toolkit.getDefaultToolkit().beep();
			show( value );
			return;
		}
		enter( date );
	}

	/**
	 * A date chosen by the user: shown, kept and announced when it differs from the last one.
	 */
	protected void enter( Calendar date )
	{
		Calendar old = value;
		set( date );
		if( !same( old, value ) )
		{
			firePropertyChange( "date", old, value == null ? null : value.clone() );
		}
	}

	private void set( Calendar date )
	{
		value = date == null ? null : TimeUtils.clear_HOUR_MIN_MIL_SEC( (Calendar)date.clone() );
		show( value );
	}

	private void show( Calendar date )
	{
		field.setText( date == null ? "" : TimeUtils.format( date, FORMAT ) );
	}

	private static boolean same( Calendar a, Calendar b )
	{
		return a == null ? b == null : b != null && a.getTimeInMillis() == b.getTimeInMillis();
	}

	/**
	 * dd.MM.yyyy, strictly; null for an empty or wrong text.
	 */
	protected static Calendar parse( String text )
	{
		if( text == null || text.trim().length() == 0 )
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat( FORMAT );
		format.setLenient( false );
		try
		{
			Calendar result = new GregorianCalendar();
			result.setTime( format.parse( text.trim() ) );
			return result;
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	/**
	 * The date in the field (a copy), or null when the field is empty or holds no valid date.
	 */
	public Calendar getDateCalendar()
	{
		return parse( field.getText() );
	}

	/**
	 * The date as dd.MM.yyyy, or "" when there is none.
	 */
	public String getDateString()
	{
		return TimeUtils.format( getDateCalendar(), FORMAT );
	}

	public void setDateCalendar( Calendar date )
	{
		set( date );
	}

	/**
	 * Takes dd.MM.yyyy; an empty or wrong text clears the date.
	 */
	public void setDateString( String date )
	{
		set( parse( date ) );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		field.setEnabled( enabled );
		calendarButton.setEnabled( enabled );
	}
}
