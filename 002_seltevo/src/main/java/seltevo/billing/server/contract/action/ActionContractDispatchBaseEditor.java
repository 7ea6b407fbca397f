/*
 * Fills a param element with an existing dispatch's title, mail list, status, dw value and type
 * name for editing. Subclasses add their own fields through the setExtraParams hook. The hook runs
 * for an existing dispatch and also, with null, for a new one.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.CommonDispatchUtils;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractDispatchBaseEditor extends ActionContractDispatch
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = this.getIntParameter("cid", -1);
        int userDispatchID = this.getIntParameter("id", -1);
     
        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");
        
        // An id of -1 means a new dispatch, so only the hook runs, with no stored data.
        if(userDispatchID != -1)
        {
            // Each early return leaves empty data and param elements in the output.
            if(cid < 0)
                return;

            // Because getDispatchType also filters by cid, a dispatch that belongs to another
            // contract stops here before it is loaded.
            String dispatchType = getDispatchType(userDispatchID, cid);
            if(dispatchType == null)
                return;

            DispatchManager dispatchManager = new DispatchManager(this.con);
            UserDispatch userDispatch = dispatchManager.getUserDispatch(userDispatchID);

            param.setAttribute("title", userDispatch.getTitle());
            param.setAttribute("mails", userDispatch.getMailList());
            param.setAttribute("status", userDispatch.getStatus() + "");
            // The dw value is extracted from the stored params string, where subclass values
            // follow it.
            String dwParam = CommonDispatchUtils.getParametDW(userDispatch.getParams());
            param.setAttribute("dw", dwParam);
            param.setAttribute("type", dispatchType);

            setExtraParams(param, userDispatch);
        }else
        {
            setExtraParams(param, null);
        }
    }
    
    /**
     * The base version adds nothing; subclasses override it and must accept null for a new
     * dispatch.
     */
    protected void setExtraParams(Element param, UserDispatch userDispatch)
    {
        
    }
}
