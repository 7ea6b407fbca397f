package seltevo.billing.module.admin.groupaction;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;


import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Закрытие тарифных планов договоров: тарифы, действующие на дату закрытия, получают её датой
 * окончания.
 */
public class CloseTariff
	extends ContractGroupOperation.ContractGroupOperationItem
{
	private BGControlPanelDate date = new BGControlPanelDate();
	private BGControlPanelListSelect tariffs = new BGControlPanelListSelect();

	public CloseTariff()
	{
		super( new GridBagLayout() );
	}

	@Override
	protected void jbInit()
	{
		add( getTextArea( "Изменяется таблица contract_tariff" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		date.setBorder( new BGTitleBorder( " Дата закрытия " ) );
		add( date, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		tariffs.setBorder( new BGTitleBorder( " Тарифные планы " ) );
		tariffs.setMinimumSize( new Dimension( 180, 200 ) );
		tariffs.setPreferredSize( new Dimension( 180, 200 ) );
		add( tariffs, new GridBagConstraints( 1, 0, 1, 2, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void setData()
	{
		ClientUtils.buildList( tariffs.getList(), OpenTariff.getTariffPlans( elements ) );
	}

	@Override
	protected boolean doItemOperation( String cids )
	{
		if( Utils.isEmptyString( date.getDateString() ) )
		{
			JOptionPane.showMessageDialog( this, "Укажите дату закрытия!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "ContractGroupOperation" );
		req.setAttribute( "type", "closeTariff" );
		req.setAttribute( "cids", cids );
		req.setAttribute( "tids", tariffs.getListValues() );
		req.setAttribute( "date", date.getDateString() );

		return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
	}

	@Override
	protected String getOperationTitle()
	{
		return "Закрытие тарифных планов";
	}
}
