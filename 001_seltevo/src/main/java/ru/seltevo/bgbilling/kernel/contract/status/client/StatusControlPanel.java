/*
 * Form for setting a contract status: a from/to date range, a status combo, a comment and an
 * optional OK button whose clicks go to listeners added through addActionListener. The refresh
 * action fills the combo from getStatusList. That list offers up to four fixed statuses, limited
 * by the client setting "dbinfo.allow.to.change.status". Callers read the entered values through
 * the getters.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Панель установки нового статуса
 */
public class StatusControlPanel extends BGUPanel
{
	private BGControlPanelDateNoB dateFromP = new BGControlPanelDateNoB();
	private BGControlPanelDateNoB dateToP = new BGControlPanelDateNoB();
	BGUComboBox<Status> statusCb = new BGUComboBox<>(Status.class);
	private BGTextField commentTf = new BGTextField();
	private BGButton okButton = new BGButton("Выполнить");

	/**
	 * Fixed at construction; jbInit reads it only to decide whether the button is placed. The
	 * button object exists either way, so addActionListener and getOkButton still work when it is
	 * hidden.
	 */
	private boolean showOkButton;

	public StatusControlPanel(boolean showOkButton)
	{
		this.showOkButton = showOkButton;
	}

	public StatusControlPanel()
	{
		this(true);
	}

	@Override
	protected void jbInit()
	{
		this.setLayout(new GridBagLayout());

		this.add(new JLabel("С даты:"),
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(this.dateFromP,
				new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(new JLabel("по дату:"),
				new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(this.dateToP,
				new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

		this.add(this.statusCb,
				new GridBagConstraints(4, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

		this.add(new JLabel("Комментарий:"),
				new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		this.add(this.commentTf,
				new GridBagConstraints(1, 1, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

		if(this.showOkButton)
		{
			// The button sits in column 5 of the second row, to the right of the comment field,
			// which spans columns 1 to 4.
			this.add(this.okButton,
					new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}
	}

	public void addActionListener(ActionListener actionListener)
	{
		this.okButton.addActionListener(actionListener);
	}

	/**
	 * Each run rebuilds the combo data from getStatusList, so a changed client setting shows up on
	 * the next refresh.
	 */
	DefaultAction refresh = new DefaultAction("refresh", "refresh")
	{
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception
		{
			List<Status> statusList = getStatusList();
			statusCb.setData(statusList);
		}
	};

	public List<Status> getStatusList()
	{
		ClientSetup setup = ClientSetup.getInstance();

		// The setting is parsed into a set of integer status ids. An empty set means no
		// restriction, as checkAndAdd shows.
		Set<Integer> statusSet = Utils.stringToIntegerSet(setup.get("dbinfo.allow.to.change.status", null));

		List<Status> statusList = new ArrayList<Status>();

		// Candidates are checked in the fixed order 0, 2, 3, 4, and id 1 is never offered. For
		// example, a set of {2, 4} yields only "Отключить" and "Приостановить", in that order.
		checkAndAdd(statusSet, 0, "Подключить", statusList);
		checkAndAdd(statusSet, 2, "Отключить", statusList);
		checkAndAdd(statusSet, 3, "Закрыть", statusList);
		checkAndAdd(statusSet, 4, "Приостановить", statusList);

		return statusList;
	}

	private void checkAndAdd(Set<Integer> statusSet, int status, String title, List<Status> statusList)
	{
		// An empty set admits every candidate, so with the setting giving no ids all four statuses
		// are listed.
		if(statusSet.size() == 0 || statusSet.contains(status))
		{
			statusList.add(new Status(status, title));
		}
	}

	public BGButton getOkButton()
	{
		return this.okButton;
	}

	public int getStatusId()
	{
		// Requires a selected status; with nothing selected, getId would be called on null.
		Status status = statusCb.getSelectedItem();
		return status.getId();
	}

	public Date getDateFrom()
	{
		return TimeUtils.convertCalendarToDate(this.dateFromP.getDateCalendar());
	}

	public Date getDateTo()
	{
		return TimeUtils.convertCalendarToDate(this.dateToP.getDateCalendar());
	}

	public String getComment()
	{
		// Surrounding whitespace is trimmed, so a comment of only spaces comes back as an empty
		// string.
		return this.commentTf.getText().trim();
	}
}
