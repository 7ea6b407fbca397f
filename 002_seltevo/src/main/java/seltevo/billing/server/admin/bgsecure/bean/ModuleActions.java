/*
 * Holds every action element of a description document as a ModuleAction, in document order. It
 * finds the first action a request matches, given either a servlet request or a parameter map.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleActions {

	private List<ModuleAction> actions = new ArrayList<ModuleAction>(100);
	
	public ModuleActions(Document doc) {
		loadActions(doc);
	}
	
	private void loadActions(Document doc) { 
		// getElementsByTagName searches the whole tree, so actions nested at any depth are
		// included, in document order.
		NodeList actions = doc.getElementsByTagName("action");
		for (int i = 0, size=actions.getLength(); i < size; i++) {
			Element action = (Element)(actions.item(i));
			this.actions.add(new ModuleAction(action));
		}
	}
	
	/**
	 * The first match wins, so an earlier action with a looser mask hides later ones. The result
	 * is null when no action matches.
	 */
	public ModuleAction findAction(HttpServletRequest request) {
		ModuleAction result = null;
		
		for(ModuleAction action : actions) {
			if (action.isActionInRequest(request)) {
				result = action;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Map-based twin of the request lookup, with the same first-match and null rules.
	 */
	public ModuleAction findAction(Map<String, String> requestMap) {
		ModuleAction result = null;
		
		for(ModuleAction action : actions) {
			if (action.isCoincide(requestMap)) {
				result = action;
				break;
			}
		}
		
		return result;
	}
}
