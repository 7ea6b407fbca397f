/*
 * Menu item that moves the children of the current node to and from an XML file encoded in
 * windows-1251. doAction dispatches on the action code. Each branch catches its own exceptions and
 * appends them to a report string, so the caller gets an empty string on success. getDialog
 * creates the dialog that collects the action and the file and then calls doAction.
 */
package seltevo.billing.module.tariff;

import seltevo.billing.ShellFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.List;

import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class XMLTariffLoader extends TariffNodeMenuItem
{
	public static final int LOAD_ACTION = 1;
	public static final int UPLOAD_ACTION = 2;
	public static final int ADDLOAD_ACTION = 3;

	public JDialog getDialog()
	{
		return new XMLTariffLoadDialog( ShellFrame.getFrame(), this );
	}

	/**
	 * Any code other than 1 or 2, including 0, runs add-load.
	 */
	public String doAction( int actionCode, File file )
	{
		StringBuffer report = new StringBuffer();
		switch ( actionCode )
		{
			case LOAD_ACTION:
				load( report, file );
				break;
			case UPLOAD_ACTION:
				upload( report, file );
				break;
			default:
				addload( report, file );
				break;
		}
		return report.toString();
	}

	private void upload( StringBuffer report, File file )
	{
		try
		{
			Document doc = XMLUtils.newDocument();
			// The children are written under a single "nodes" root element. The serializer's
			// declared encoding and the byte charset name the same code page, so the XML header
			// matches the bytes written.
			Element root = doc.createElement("nodes");
			doc.appendChild(root);
			_node.serializeChildsToXML(root);
			StringWriter sw = XMLUtils.serializeXML(doc, "windows-1251");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write( sw.toString().getBytes( "Cp1251" ) );
			fos.close();
		} catch ( Exception ex )
		{
			report.append( "Ошибка: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	private void addload( StringBuffer report, File file )
	{
		try
		{
			// Adds the loaded children alongside the existing ones without removing anything.
			_node.loadChildsFromXML( readRoot( file ) );
		} catch ( Exception ex )
		{
			report.append( "Ошибка: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	private void load( StringBuffer report, File file )
	{
		try
		{
			// The file is read and parsed before the children are removed. If reading fails, the
			// node keeps its children.
			Element root = readRoot( file );
			// Always removes the first element; the loop ends only when removeNode takes that node
			// out of this same list.
			List<TariffTreeNode> nodes = _node.getChilds();
			while ( nodes.size() > 0 )
				nodes.get(0).removeNode();
			_node.loadChildsFromXML( root );
		} catch ( Exception ex )
		{
			report.append( "Ошибка: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	private Element readRoot( File file ) throws Exception
	{
		FileInputStream fis = new FileInputStream( file );
		byte[] data = new byte[ fis.available() ];
		fis.read( data );
		fis.close();
		// Decodes the bytes as Cp1251 and returns the root element. Parse errors propagate to the
		// calling branch, which reports them.
		return XMLUtils.parseDoc( new String( data, "Cp1251" ) ).getDocumentElement();
	}

}
