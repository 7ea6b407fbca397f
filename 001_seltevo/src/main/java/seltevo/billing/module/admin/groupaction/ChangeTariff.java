package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;


import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Смена тарифного плана: действующий на дату закрытия тариф tid1 закрывается этой датой, и с даты
 * открытия договору открывается тариф tid2.
 */
public class ChangeTariff
	extends ContractGroupOperation.ContractGroupOperationItem
{
	private BGComboBox tariffClose = new BGComboBox();
	private BGComboBox tariffOpen = new BGComboBox();
	private BGControlPanelDate dateClose = new BGControlPanelDate();
	private BGControlPanelDate dateOpen = new BGControlPanelDate();
	private JTextField comment = new JTextField();

	public ChangeTariff()
	{
		super( new GridBagLayout() );
	}

	@Override
	protected void jbInit()
	{
		add( getTextArea( "Изменяется таблица contract_tariff" ), new GridBagConstraints( 0, 0, 2, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		// The old plan ends on the close date, the new one starts on the open date (by default
		// yesterday and today).
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.add( Calendar.DAY_OF_MONTH, -1 );
		dateClose.setDateCalendar( yesterday );
		dateOpen.setDateCalendar( new GregorianCalendar() );

		JPanel closePanel = new JPanel( new GridBagLayout() );
		closePanel.setBorder( new BGTitleBorder( " Закрыть тариф " ) );
		closePanel.add( tariffClose, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		closePanel.add( dateClose, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		JPanel openPanel = new JPanel( new GridBagLayout() );
		openPanel.setBorder( new BGTitleBorder( " Открыть тариф " ) );
		openPanel.add( tariffOpen, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		openPanel.add( dateOpen, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

		add( closePanel, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( openPanel, new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		add( comment, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void setData()
	{
		ClientUtils.buildComboBox( tariffClose, OpenTariff.getTariffPlans( elements ), null );
		ClientUtils.buildComboBox( tariffOpen, OpenTariff.getTariffPlans( elements ), null );
	}

	@Override
	protected boolean doItemOperation( String cids )
	{
		int tid1 = Utils.parseInt( ClientUtils.getIDFromComboBox( tariffClose ), -1 );
		int tid2 = Utils.parseInt( ClientUtils.getIDFromComboBox( tariffOpen ), -1 );
		if( tid1 <= 0 || tid2 <= 0 )
		{
			JOptionPane.showMessageDialog( this, "Выберите тарифные планы!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return false;
		}
		if( Utils.isEmptyString( dateClose.getDateString() ) || Utils.isEmptyString( dateOpen.getDateString() ) )
		{
			JOptionPane.showMessageDialog( this, "Укажите даты закрытия и открытия!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "ContractGroupOperation" );
		req.setAttribute( "type", "changeTariff" );
		req.setAttribute( "cids", cids );
		req.setAttribute( "tid1", tid1 );
		req.setAttribute( "tid2", tid2 );
		req.setAttribute( "date1", dateClose.getDateString() );
		req.setAttribute( "date2", dateOpen.getDateString() );
		req.setAttribute( "comment", comment.getText() );

		return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
	}

	@Override
	protected String getOperationTitle()
	{
		return "Смена тарифного плана";
	}
}
