package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.script.bean.event.ContractCreatedEvent;
import seltevo.billing.server.util.PswdGen;
import seltevo.billing.server.util.db.ColumnValue;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddingSubEvent;
import ru.seltevo.common.Utils;

/**
 * Создание нового договора по шаблону.
 */

public class ActionNewContract extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        // The contract date defaults to the current moment when the request has none.
        Date date = getDateParameter("date", new Date());
        int pid = getIntParameter("pattern_id", -1);
        int superId = getIntParameter("super_id", 0);
        int subMode = getIntParameter("sub_mode", 0);
        String params = getParameter("params", null);
        
        // A pattern id is required; -1 means none was sent.
        if (pid < 0)
        	throw new BGIllegalArgumentException();

        ContractManager contractManager = new ContractManager(con);
        
        if (superId > 0)
        {
        	Contract superContract = contractManager.getContractById(superId);
            
        	if (superContract.isSub())
            	throw new BGMessageException("В качестве супердоговора не может выступать субдоговор!");

            ContractAddingSubEvent event = new ContractAddingSubEvent(userID, superContract, null);
            EventProcessor.getInstance().request(event);
            // A non-blank error left on the event by its processing aborts the creation and is
            // shown to the user.
            if (Utils.notBlankString(event.getError()))
            	throw new BGMessageException("Ошибка добавления субдоговора: " + event.getError());
        }

        // Password length and alphabet both come from the setup.
        String passwd =
                PswdGen.generatePassword(setup.getPasswordLengthAuto(), setup.getPasswordChars());
        
        String title = getParameter("title");
        String titlePattern = getParameter("custom_title", "");
        
        // The duplication check runs only for a non-blank title; a blank title goes to
        // createFromPattern unchecked.
        if( Utils.notBlankString(title) ){
            if (!contractManager.checkContractTitleOnDublication(cid, title)){
                throw new BGMessageException("Договор уже существует!!!");
            }
        }

        Contract cont = null;
        try
        {
        	// custom_title defaults to "", which selects the overload without a title pattern.
        	if (titlePattern.isEmpty())
        		cont = contractManager.createFromPattern(pid, title, TimeUtils.convertDateToCalendar(date), passwd, Collections.<String, ColumnValue>emptyMap(), true, superId, subMode);
        	else
        		cont = contractManager.createFromPattern(pid, title, TimeUtils.convertDateToCalendar(date), passwd, Collections.<String, ColumnValue>emptyMap(), true, superId, subMode, titlePattern);
        	
        	if (Utils.notBlankString(params))
        	{
        		ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        		// toIdList reduces params to parsed integers, so only digits, minus signs and
        		// commas reach this SQL text. Example: super_id 15 and params " 3, 7" give "cid=15
        		// AND pid IN (3,7)".
        		String where = "cid=" + superId + " AND pid IN (" + toIdList(params) + ")";
        		// выбранные параметры копируются из супердоговора в новый договор
        		HashMap<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        		// Binds the cid column to the new contract's id for the copied parameter rows.
        		valuesPairs.put("cid", new ColumnValue(true, cont.getId()));
        		contractParameterManager.copyContractParams(where, valuesPairs);
        		// Runs only when parameters were copied, after the copy is done.
        		new CommentPatternManager(con).updateContractComment(cont.getId());	
        	}
        }
        catch (BGException e)
        {
            // Any BGException is rethrown as a new BGException that carries only the message.
            if (e.getMessage() == null)
        	    log.error(e.getMessage(), e);
            throw new BGException(e.getMessage());
        } 
        catch (Exception e)
        {
        	// Any other exception is logged and turned into a BGException. This includes a
        	// NumberFormatException from toIdList.
        	log.error(e.getMessage(), e);
        	throw new BGException(e.getMessage());
        }
        
        // Reached only when creation succeeded, so cont is not null here.
        seltevo.billing.server.script.bean.event.EventProcessor.getProcessor()
                .processEvent(con, new ContractCreatedEvent(cont, userID, pid));

        Element contract = createElement(rootNode, "contract");

        contract.setAttribute("id", String.valueOf(cont.getId()));
        contract.setAttribute("title", cont.getTitle());
    }

    /**
     * Splits on commas, trims each token, skips empty tokens and parses the rest with
     * Integer.parseInt, then joins them with commas. Example: " 3, ,07" becomes "3,7". A
     * non-numeric token throws NumberFormatException.
     */
    private static String toIdList(String values)
    {
        StringBuilder result = new StringBuilder();
        for (String value : values.split(","))
        {
            String token = value.trim();
            if (token.isEmpty())
                continue;
            if (result.length() > 0)
                result.append(',');
            result.append(Integer.parseInt(token));
        }
        return result.toString();
    }
}
