package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Who used the resource with the panel's ID and when: rows of the action the subclass names.
 */
public abstract class ResourceUseHistory extends BGPanel
{
	private String action;
	protected BGTable table = new BGTable();

	protected ResourceUseHistory( String action, String tableId )
	{
		setLayout( new BorderLayout() );
		this.action = action;
		table.setHeader( rb_name, moduleDoc, tableId );
		setBorder( new BGTitleBorder( " История использования " ) );
		JScrollPane scroll = new JScrollPane( table );
		scroll.setPreferredSize( new Dimension( 100, 150 ) );
		add( scroll );
	}

	@Override
	public void setData()
	{
		Request request = new Request();
		request.setModule( module );
		request.setAction( action );
		request.setModuleID( mid );
		request.setAttribute( "resource_id", getID() );
		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( this, doc ) )
			table.updateData( doc );
	}
}
