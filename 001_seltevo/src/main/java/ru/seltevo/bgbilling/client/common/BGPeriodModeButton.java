/*
 * A button that opens a popup of week, month and year choices, each with past, current and next
 * items. Choosing an item stores its mode and subMode here and in the shared ModelPeriod, computes
 * dateFrom and dateTo from today through the model, then fires "setCalendar". BGNavButton reads
 * getMode from this button to decide how far each step moves. Until an item is chosen, the mode
 * stays 0, and BGNavButton then shifts by the range length in days.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.common.BGException;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ru.seltevo.common.Utils;

class BGPeriodModeButton extends JButton
{
	/**
	 *Начальная дата
	 */
	private Calendar dateFrom;
	/**
	 *Конечная дата
	 */
	private Calendar dateTo;
	/**
	 * Всплывающее меню
	 */
	private JPopupMenu popup;

	/**
	 * 0 by default or after resetMode; menu items set 1 for week, 2 for month, 3 for year.
	 */
	private int mode;
	
	/**
	 * Numbered 1 to 9 across all three groups, so "current month" is 5, not 2.
	 */
	private int subMode; 
	
	ModelPeriod model;
	
	public BGPeriodModeButton(ModelPeriod model)
	{
		this.model = model;
		
		setText("-");
		
		setMargin(new Insets(0, 7, 0, 7));
		
		subMode = 0;
	
		// Must run before menuInit, which adds items to the popup created here.
		jbInit();
		
		menuInit();
	}
	
	/**
	 * <pre>Инициализация
	 * </pre>
	 */
	private void jbInit()
	{
		popup = new JPopupMenu();
		
		popup.setSize(100, 300);
		
		final JComponent th = this;

		this.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens the popup directly below the button, aligned with its left edge.
				popup.show(th,0,th.getHeight());
			}
		});
	}
	
	/**
	 * <pre>Задаем режим
	 * </pre>
	 * @param pRegeme пост операция для определения периода (следующий; текущий; предыдущий)
	 */
	public void setSubMode(int pRegeme)
	{
		subMode = pRegeme;
	}
	
	/**
	 * <pre>Возвращаем текущий режим
	 * </pre>
	 */
	public int getSubMode()
	{
		return subMode;
	}
	
	/**
	 * <pre>Задаем по умолчанию режим
	 * </pre>
	 */
	public void resetSubMode()
	{
		subMode = 0;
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
		
	private void menuInit()
	{
		ActionListener popupMenuListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					JMenuItem item = (JMenuItem) e.getSource();
					
					// The mode and subMode are pushed into the model before the dates are
					// computed, because getDateSubMode receives neither as an argument.
					int mode = Utils.parseInt(item.getName(), -1);
					setMode(mode);
					model.setMode(mode);
					
					int subMode = Utils.parseInt(item.getActionCommand(), -1);
					setSubMode(subMode);
					model.setSubMode(subMode);
					
					// Each end is computed from a fresh current time; true asks for the start of
					// the period and false for its end.
					dateFrom = model.getDateSubMode(Calendar.getInstance(), true);
					dateTo = model.getDateSubMode(Calendar.getInstance(), false);
				}
				catch (BGException ex)
				{
					// After a BGException, the dates keep their previous values, yet the event
					// after the try still fires.
					ex.printStackTrace();
				}
				
				// True and false differ, so every menu selection fires the event.
				firePropertyChange("setCalendar", true, false); //посылаем сигнал слушателям
			}
		};

		// имя пункта - режим (1 - неделя, 2 - месяц, 3 - год), команда - подрежим
		JMenu menu = new JMenu("Неделя");
		popup.add(menu);
		
			// For example, "Текущая" below gets name 1 (week) and command 2 (current).
			JMenuItem item = new JMenuItem("Прошлая");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(1));
			item.setActionCommand(String.valueOf(1));
			
			menu.add(item);
			
			item = new JMenuItem("Текущая");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(1));
			item.setActionCommand(String.valueOf(2));
			
			menu.add(item);
			
			item = new JMenuItem("Следующая");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(1));
			item.setActionCommand(String.valueOf(3));
			
			menu.add(item);
			
		menu = new JMenu("Месяц");		
		popup.add(menu);
		
			item = new JMenuItem("Прошлый");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(2));
			item.setActionCommand(String.valueOf(4));
			
			menu.add(item);
			
			item = new JMenuItem("Текущий");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(2));
			item.setActionCommand(String.valueOf(5));

			menu.add(item);
			
			item = new JMenuItem("Следующий");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(2));
			item.setActionCommand(String.valueOf(6));			
			
			menu.add(item);
			
		menu = new JMenu("Год");
		popup.add(menu);
		
			item = new JMenuItem("Прошлый");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(3));
			item.setActionCommand(String.valueOf(7));			
			
			menu.add(item);
			
			item = new JMenuItem("Текущий");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(3));
			item.setActionCommand(String.valueOf(8));	
			
			menu.add(item);
			
			item = new JMenuItem("Cледующий");
			item.addActionListener(popupMenuListener);
			item.setName(String.valueOf(3));
			item.setActionCommand(String.valueOf(9));		
			
			menu.add(item);
	}
	
	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	/**
	 * Resets only this button's mode; the mode already stored in the model is left unchanged.
	 */
	public void resetMode()
	{
		mode = 0;
	}
}
