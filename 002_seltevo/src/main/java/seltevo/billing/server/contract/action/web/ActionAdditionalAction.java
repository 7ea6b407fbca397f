/*
 * Runs an add-on action for the current contract in the customer web cabinet and then shows the
 * list of available add-on actions. doAction first fires a GetAdditionalWebActionListEvent so that
 * script handlers fill the allowed list, checks the requested action_id against it, and fires an
 * AdditionalActionEvent whose report is rendered. It then fires the list event again and calls
 * setData, which reads the shared event field in setDataForXslt or setDataToRequest, so that field
 * must be set before setData runs.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.AdditionalContractAction;
import seltevo.billing.server.script.bean.event.AdditionalActionEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetAdditionalWebActionListEvent;

import java.io.StringReader;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 *
 *         действие в ЛК для расширения возможностей
 */
public class ActionAdditionalAction extends ActionBase
{
    /**
     * Holds the last list event processed. Both render methods read its action list.
     */
    private GetAdditionalWebActionListEvent event = null;
    
    @Override
    public void doAction() throws SQLException, BGException
    {
        // получаем источник данных для вывода в списке [события типа GetAdditionalWebActionListEvent]
        event = new GetAdditionalWebActionListEvent(cid);
        EventProcessor.getProcessor().processEvent(con, event);
        
        // проверка принятых параметров
        int actionId = getIntParameter( "action_id", 0 );
        // An action_id of 0, the default when the parameter is absent, skips execution and only
        // the list is shown.
        if( actionId>0 )
        {
            StringBuilder report = new StringBuilder();
            // Only ids that handlers placed in the freshly built list may run. A refused id writes
            // one report and returns before setData, so no list is rendered.
            if( !event.actionAllowed(actionId) )
            {
                report.append("Действие не разрешено!");
                Element reportEl = createElement( rootNode, "report" );
                stringToLines( reportEl, report.toString() );
                return;
            }
            // вызываем событие расширения возможностей
            AdditionalActionEvent eventAction = new AdditionalActionEvent(cid, actionId, -1);
            EventProcessor.getProcessor().processEvent(con, eventAction );
            String reportText = eventAction.getReport();
            
            // Stays null for an empty report, and is also null if parsing returns null. Either way
            // the text falls through to the line-by-line branch.
            Document reportDoc = null;
            // непустой отчет разбираем как XML
            if( !Utils.isEmptyString(reportText) )
                reportDoc = XMLUtils.parseDocument( new InputSource( new StringReader(reportText) ), false );
            // отчет в виде XML вставляем в документ
            if(reportDoc != null )
            {
                // The parsed element belongs to another Document, so it has to be imported into
                // the response document before it can be appended.
                Node node = rootNode.getOwnerDocument().importNode( reportDoc.getDocumentElement(), true );
                rootNode.appendChild( node );
            }
            else
            {
                // иначе выводим отчет построчно
                report.append(reportText);
                Element reportEl = createElement( rootNode, "report" );
                stringToLines( reportEl, report.toString() );
            }
        }
        
        // The list is rebuilt after the action, so the displayed entries reflect state after any
        // change the handler made.
        event = new GetAdditionalWebActionListEvent(cid);
        EventProcessor.getProcessor().processEvent(con, event );
        setData();
    }
    
    @Override
    protected void setDataForXslt()
    {
        Element list = createElement( rootNode, "list" );
        
        for( AdditionalContractAction action: event.getActionList() )
            addListItem( list, "action", String.valueOf(action.getId()), action.getTitle() );
    }
    
    @Override
    protected void setDataToRequest()
    {
        dataMap.put( "actionList", event.getActionList() );
    }
}
