/*
 * Fills the response with lookup data for a contract form. It lists enabled contract groups under
 * "filters". Cities and streets are each headed by a placeholder item with id 0. Contract
 * parameter definitions are grouped into one "parameters" element per pt value. Object parameters
 * are grouped the same way, under a pt built from their type id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Element;

public class ActionOpenContract extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
        String query =
                "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
        // Only groups with enable=1 are listed, ordered by title.
        buildListItem(query, "filters");
        
        // The placeholder is created without a parent so that it can be put in front of the city
        // rows instead of after them.
        Element item = createElement(null, "item");
        item.setAttribute("id", "0");
        item.setAttribute("title", "-----------");

        query = "SELECT id, title FROM address_city ORDER BY pos, title";
        Element cities = buildListItem(query, "cities");
        // insertBefore makes the placeholder the first child; an empty list gets it through
        // appendChild.
        if (cities.hasChildNodes())
        	cities.insertBefore(item, cities.getFirstChild());
        else
        	cities.appendChild(item);
        
        // A fresh element is needed because a DOM node has one parent; inserting the same node
        // again would move it out of the cities list.
        item = createElement(null, "item");
        item.setAttribute("id", "0");
        item.setAttribute("title", "-----------");

        query =
                "SELECT id, title FROM address_street ORDER BY title";
        Element streets = buildListItem(query, "streets");
        if (streets.hasChildNodes())
        	streets.insertBefore(item, streets.getFirstChild());
        else
        	streets.appendChild(item);
        
        // Maps each pt value to its "parameters" element. One element is created per distinct pt,
        // in the order the sorted rows first show it.
        HashMap<String, Element> paramNash = new HashMap<String, Element>();        
        query = "SELECT id, pt, title FROM contract_parameters_pref ORDER BY sort";
        PreparedStatement ps = con.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        
        while (rs.next())
        {
        	// Rows with the same pt are gathered under one element even when other pt values come
        	// between them in sort order.
        	String pt = rs.getString(2);
        	Element parameters = paramNash.get(pt);
        	
        	if (parameters == null)
        	{
        		parameters = createElement(rootNode, "parameters");
        		parameters.setAttribute("pt", pt);
                paramNash.put(pt, parameters);        		
        	}
        	item = createElement(parameters, "item");
        	item.setAttribute("id", rs.getString(1));
        	item.setAttribute("title", rs.getString(3));         			
        }
        ps.close();
        
        // Cleared so that object parameters never land in a contract parameter element. For
        // example, type id 2 yields the key "12", which could match a contract parameter pt of
        // "12".
        paramNash.clear();
        for (ObjectParam param : new ParamManager(con).getParamList())
        {
        	// тип параметра объекта передаётся с префиксом "1"
        	String type = String.valueOf(1) + String.valueOf(param.getTypeId());
        	Element parameters = paramNash.get(type);
        	
        	if (parameters == null)
        	{
        		parameters = createElement(rootNode, "parameters");
        		parameters.setAttribute("pt", type);
                paramNash.put(type, parameters);        		
        	}
        	item = createElement(parameters, "item");
        	item.setAttribute("id", String.valueOf(param.getId()));
        	// String.valueOf turns a null title into the text "null".
        	item.setAttribute("title", String.valueOf(param.getTitle()));        	
        }        	
    }
}
