package seltevo.billing.module.admin.groupaction;

import java.util.Map;

import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Открытие тарифных планов договорам
 */
public class OpenTariff
	extends ContractGroupOperation.ContractGroupOperationItem
{
	private BGControlPanelPeriod period = new BGControlPanelPeriod();
	private BGControlPanelListSelect tariffs = new BGControlPanelListSelect();
	private JTextArea comment = new JTextArea();

	public OpenTariff()
	{
		super( new GridBagLayout() );
	}

	@Override
	protected void jbInit()
	{
		add( getTextArea( "Изменяется таблица contract_tariff" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( period, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		// The start date defaults to today; the server requires it.
		period.setDateCalendar1( new GregorianCalendar() );

		tariffs.setBorder( new BGTitleBorder( " Тарифные планы " ) );
		tariffs.setMinimumSize( new Dimension( 180, 200 ) );
		tariffs.setPreferredSize( new Dimension( 180, 200 ) );
		add( tariffs, new GridBagConstraints( 1, 0, 1, 2, 0.4, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

		JPanel commentPanel = new JPanel( new GridBagLayout() );
		commentPanel.setBorder( new BGTitleBorder( " Комментарий " ) );
		commentPanel.add( new JScrollPane( comment ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		commentPanel.setMinimumSize( new Dimension( 150, 200 ) );
		commentPanel.setPreferredSize( new Dimension( 150, 200 ) );
		add( commentPanel, new GridBagConstraints( 2, 0, 1, 2, 0.6, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
	}

	@Override
	protected void setData()
	{
		ClientUtils.buildList( tariffs.getList(), getTariffPlans( elements ) );
	}

	@Override
	protected boolean doItemOperation( String cids )
	{
		if( Utils.isEmptyString( period.getDateString1() ) )
		{
			JOptionPane.showMessageDialog( this, "Укажите начало периода!", "Сообщение", JOptionPane.ERROR_MESSAGE );
			return false;
		}

		Request req = new Request();
		req.setModule( "contract" );
		req.setAction( "ContractGroupOperation" );
		req.setAttribute( "type", "openTariff" );
		req.setAttribute( "cids", cids );
		req.setAttribute( "tids", tariffs.getListValues() );
		req.setAttribute( "date1", period.getDateString1() );
		req.setAttribute( "date2", period.getDateString2() );
		req.setAttribute( "comment", comment.getText() );

		return ClientUtils.checkStatus( TransferManager.getDocument( req ) );
	}

	@Override
	protected String getOperationTitle()
	{
		return "Открытие тарифных планов";
	}

	/**
	 * Tariff plans, shared through the elements map by the tariff operations and asked from the
	 * server only while none are kept.
	 */
	static Element getTariffPlans( Map<String, Element> elements )
	{
		Element result = elements.get( "tariffPlans" );
		if( result == null )
		{
			Request req = new Request();
			req.setModule( "tariff" );
			req.setAction( "ListTariffPlans" );
			Document doc = TransferManager.getDocument( req );
			if( ClientUtils.checkStatus( doc ) )
			{
				result = XMLUtils.getElement( doc, "tariffPlans" );
				if( result != null )
				{
					elements.put( "tariffPlans", result );
				}
			}
		}
		return result;
	}
}
