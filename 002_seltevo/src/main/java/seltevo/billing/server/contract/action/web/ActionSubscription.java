/*
 * Lists the mail dispatches a contract is subscribed to and the dispatch types its modules offer,
 * and handles the delete, new and edit commands. A delete removes a dispatch only if its id is
 * among the contract's own dispatches, then rebuilds the list. New and edit redirect to the editor
 * named by the dispatch type's reference and fall back to the list when there is none; without an
 * id parameter, nothing is built or sent. buildDispatchList fills mids and moduleTitles, which the
 * output methods read, so it has to run before them.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.DispatchReference;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class ActionSubscription extends ActionBase {
    private StringBuffer mids = null;
    private DispatchManager dm = null;
    private Map<Integer, String> moduleTitles = null;
    
    @Override
    public void doAction() throws SQLException, BGException {
	int type = getIntParameter("type", -1);
	dm = new DispatchManager(con);
	ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
	String command = getParameter("command", "");
	
	if (command.equals("delete")) {
	    int id = getIntParameter("id", -1);
	    // Matching the id against getUserDispatches(cid) means an id that belongs to another
	    // contract is ignored.
	    for (UserDispatch dsp : dm.getUserDispatches(cid)) {
		if (dsp.getID() == id) {
		    dm.deleteDispatch(id);
		    break;
		}
	    }
	    buildDispatchList(msu);
	} else if (command.equals("new") || command.equals("edit")) {
	    String id = getParameter("id");
	    if (id != null) {
		// The redirect is null when the type is not positive or has no reference, and the list
		// page is shown instead.
		String redirect = getEditorRedirect(type, id);
		if (redirect == null) {
		    buildDispatchList(msu);
		} else {
		    try {
			getResponse().sendRedirect(redirect);
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		}
	    }
	} else {
	    buildDispatchList(msu);	    
	}
    }
    
    private String getEditorRedirect(int type, String id) {
	String result = null;
	if (type > 0) {
	    DispatchReference dr = dm.getReference(type);
	    if (dr != null) {
		// Produces a relative URL such as webexecuter?module=M&mid=N&action=A&id=ID&type=T from
		// the reference's fields, with the id passed on exactly as received.
		StringBuffer query = new StringBuffer("webexecuter?");
		query.append("module="); query.append(dr.getModule());
		query.append("&mid="); query.append(dr.getModuleID());
		query.append("&action="); query.append(dr.getWebAction());
		query.append("&id="); query.append(id);
		query.append("&type="); query.append(dr.getID());
		result = query.toString();
	    }
	}
	return result;
    }
    
    private void buildDispatchList(ModuleAndServiceManager msu) 
	    throws DOMException, BGException {
	moduleTitles = new HashMap<Integer, String>();
	List<BGModule> contractModules = msu.getContractModules(cid);
	// Starting with "0" keeps the list non-empty when the contract has no modules, so mids reads
	// "0", or for example "0,3,8".
	mids = new StringBuffer("0");
	for (BGModule module : contractModules) {
	    mids.append(","); mids.append(module.getId());
	    moduleTitles.put(new Integer(module.getId()), module.getTitle());
	}
	setData();
    }

    @Override
    protected void setDataForXslt() {
	Element dispatch_types = createElement(rootNode, "dispatch_types");
	Vector<DispatchReference> references = dm.getReferences(mids.toString());
	for (DispatchReference dr: references) {
	    Element type = createElement(dispatch_types, "type");
	    type.setAttribute("id", String.valueOf(dr.getID()));
	    StringBuffer title = new StringBuffer();
	    // A type's title gets its module title and " :: " in front when that module belongs to the
	    // contract; otherwise only the type title is shown.
	    String moduleTitle = moduleTitles.get(new Integer(dr.getModuleID()));
	    if (moduleTitle != null) {
		title.append(moduleTitle);
		title.append(" :: ");
	    }
	    title.append(dr.getTitle());
	    type.setAttribute("title", title.toString());
	}
	
	Element dispatches = createElement(rootNode, "dispatches");
	Vector<UserDispatch> userDispatches = dm.getUserDispatches(cid);
	for (UserDispatch dsp: userDispatches) {
	    Element dispatch = createElement(dispatches, "dispatch");
	    dispatch.setAttribute("id", String.valueOf(dsp.getID()));
	    dispatch.setAttribute("type", String.valueOf(dsp.getDispatchType()));
	    dispatch.setAttribute("mails", dsp.getMailList());
	    dispatch.setAttribute("status", String.valueOf(dsp.getStatus()));
	    dispatch.setAttribute("title", dsp.getTitle());
	}
    }

    @Override
    protected void setDataToRequest() {
	// Both lookups are run again here rather than reusing the results from setDataForXslt.
	dataMap.put("references", dm.getReferences(mids.toString()));
	dataMap.put("userDispatches", dm.getUserDispatches(cid));
	dataMap.put("moduleTitles", moduleTitles);
    }
    
}
