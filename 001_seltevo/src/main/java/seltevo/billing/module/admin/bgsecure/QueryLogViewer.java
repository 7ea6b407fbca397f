package seltevo.billing.module.admin.bgsecure;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Operators' query log: who sent which action, on which contract, with which parameters, for a
 * period (the log of the period's first month), a user, contracts and a logged parameter.
 */
public class QueryLogViewer extends BGTabPanel
{
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private BGComboBox users = new BGComboBox();
	private BGTextField contracts = new BGTextField();
	private BGTextField parameter = new BGTextField();
	private BGTextField value = new BGTextField();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGTable table = new BGTable();

	public QueryLogViewer( JFrame frame )
	{
		super( "queryLogViewer", "Журнал запросов" );
		init( frame, "admin.bgsecure", 0 );
		table.setHeader( rb_name, moduleDoc, "query_log" );
		pagePanel.setKey( getClass().getName() );
		period.setDateCalendar1( new GregorianCalendar() );
		period.setDateCalendar2( new GregorianCalendar() );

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
		Object[] fields = { "Период:", period, "Пользователь:", users, "Договоры (коды):", contracts, "Параметр:", parameter, "Значение:", value };
		for( int i = 0; i < fields.length; i++ )
		{
			filter.add( fields[i] instanceof String ? new JLabel( (String)fields[i] ) : (java.awt.Component)fields[i],
				new GridBagConstraints( i, 0, 1, 1, i % 2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		}
		filter.add( show, new GridBagConstraints( fields.length, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filter.add( pagePanel, new GridBagConstraints( fields.length + 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( filter, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		Request request = new Request();
		request.setModule( "admin" );
		request.setAction( "LogViewer" );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			ClientUtils.buildComboBox( users, XMLUtils.getNode( doc, "users" ), "" );
		}
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "QueryLogTable" );
		request.setPeriod( period.getDateString1(), period.getDateString2() );
		request.setPage( pagePanel );
		request.setAttribute( "userId", ClientUtils.getIDFromComboBox( users ) );
		request.setAttribute( "contracts", contracts.getText() );
		request.setAttribute( "parameter", parameter.getText() );
		request.setAttribute( "pvalue", value.getText() );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			org.w3c.dom.Element tableElement = table.updateData( doc );
			if( tableElement != null )
				pagePanel.setPageInfo( tableElement );
		}
	}
}
