package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import seltevo.billing.common.TimeUtils;

/**
 * Picks a day from a month sheet. A click on a day closes the dialog with that day; "Очистить"
 * closes it with no date (getCalendar gives null); "Отмена", Escape or closing the window keep the
 * date given to setCalendar.
 */
public class CalendarDialog
	extends JDialog
{
	private static final long serialVersionUID = 1L;

	private static final String[] DAY_NAMES = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

	/** Result: the date given to setCalendar until the user picks another one or clears it. */
	private Calendar calendar = null;
	/** First day of the month shown. */
	private Calendar shown = new GregorianCalendar();

	@SuppressWarnings( "rawtypes" )
	private JComboBox month;
	private JSpinner year = new JSpinner( new SpinnerNumberModel( 2000, 1, 9999, 1 ) );
	private JButton[] days = new JButton[42];
	private boolean updating = false;

	@SuppressWarnings( { "rawtypes", "unchecked" } )
	public CalendarDialog( Window owner )
	{
		super( owner, "Календарь" );
		setModal( true );
		month = new JComboBox( TimeUtils.monthNames );
		year.setEditor( new JSpinner.NumberEditor( year, "#" ) );

		JButton prev = new JButton( "<" );
		JButton next = new JButton( ">" );
		prev.setMargin( new Insets( 0, 4, 0, 4 ) );
		next.setMargin( new Insets( 0, 4, 0, 4 ) );
		prev.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				shown.add( Calendar.MONTH, -1 );
				showMonth();
			}
		} );
		next.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				shown.add( Calendar.MONTH, 1 );
				showMonth();
			}
		} );
		month.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( !updating )
				{
					shown.set( Calendar.MONTH, month.getSelectedIndex() );
					showMonth();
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
					shown.set( Calendar.YEAR, (Integer)year.getValue() );
					showMonth();
				}
			}
		} );

		JPanel top = new JPanel( new GridBagLayout() );
		top.add( prev, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		top.add( month, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		top.add( year, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		top.add( next, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel sheet = new JPanel( new GridLayout( 7, 7, 1, 1 ) );
		for( String name : DAY_NAMES )
		{
			sheet.add( new JLabel( name, SwingConstants.CENTER ) );
		}
		for( int i = 0; i < days.length; i++ )
		{
			final JButton day = new JButton();
			day.setMargin( new Insets( 1, 1, 1, 1 ) );
			day.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					Calendar result = (Calendar)shown.clone();
					result.set( Calendar.DAY_OF_MONTH, Integer.parseInt( day.getText() ) );
					close( result );
				}
			} );
			days[i] = day;
			sheet.add( day );
		}

		JButton today = new JButton( "Сегодня" );
		JButton clear = new JButton( "Очистить" );
		JButton cancel = new JButton( "Отмена" );
		today.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				close( TimeUtils.clear_HOUR_MIN_MIL_SEC( new GregorianCalendar() ) );
			}
		} );
		clear.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				close( null );
			}
		} );
		cancel.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );
		JPanel bottom = new JPanel( new GridLayout( 1, 3, 5, 0 ) );
		bottom.add( today );
		bottom.add( clear );
		bottom.add( cancel );

		JPanel content = new JPanel( new BorderLayout( 0, 5 ) );
		content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		content.add( top, BorderLayout.NORTH );
		content.add( sheet, BorderLayout.CENTER );
		content.add( bottom, BorderLayout.SOUTH );
		setContentPane( content );

		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel" );
		getRootPane().getActionMap().put( "cancel", new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed( ActionEvent e )
			{
				setVisible( false );
			}
		} );

		setCalendar( null );
		pack();
		setResizable( false );
		setLocationRelativeTo( owner );
	}

	/**
	 * The date the dialog opens on; null opens the current month with no day marked.
	 */
	public void setCalendar( Calendar date )
	{
		calendar = date == null ? null : (Calendar)date.clone();
		shown = new GregorianCalendar();
		if( date != null )
		{
			shown.setTime( date.getTime() );
		}
		shown = TimeUtils.clear_HOUR_MIN_MIL_SEC( shown );
		shown.set( Calendar.DAY_OF_MONTH, 1 );
		showMonth();
	}

	/**
	 * The chosen date (time of day 00:00), the date given to setCalendar when the dialog was
	 * cancelled, or null when it was cleared.
	 */
	public Calendar getCalendar()
	{
		return calendar == null ? null : (Calendar)calendar.clone();
	}

	private void close( Calendar result )
	{
		calendar = result;
		setVisible( false );
	}

	private void showMonth()
	{
		updating = true;
		month.setSelectedIndex( shown.get( Calendar.MONTH ) );
		year.setValue( shown.get( Calendar.YEAR ) );
		updating = false;

		Calendar today = new GregorianCalendar();
		// Monday is the first column: offset 0 for a month starting on Monday, 6 for Sunday.
		int offset = ( shown.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
		int length = shown.getActualMaximum( Calendar.DAY_OF_MONTH );
		for( int i = 0; i < days.length; i++ )
		{
			JButton day = days[i];
			int number = i - offset + 1;
			boolean inMonth = number >= 1 && number <= length;
			day.setVisible( inMonth );
			if( !inMonth )
			{
				day.setText( "1" );
				continue;
			}
			day.setText( String.valueOf( number ) );
			// The chosen day is bold, today is red.
			boolean marked = calendar != null && sameDay( calendar, shown, number );
			boolean isToday = sameDay( today, shown, number );
			day.setFont( day.getFont().deriveFont( marked ? Font.BOLD : Font.PLAIN ) );
			day.setForeground( isToday ? Color.RED : UIManager.getColor( "Button.foreground" ) );
			day.setToolTipText( isToday ? "Сегодня" : null );
			if( marked )
			{
				day.requestFocusInWindow();
			}
		}
	}

	private static boolean sameDay( Calendar date, Calendar monthStart, int day )
	{
		return date.get( Calendar.YEAR ) == monthStart.get( Calendar.YEAR )
			&& date.get( Calendar.MONTH ) == monthStart.get( Calendar.MONTH )
			&& date.get( Calendar.DAY_OF_MONTH ) == day;
	}
}
