package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Logs of the subscribers' web cabinet for a period and contracts: the requests (the log of the
 * period's first month, filtered by a text of the query) or the successful and failed logons.
 */
public class WebLogViewer extends BGTabPanel
{
	private BGComboBox logType = new BGComboBox();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private BGTextField contracts = new BGTextField();
	private BGTextField queryFilter = new BGTextField();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGTable table = new BGTable();

	public WebLogViewer( JFrame frame )
	{
		super( "webLogViewer", "Журнал веб-запросов" );
		init( frame, "admin", 0 );
		pagePanel.setKey( getClass().getName() );
		period.setDateCalendar1( new GregorianCalendar() );
		period.setDateCalendar2( new GregorianCalendar() );
		logType.addItem( new ComboBoxItem( "query", "Запросы" ) );
		logType.addItem( new ComboBoxItem( "ok", "Успешные входы" ) );
		logType.addItem( new ComboBoxItem( "bad", "Ошибки входа" ) );

		JPanel filter = new JPanel( new GridBagLayout() );
		filter.setBorder( new BGTitleBorder( "Фильтр" ) );
		BGButton show = new BGButton( "Вывести" );
		show.addActionListener( e -> {
			pagePanel.init();
			setData();
		} );
		pagePanel.addPropertyChangeListener( e -> {
			if( e.getPropertyName().startsWith( "to" ) )
				setData();
		} );
		Object[] fields = { logType, "Период:", period, "Договоры (коды):", contracts, "Запрос содержит:", queryFilter, show, pagePanel };
		for( int i = 0; i < fields.length; i++ )
		{
			filter.add( fields[i] instanceof String ? new JLabel( (String)fields[i] ) : (Component)fields[i],
				new GridBagConstraints( i, 0, 1, 1, fields[i] instanceof BGTextField ? 1 : 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		}

		setLayout( new GridBagLayout() );
		add( filter, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void setData()
	{
		String type = ClientUtils.getIDFromComboBox( logType );
		table.setHeader( rb_name, moduleDoc, "web_" + type );
		Request request = new Request();
		request.setModule( module );
		request.setAction( "query".equals( type ) ? "WebQueryLogTable" : "WebLogonLog" );
		request.setPeriod( period.getDateString1(), period.getDateString2() );
		request.setPage( pagePanel );
		request.setAttribute( "contracts", contracts.getText() );
		request.setAttribute( "query_filter", queryFilter.getText() );
		request.setAttribute( "logType", type );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element tableElement = table.updateData( doc );
			if( tableElement != null )
				pagePanel.setPageInfo( tableElement );
		}
	}
}
