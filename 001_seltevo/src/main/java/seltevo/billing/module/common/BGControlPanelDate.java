package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import seltevo.billing.common.TimeUtils;

/**
 * BGControlPanelDateNoB in a " Дата " title border, optionally with buttons that move the date a
 * day back or forward.
 */
public class BGControlPanelDate
	extends BGControlPanelDateNoB
{
	private static final long serialVersionUID = 1L;

	private BGButton prevButton = new BGButton( "<" );
	private BGButton nextButton = new BGButton( ">" );

	public BGControlPanelDate()
	{
		setBorder( new BGTitleBorder( " Дата " ) );

		prevButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		nextButton.setMargin( new Insets( 0, 3, 0, 3 ) );
		prevButton.setToolTipText( "На день назад" );
		nextButton.setToolTipText( "На день вперёд" );
		prevButton.setVisible( false );
		nextButton.setVisible( false );
		add( prevButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		add( nextButton, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 2, 0, 0 ), 0, 0 ) );

		prevButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				move( -1 );
			}
		} );
		nextButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				move( 1 );
			}
		} );
	}

	/**
	 * Moves the date by days; an empty date starts from today.
	 */
	private void move( int days )
	{
		Calendar date = getDateCalendar();
		if( date == null )
		{
			date = Calendar.getInstance();
		}
		else
		{
			date.add( Calendar.DAY_OF_MONTH, days );
		}
		enter( date );
	}

	/**
	 * Shows or hides the buttons that move the date by a day.
	 */
	public void setButtonMove( boolean move )
	{
		prevButton.setVisible( move );
		nextButton.setVisible( move );
	}

	public void setDate( Date date )
	{
		setDateCalendar( TimeUtils.convertDateToCalendar( date ) );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		prevButton.setEnabled( enabled );
		nextButton.setEnabled( enabled );
	}
}
