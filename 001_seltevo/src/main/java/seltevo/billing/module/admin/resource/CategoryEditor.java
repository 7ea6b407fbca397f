package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Title and comment of a resource category (actions actionPrefix + "Get" / "Update"); ID "0" makes
 * a new category under the parent. It hides itself after a save or a cancel.
 */
public class CategoryEditor extends BGPanel
{
	private String actionPrefix;
	private int parentId;
	private BGTextField title = new BGTextField();
	private BGTextArea comment = new BGTextArea();

	public CategoryEditor( String actionPrefix )
	{
		this.actionPrefix = actionPrefix;
		setLayout( new GridBagLayout() );
		setBorder( new BGTitleBorder( " Категория " ) );
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		okCancel.addActionListener( e -> {
			if( !"ok".equals( e.getActionCommand() ) || save() )
				setVisible( false );
		} );
		add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
		add( new JScrollPane( comment ), new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 60 ) );
		add( okCancel, new GridBagConstraints( 0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}

	@Override
	public void setData()
	{
		title.setText( "" );
		comment.setText( "" );
		if( "0".equals( getID() ) )
			return;
		Request request = new Request();
		request.setModule( module );
		request.setAction( actionPrefix + "Get" );
		request.setModuleID( mid );
		request.setAttribute( "id", getID() );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
		{
			Element category = XMLUtils.getElement( doc, "category" );
			if( category != null )
			{
				title.setText( category.getAttribute( "title" ) );
				comment.setText( ClientUtils.linesToString( XMLUtils.getElement( category, "comment" ) ) );
			}
		}
	}

	private boolean save()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( actionPrefix + "Update" );
		request.setModuleID( mid );
		request.setAttribute( "id", getID() );
		request.setAttribute( "parent_id", parentId );
		request.setAttribute( "title", title.getText() );
		request.setAttribute( "comment", comment.getText() );
		return ClientUtils.checkStatus( this, getDocument( request ) );
	}
}
