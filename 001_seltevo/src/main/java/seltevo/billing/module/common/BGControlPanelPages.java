package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Paging of a table: the page index (from 1), the page count and the page size (rows per page).
 * The buttons move between pages and fire the property "toFirst", "toPrevious", "toNext" or
 * "toLast" (old and new page index); choosing another page size goes back to page 1 and fires
 * "toPageSize" (old and new size). Every navigation event's name starts with "to"; values set by
 * the program fire nothing. With a key set, the page size is kept in the user's settings.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class BGControlPanelPages
	extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final Integer[] PAGE_SIZES = { 10, 25, 50, 100, 200, 500 };
	private static final int DEFAULT_PAGE_SIZE = 25;

	private int pageIndex = 1;
	private int pageCount = 1;
	private int pageSize = DEFAULT_PAGE_SIZE;
	private String key = null;

	private BGButton first = new BGButton( "|<" );
	private BGButton previous = new BGButton( "<" );
	private BGButton next = new BGButton( ">" );
	private BGButton last = new BGButton( ">|" );
	private JLabel pageLabel = new JLabel();
	private JComboBox sizeCombo = new JComboBox( PAGE_SIZES );
	private boolean updating = false;

	public BGControlPanelPages()
	{
		super( new GridBagLayout() );

		first.setToolTipText( "Первая страница" );
		previous.setToolTipText( "Предыдущая страница" );
		next.setToolTipText( "Следующая страница" );
		last.setToolTipText( "Последняя страница" );
		sizeCombo.setToolTipText( "Записей на странице" );
		pageLabel.setHorizontalAlignment( SwingConstants.CENTER );

		int x = 0;
		for( BGButton button : new BGButton[] { first, previous } )
		{
			button.setMargin( new Insets( 0, 3, 0, 3 ) );
			add( button, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		}
		add( pageLabel, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 3, 0, 5 ), 0, 0 ) );
		for( BGButton button : new BGButton[] { next, last } )
		{
			button.setMargin( new Insets( 0, 3, 0, 3 ) );
			add( button, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 2 ), 0, 0 ) );
		}
		add( sizeCombo, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );

		first.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				moveTo( "toFirst", 1 );
			}
		} );
		previous.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				moveTo( "toPrevious", pageIndex - 1 );
			}
		} );
		next.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				moveTo( "toNext", pageIndex + 1 );
			}
		} );
		last.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				moveTo( "toLast", pageCount );
			}
		} );
		sizeCombo.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if( !updating )
				{
					changePageSize( (Integer)sizeCombo.getSelectedItem() );
				}
			}
		} );

		showState();
	}

	private void moveTo( String event, int index )
	{
		int old = pageIndex;
		pageIndex = Math.max( 1, Math.min( index, pageCount ) );
		showState();
		firePropertyChange( event, old, pageIndex );
	}

	private void changePageSize( int size )
	{
		int old = pageSize;
		pageSize = size;
		pageIndex = 1;
		if( key != null )
		{
			ClientSetup.getInstance().getUserConfig().set( key + ".pageSize", String.valueOf( size ) );
		}
		showState();
		firePropertyChange( "toPageSize", old, pageSize );
	}

	private void showState()
	{
		pageLabel.setText( pageIndex + " из " + pageCount );
		first.setEnabled( isEnabled() && pageIndex > 1 );
		previous.setEnabled( isEnabled() && pageIndex > 1 );
		next.setEnabled( isEnabled() && pageIndex < pageCount );
		last.setEnabled( isEnabled() && pageIndex < pageCount );
		updating = true;
		sizeCombo.setSelectedItem( pageSize );
		updating = false;
	}

	/**
	 * Back to page 1 of 1, as before a new search.
	 */
	public void init()
	{
		pageIndex = 1;
		pageCount = 1;
		showState();
	}

	/**
	 * Key under which the page size is kept in the user's settings (usually the panel's class
	 * name); the size kept there is taken at once.
	 */
	public void setKey( String key )
	{
		this.key = key;
		int size = Utils.parseInt( ClientSetup.getInstance().getUserConfig().get( key + ".pageSize", "" ), 0 );
		if( size > 0 )
		{
			pageSize = size;
			if( !Arrays.asList( PAGE_SIZES ).contains( size ) )
			{
				sizeCombo.addItem( size );
			}
		}
		showState();
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		this.pageIndex = Math.max( 1, pageIndex );
		showState();
	}

	public int getPageSize()
	{
		return pageSize;
	}

	/**
	 * A count below 1 is taken as 1.
	 */
	public void setPageCount( int pageCount )
	{
		this.pageCount = Math.max( 1, pageCount );
		showState();
	}

	/**
	 * The page count from the element's "pageCount" attribute, as the server writes it.
	 */
	public void setPageCount( Element element )
	{
		setPageCount( Page.getPageCount( element ) );
	}

	/**
	 * Page index and page count from the element's "pageIndex" and "pageCount" attributes; a
	 * missing attribute leaves that value as it is.
	 */
	public void setPageInfo( Element element )
	{
		pageIndex = Math.max( 1, Utils.parseInt( element.getAttribute( "pageIndex" ), pageIndex ) );
		pageCount = Math.max( 1, Utils.parseInt( element.getAttribute( "pageCount" ), pageCount ) );
		showState();
	}

	/**
	 * The page to ask for: index and size.
	 */
	public Page getPage()
	{
		Page page = new Page();
		page.setPageIndex( pageIndex );
		page.setPageSize( pageSize );
		return page;
	}

	/**
	 * Index and count of a page returned by a service.
	 */
	public void setPage( Page page )
	{
		pageIndex = Math.max( 1, page.getPageIndex() );
		pageCount = Math.max( 1, page.getPageCount() );
		showState();
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		sizeCombo.setEnabled( enabled );
		pageLabel.setEnabled( enabled );
		showState();
	}
}
