/*
 * Runs one additional action on a contract through the event processor, after first checking it is
 * allowed. A GetAdditionalActionListEvent is sent to learn which action ids this user may run on
 * this contract. Only then is an AdditionalActionEvent sent. The report text it returns goes into
 * the response either as XML or as plain lines.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.script.bean.event.AdditionalActionEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetAdditionalActionListEvent;

import java.io.StringReader;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Выполнение дополнительного действия над договором через AdditionalActionEvent
 */
public class ActionAdditionalAction extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int actionId = getIntParameter("action_id", 0);
		// The action id comes from the request and the contract id from the base class, and both
		// must be positive. For example, action_id 0 or a missing action_id ends in
		// BGIllegalArgumentException.
		if (cid > 0 && actionId > 0) {
			GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userID, cid);
			EventProcessor.getProcessor().processEvent(con, event);
			StringBuilder report = new StringBuilder();
			// A refused action still returns normally, with a "report" element, and the action
			// event is never sent.
			if (!event.actionAllowed(actionId)) {
				report.append("Действие не разрешено!");
				Element reportEl = createElement(rootNode, "report");
				stringToLines(reportEl, report.toString());
				return;
			}
			
			AdditionalActionEvent eventAction = new AdditionalActionEvent(cid, actionId, userID);
			
			EventProcessor.getProcessor().processEvent(con, eventAction);
			
			String reportText = eventAction.getReport();
			Document reportDoc = null;
			// Only non-empty report text is parsed as XML. Otherwise reportDoc stays null and the
			// text is written as plain lines.
			if (!Utils.isEmptyString(reportText)) {
				reportDoc = XMLUtils.parseDocument(new InputSource(new StringReader(reportText)), false);
			}
			
			if (reportDoc != null) {
				// The parsed root belongs to a different DOM Document, so it is deeply imported
				// into the response document before it is appended.
				Node node = rootNode.getOwnerDocument().importNode(reportDoc.getDocumentElement(), true);
				
				rootNode.appendChild(node);
			} else {
				report.append(reportText);
				
				Element reportEl = createElement(rootNode, "report");
				stringToLines(reportEl, report.toString());
			}
		} else {
			throw new BGIllegalArgumentException();
		}
	}

}
