/*
 * Returns one page of logged queries for a period, filtered by user, contract ids, action ids and
 * a parameter pattern, as rows of a table/data element with page attributes. The WHERE clause and
 * its bound values are built once and reused by both the page query and the COUNT(*) query. The
 * monthly log table is chosen by the period's start date: first a table joined to contract, module
 * and user, otherwise a second name from ServerUtils.getMonthTableName whose rows already hold the
 * names. If neither table exists, no rows and no page attributes are written.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@ActionConType( 2 )
public class ActionQueryLogTable extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		Page page = getPage();
		Period period = getPeriod();
		int userId = getIntParameter("userId", -1);		
		String actionList = getParameter("actions");
		String cidList = getParameter("contracts");
		
		String parameter = getParameter("parameter", "");			
		String pvalue = getParameter("pvalue", "");
		String isregexp = getParameter("isregexp", "");
		
		// STEP 1: создаем WHERE выражение запроса
		StringBuffer filterString = new StringBuffer(400);
		// values bound to the '?' placeholders of filterString, in order
		List<String> filterParams = new ArrayList<String>();
		// Dates go straight into the SQL text; the upper bound is the day after the period's end
		// with a strict <, so a period ending on the 31st takes every row before 00:00 of the next
		// day.
		filterString.append(" WHERE dtime>='");
		filterString.append(TimeUtils.formatSQLDate(period.getFromDate()));
		filterString.append("' AND dtime<'");
		filterString.append(TimeUtils.formatSQLDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(period.getToDate()))));
		filterString.append("' ");
		// Only a positive user id filters; the default -1 and 0 select every user.
		if(userId>0){
			filterString.append(" AND uid=");
			filterString.append(userId);
		}
		if(notEmptyString(cidList)){
			filterString.append(" AND cid IN ( ");
			// The contract list is parsed to integers and rejoined, so the SQL receives the parsed
			// numbers as a comma-separated list.
			filterString.append(Utils.listToString(Utils.stringToIntegerList(cidList)));
			filterString.append(" ) ");
		}
		if(notEmptyString(actionList)){
			// Limit -1 keeps empty pieces, so "a,,b" yields three placeholders, the middle one
			// bound to an empty string; each id is bound as a string in placeholder order.
			String[] actionIds = actionList.split(",", -1);
			filterString.append(" AND mid_aid IN ( ");
			for(int i=0; i<actionIds.length; i++){
				filterString.append(i>0 ? ", ?" : "?");
				filterParams.add(actionIds[i]);
			}
			filterString.append(" ) ");
		}
		if(notEmptyString(parameter)){
			filterString.append(" AND query REGEXP ?");
			// Without isregexp=1 the value is treated as a wildcard pattern: % becomes [^\n]* and
			// _ becomes a regex dot, so ab_% turns into ab.[^\n]*.
			if(!isregexp.equals("1"))
				pvalue = pvalue.replaceAll("%", "[^\n]*").replace("_", ".");
			// The bound pattern is the parameter, " => ", the value and a newline, matched by
			// REGEXP anywhere in the logged query, e.g. parameter cid with value 5 gives "cid =>
			// 5" plus a newline.
			filterParams.add( parameter + " => " + pvalue + "\n" );
		}
		
		// STEP 2: получаем сам запрос и заполняем записи...
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		
		// Both names come only from the start date, so a period that crosses into another month
		// reads only the first month's table.
		String tableName = "bgs_query_log_"+TimeUtils.format(period.getFromDate(), "MMyyyy");
		String tableName2 = ServerUtils.getMonthTableName("bgs_query_log", period.getFromDate());
		
		// This local connection shadows the action's con field; it comes from the pool by table
		// name and is always handed to ServerUtils.closeConnection in finally.
		Connection con = setup.getDBTrashOrSlaveConnectionFromPool(tableName);
		try
		{
			PreparedStatement ps;
			ResultSet rs = null;
			boolean ok = false;
			int index;
			if(ServerUtils.tableExists(con,tableName)){
			
				StringBuffer query = new StringBuffer();
				query.append("SELECT log.dtime, user.name, log.ip, ");
				query.append("contract.title, log.mid_aid, module.title, log.action, log.query "); 
				query.append("FROM "); 
				query.append(tableName); 
				query.append(" AS log "); 
				query.append(" LEFT JOIN contract ON log.cid=contract.id ");
				query.append(" LEFT JOIN module ON log.mid=module.id ");
				query.append(" LEFT JOIN user ON log.uid=user.id ");
				query.append(filterString);
				query.append(" ORDER BY dtime ");
				// Offset and page size are bound after every filter value, matching the
				// placeholder order of filterString followed by the two LIMIT markers.
				query.append(" LIMIT ?, ?");
				
				ps = con.prepareStatement(query.toString());
				index = 1;
				for(String param : filterParams)
					ps.setString(index++, param);
				ps.setInt(index++, page.getPageFirstRecordNumber());
				ps.setInt(index, page.getPageSize());
				
				rs = ps.executeQuery();
				ok=true;
			}else if(ServerUtils.tableExists(con,tableName2)){
				
				StringBuffer query = new StringBuffer();
				// This table holds user, contract and module names in its own columns, so no joins
				// are needed; the column order matches the first query, so the row loop reads both
				// the same way.
				query.append("SELECT dtime, u_name, ip, "); 
				query.append("c_title, mid_aid, m_title, action, query ");
				query.append("FROM "); 
				query.append(tableName2); 
				query.append(" ");
				query.append(filterString);
				query.append(" ORDER BY dtime ");
				query.append(" LIMIT ?, ?");
				
				
				ps = con.prepareStatement(query.toString());
				index = 1;
				for(String param : filterParams)
					ps.setString(index++, param);
				ps.setInt(index++, page.getPageFirstRecordNumber());
				ps.setInt(index, page.getPageSize());
				
				rs = ps.executeQuery();
				ok=true;
				
				// Swapping the name makes the COUNT query below read the same table as the page
				// query.
				tableName = tableName2;
			}
			
			if(ok){
				while(rs.next()){
					Element row = createElement(data, "row");
					row.setAttribute("dtime", TimeUtils.formatFullDate(rs.getTimestamp(1)));
					row.setAttribute("user", getStringValue(rs.getString(2), "???"));
					row.setAttribute("ipaddr", rs.getString(3));
					
					row.setAttribute("contract", getStringValue(rs.getString(4), ""));
					
					String module = "";
					String midAid = rs.getString(5);
					// mid_aid is cut at its first underscore, e.g. p12_3 becomes p12; a value
					// starting with _ keeps its full text because pos is 0. Then 0 gives a fixed
					// label, a p prefix names a plugin by its numeric UID (falling back to the UID
					// in brackets), any other positive number uses the joined module title, and
					// anything else leaves module empty.
					int pos = midAid.indexOf('_');
					if(pos>0){
						midAid = midAid.substring(0,pos);
					}
					if(midAid.equals("0"))
						module = "Ядро";
					else if(midAid.startsWith("p")){
						int pluginUID = Utils.parseInt(midAid.substring(1));
						String pluginName = "("+pluginUID+")";
						BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID(pluginUID);
						if (plugin!=null)
							pluginName = plugin.getName();
						module = "Плагин "+pluginName;
					}else if(Utils.parseInt(midAid)>0)
						module = getStringValue(rs.getString(6), "???");
					
					row.setAttribute("module", module);
					row.setAttribute("action", rs.getString(7));
					row.setAttribute("query", rs.getString(8));
				}
				rs.close();
				
				StringBuffer query = new StringBuffer();
				// COUNT reuses filterString and only the filter values, without LIMIT, so the
				// record count covers every matching row, not just this page.
				query.append("SELECT COUNT(*) FROM "); 
				query.append(tableName);
				query.append(filterString);
				ps = con.prepareStatement(query.toString());
				index = 1;
				for(String param : filterParams)
					ps.setString(index++, param);
				rs = ps.executeQuery();
				if(rs.next())
					page.setRecordCount(rs.getInt(1));
				rs.close();
				
				setPageAttribute(table, page);
			}
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}finally{
			ServerUtils.closeConnection(con);
		}
		
		ServerUtils.prepareElementToSerialize(rootNode);
	}
	
}
