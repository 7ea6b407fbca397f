package ru.seltevo.bgbilling.client.common;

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
import seltevo.billing.module.common.BGControlPanelDateNoB;

/**
 * A period with navigation: "<" and ">" move it back or forward (by its own length, or by week,
 * month or year as chosen with the mode button), the mode button also picks the last, current or
 * next week, month or year. A step fires "period"; a date typed or picked by the user fires
 * "dateFrom" or "dateTo". Dates set by the program fire nothing. An empty date is an open end.
 */
public class BGControlPanelPeriodNavigation
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final ModelPeriod model = new ModelPeriod();
	private final BGPeriodModeButton modeButton = new BGPeriodModeButton( model );
	private final BGPrevPeriodButton prevButton = new BGPrevPeriodButton( model, modeButton );
	private final BGNextPeriodButton nextButton = new BGNextPeriodButton( model, modeButton );
	private final BGControlPanelDateNoB dateFrom = new BGControlPanelDateNoB();
	private final BGControlPanelDateNoB dateTo = new BGControlPanelDateNoB();

	public BGControlPanelPeriodNavigation()
	{
		super( new GridBagLayout() );

		prevButton.setToolTipText( "Предыдущий период" );
		nextButton.setToolTipText( "Следующий период" );
		modeButton.setToolTipText( "Режим перехода" );

		add( prevButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		add( dateFrom, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( new JLabel( "-" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 3, 0, 3 ), 0, 0 ) );
		add( dateTo, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		add( modeButton, new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
		add( nextButton, new GridBagConstraints( 5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		PropertyChangeListener step = new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				BGNavButton button = (BGNavButton)e.getSource();
				setPeriod( button.getDateFrom(), button.getDateTo() );
			}
		};
		prevButton.addPropertyChangeListener( "prevPeriod", step );
		nextButton.addPropertyChangeListener( "nextPeriod", step );
		modeButton.addPropertyChangeListener( "setCalendar", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				// Both dates are null when the mode could not give a period.
				if( modeButton.getDateFrom() != null && modeButton.getDateTo() != null )
				{
					setPeriod( modeButton.getDateFrom(), modeButton.getDateTo() );
				}
			}
		} );
		dateFrom.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				syncButtons();
				firePropertyChange( "dateFrom", e.getOldValue(), e.getNewValue() );
			}
		} );
		dateTo.addPropertyChangeListener( "date", new PropertyChangeListener()
		{
			@Override
			public void propertyChange( PropertyChangeEvent e )
			{
				syncButtons();
				firePropertyChange( "dateTo", e.getOldValue(), e.getNewValue() );
			}
		} );

		syncButtons();
	}

	private void setPeriod( Calendar from, Calendar to )
	{
		dateFrom.setDateCalendar( from );
		dateTo.setDateCalendar( to );
		syncButtons();
		firePropertyChange( "period", false, true );
	}

	/**
	 * The step buttons start from the dates shown; an open end is taken as the other end, or as
	 * today when both are open.
	 */
	private void syncButtons()
	{
		Calendar from = dateFrom.getDateCalendar();
		Calendar to = dateTo.getDateCalendar();
		Calendar today = TimeUtils.clear_HOUR_MIN_MIL_SEC( Calendar.getInstance() );
		Calendar start = from != null ? from : ( to != null ? to : today );
		Calendar end = to != null ? to : start;
		for( BGNavButton button : new BGNavButton[] { prevButton, nextButton } )
		{
			button.setDateFrom( (Calendar)start.clone() );
			button.setDateTo( (Calendar)end.clone() );
		}
	}

	/**
	 * The start of the period, or null when open.
	 */
	public Date getDateFrom()
	{
		return TimeUtils.convertCalendarToDate( dateFrom.getDateCalendar() );
	}

	/**
	 * The end of the period, or null when open.
	 */
	public Date getDateTo()
	{
		return TimeUtils.convertCalendarToDate( dateTo.getDateCalendar() );
	}

	public void setDateFrom( Date date )
	{
		dateFrom.setDateCalendar( TimeUtils.convertDateToCalendar( date ) );
		syncButtons();
	}
}
