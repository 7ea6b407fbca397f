/*
 * A button that moves a date range one step back or forward when clicked, by the mode currently
 * chosen on the linked BGPeriodModeButton. The click handler reads that mode, recomputes dateFrom
 * and dateTo through the shared ModelPeriod, then fires a property change so listeners can read
 * the new range through the getters. Subclasses supply the direction and the property name, so
 * this class is used only through them.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JButton;

class BGNavButton extends JButton
{
	/**
	 * Both ends start at the current moment; each click replaces them, and the setters replace the
	 * stored references directly.
	 */
	protected Calendar dateFrom;
	protected Calendar dateTo;
	protected final ModelPeriod model;
	/**
	 * Stays false unless a subclass constructor sets it after the super call returns.
	 */
	protected boolean forward;
	/**
	 * Null here until a subclass assigns it.
	 */
	protected String propertyName;
	protected BGPeriodModeButton modeButton;
	
	
	public BGNavButton(ModelPeriod model, BGPeriodModeButton modeButton)
	{
		this.model = model;
		this.modeButton = modeButton;
		setMargin(new Insets(0, 5, 0, 5));


		dateFrom = Calendar.getInstance();
		dateTo = Calendar.getInstance();
		
		jbInit();
	}
	
	/**
	 * <pre>Устанавливаем начальную дату
	 * </pre>
	 * @param dateFrom Начальная дата
	 */
	public void setDateFrom(Calendar dateFrom)
	{
		this.dateFrom = dateFrom;
	}
	
	/**
	 * <pre>Устанавливаем конечную дату
	 * </pre>
	 * @param dateTo Конечная дата
	 */
	public void setDateTo(Calendar dateTo)
	{
		this.dateTo = dateTo;
	}
	
	/**
	 * <pre>Возвращаем начальную дату
	 * </pre>
	 * @return dateFrom Начальная дата
	 */
	public Calendar getDateFrom()
	{
		return dateFrom;
	}
	
	/**
	 * <pre>Возвращаем конечную дату
	 * </pre>
	 * @return dateTo Конечная дата
	 */
	public Calendar getDateTo()
	{
		return dateTo;
	}
	
	/**
	 * <pre>Действие
	 * </pre>
	 */
	protected void jbInit()
	{
		this.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					switch (modeButton.getMode())
					{
						// сдвиг на длину периода в днях
						case 0:
							// Both ends move by the same delta, so the range keeps its length.
							int delta = TimeUtils.daysDelta(dateFrom,dateTo) + 1;
						
							dateFrom = model.daysOperation(dateFrom, forward, delta);
			
							dateTo = model.daysOperation(dateTo, forward, delta);
							break;
						
						// неделя
						case 1:
							// The mode itself is not passed: the model receives it through setMode
							// in BGPeriodModeButton, and true or false picks the start or end of
							// the period.
							dateFrom = model.getDateToMode(dateFrom, forward, true);
			
							dateTo = model.getDateToMode(dateTo, forward, false);
							break;
							
						// месяц
						case 2:
							dateFrom = model.getDateToMode(dateFrom, forward, true);
			
							dateTo = model.getDateToMode(dateTo, forward, false);
							break;
							
						// год
						case 3:
							dateFrom = model.getDateToMode(dateFrom, forward, true);
			
							dateTo = model.getDateToMode(dateTo, forward, false);
							break;

						// An unparsed mode such as -1 leaves the dates unchanged, but the event
						// below still fires.
						default:
							break;
					}
					
					// The old and new values differ, so the event fires on every click that
					// completes without a BGException.
					firePropertyChange(propertyName, true, false); //посылаем сигнал слушателям
				}
				catch (BGException ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
}
