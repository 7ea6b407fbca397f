package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.sql.SQLException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Информация о договоре
 */
public class ActionContractCard extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// Only negative cid is rejected here, so 0 passes.
		if(cid < 0)
			throw new BGIllegalArgumentException();
		rootNode.setAttribute("xslt", "contract.xsl");

		Element user = createElement(rootNode, "user");
		user.setAttribute("id", String.valueOf(userID));

		try
		{
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// Contract XML is streamed straight into rootNode through a DOMResult. A stream error
			// is reported to the caller as a BGException.
			XMLStreamWriter w = factory.createXMLStreamWriter(new DOMResult(rootNode));
			new ContractUtils(con).addContractXML(cid, w, true);
		}
		catch(XMLStreamException e)
		{
			e.printStackTrace();
			throw new BGException( e );
		}
	}
}
