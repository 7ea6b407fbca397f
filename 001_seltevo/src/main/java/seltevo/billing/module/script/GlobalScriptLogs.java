/*
 * Shows global script execution log records for a chosen period in a paged table. The Search
 * button resets paging and reloads; page panel changes whose property name starts with "to" reload
 * too. setData builds the request from the period and page state, and setDocument fills the table,
 * paging info and record count from the reply's table node. Double-clicking a row opens a
 * read-only text area below the table with that row's data value, with line-break markers turned
 * into newlines; Close hides it again.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGControlPanelPages;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class GlobalScriptLogs extends BGPanel
{
	/**
	 * Matches the literal text "u000A" in stored log data; editItem swaps each match for a real
	 * newline.
	 */
	private Pattern line = Pattern.compile( "u000A", Pattern.MULTILINE );

	private BGTable table = new BGTable();

	private JPanel tablePanel = new JPanel();
	private JPanel editorPanel = new JPanel();

	private JTextArea memo = new JTextArea();
	private BGButton close = new BGButton();
	private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays( true );
	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	private JLabel totalLabel = new JLabel( "Всего записей:" );

	public GlobalScriptLogs()
	{
		// Must be set before any request, since setData sends it as the module.
		module = "script.global";
		try
		{
			jbInit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Column header is configured from the inherited rb_name and moduleDoc under the key
		// "script_log".
		table.setHeader( rb_name, moduleDoc, "script_log" );

		table.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				// Only a double click opens the detail view; single clicks just select.
				if( e.getClickCount() == 2 )
					editItem();
			}
		} );

		// The detail area stays hidden until a row is opened.
		editorPanel.setVisible( false );
	}

	private void jbInit() throws Exception
	{
		this.setLayout( new GridBagLayout() );

		Calendar now = new GregorianCalendar();
		// The period starts at the current date.
		periodPanel.setDate( now );

		JScrollPane tableScroll = new JScrollPane();
		tableScroll.setViewportView( table );

		JButton go = new JButton( "Поиск" );
		go.setActionCommand( "go" );
		go.setPreferredSize( new Dimension( 100, 25 ) );
		go.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// A new search re-initialises paging before loading, so results start from the
				// panel's initial page state rather than the page last viewed.
				pagePanel.init();
				setData();
			}
		} );

		pagePanel.addPropertyChangeListener( new PropertyChangeListener()
		{
			public void propertyChange( PropertyChangeEvent evt )
			{
				// Only property names starting with "to" trigger a reload; other change events,
				// and those with a null name, are ignored.
				if( evt.getPropertyName() != null && evt.getPropertyName().startsWith( "to" ) )
					setData();
			}
		} );

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout( new GridBagLayout() );
		filterPanel.add( new JLabel( "Период" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		filterPanel.add( periodPanel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		filterPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.CENTER, new Insets( 0, 10, 5, 5 ), 0, 0 ) );
		filterPanel.add( go, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 1 ), 0, 0 ) );
		filterPanel.add( pagePanel, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 1 ), 0, 0 ) );

		close.setText( "Закрыть" );
		close.setActionCommand( "close" );

		editorPanel.setLayout( new GridBagLayout() );

		JScrollPane memoScroll = new JScrollPane();
		memoScroll.setViewportView( memo );

		memo.setEditable( false );

		// Keeps the log text area at least 180 pixels tall when shown.
		memoScroll.setMinimumSize( new Dimension( 0, 180 ) );
		editorPanel.add( memoScroll, new GridBagConstraints( 0, 0, 2, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		editorPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		editorPanel.add( close, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 5, 0 ), 0, 0 ) );

		JPanel totalPanel = new JPanel( new GridBagLayout() );

		totalPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 1 ), 0, 0 ) );
		totalPanel.add( totalLabel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 1 ), 0, 0 ) );

		tablePanel.setLayout( new GridBagLayout() );
		tablePanel.add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		tablePanel.add( tableScroll, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
		tablePanel.add( editorPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		tablePanel.add( totalPanel, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		this.add( tablePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

		close.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Hides the detail area only for the command set on the close button.
				if( e.getActionCommand().equals( "close" ) )
					editorPanel.setVisible( false );
			}
		} );
	}

	/**
	 * Sends the period as the two date strings from periodPanel, plus the inherited mid and cid
	 * and the current page state.
	 */
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( "GetGlobalScriptLogs" );
		request.setModuleID( mid );
		request.setContractID( cid );
		request.setAttribute( "start", periodPanel.getDateString1() );
		request.setAttribute( "end", periodPanel.getDateString2() );
		request.setPage( pagePanel );

		setDocument( getDocument( request ) );
	}

	public void setDocument( Document doc )
	{
		if( ClientUtils.checkStatus( this, doc ) )
		{
			// The same table node fills the rows, the paging info and the total count taken from
			// its recordCount attribute.
			table.updateData( XMLUtils.getNode( doc, "table" ) );
			Element tableElement = XMLUtils.getElement( doc, "table" );
			pagePanel.setPageInfo( tableElement );
			totalLabel.setText( "Всего записей: " + tableElement.getAttribute( "recordCount" ) );
		}
	}

	public void editItem()
	{
		// Reads the "data" column of the selected row; a null result leaves the detail area as it
		// was.
		String data = ClientUtils.getRowID( this, table, "Выберите строку!", "data" );
		if( data != null )
		{
			memo.setText( line.matcher( data ).replaceAll( "\n" ) );
			editorPanel.setVisible( true );
		}
	}
}
