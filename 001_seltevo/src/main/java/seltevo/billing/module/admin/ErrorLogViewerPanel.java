package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ErrorLogTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * One error journal (action ErrorLogList of the period's first month) with the text of the
 * selected error (ErrorLogMsg). The journal is chosen from the list the server offers.
 */
public class ErrorLogViewerPanel extends BGPanel
{
	protected BGComboBox journals = new BGComboBox();
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private ErrorLogTable table = new ErrorLogTable();
	private BGTextArea message = new BGTextArea();

	public ErrorLogViewerPanel()
	{
		module = "service";
		pagePanel.setKey( getClass().getName() );
		BGButton show = new BGButton( "Вывести" );
		show.addActionListener( e -> {
			pagePanel.init();
			showErrors();
		} );
		pagePanel.addPropertyChangeListener( e -> {
			if( e.getPropertyName().startsWith( "to" ) )
				showErrors();
		} );
		table.getSelectionModel().addListSelectionListener( e -> {
			if( !e.getValueIsAdjusting() )
				showMessage();
		} );
		message.setEditable( false );

		JPanel filter = new JPanel( new GridBagLayout() );
		filter.add( journals, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		filter.add( new JLabel( "Период:" ), new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		filter.add( period, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		filter.add( show, new GridBagConstraints( 3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		filter.add( pagePanel, new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, new JScrollPane( table ), new JScrollPane( message ) );
		split.setResizeWeight( 0.7 );
		setLayout( new GridBagLayout() );
		add( filter, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( split, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	/**
	 * Journal list on the first call (when it is shown); then the errors of the chosen journal.
	 */
	@Override
	public void setData()
	{
		if( journals.isVisible() && journals.getItemCount() == 0 )
		{
			Request request = request( "ErrorLogList", "-1" );
			Document doc = getDocument( request );
			if( ClientUtils.checkStatus( this, doc ) )
			{
				ClientUtils.buildComboBox( journals, XMLUtils.getNode( doc, "services" ), "-1" );
			}
		}
		showErrors();
	}

	protected String getJournal()
	{
		return ClientUtils.getIDFromComboBox( journals );
	}

	private Request request( String action, String mid )
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( action );
		request.setModuleID( mid );
		request.setPeriod( period.getDateString1(), period.getDateString2() );
		return request;
	}

	private void showErrors()
	{
		message.setText( "" );
		String mid = getJournal();
		if( mid == null || "-1".equals( mid ) )
		{
			table.setData( null );
			return;
		}
		Request request = request( "ErrorLogList", mid );
		request.setPage( pagePanel );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element errors = XMLUtils.getElement( doc, "errorMessages" );
			table.setData( errors );
			if( errors != null )
				pagePanel.setPageInfo( errors );
		}
	}

	private void showMessage()
	{
		int row = table.getSelectedRow();
		if( row < 0 )
			return;
		Request request = request( "ErrorLogMsg", getJournal() );
		request.setAttribute( "id", table.getValueAt( row, 0 ) );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element text = XMLUtils.getElement( doc, "message" );
			message.setText( text != null ? text.getTextContent() : "" );
			message.setCaretPosition( 0 );
		}
	}
}
