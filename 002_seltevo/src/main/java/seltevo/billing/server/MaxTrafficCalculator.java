/*
 * Computes monthly charges for the module's "max" services. For each service configured under the
 * "max.traffic." prefix, it finds the contracts that hold the service during the month and asks a
 * subclass for the amount used in each tariff period. It then runs the contract's tariff tree on
 * that amount and adds up the cost. executeTask must set the month bounds, mid, maxTraffics and
 * contractManager first, because processService and getTreeSet read these fields. Costs gathered
 * in one shared ServiceCostCache are written by BalanceUtils after every service is processed, and
 * then the collected tariff detail is flushed.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.TariffTreesCache;
import seltevo.billing.server.tariff.detail.TariffDetailKey;
import seltevo.billing.server.tariff.detail.TariffDetailUtils;
import seltevo.billing.server.tariff.detail.TariffDetailValue;
import seltevo.billing.server.task.TaskBase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Задача-расчет максимального трафика.
 */
public abstract class MaxTrafficCalculator extends TaskBase
{
	/** даты начала/конца месяца расчета */
	protected Calendar startMonth, endMonth;
	
	/** идентификатор модуля расчета */
	protected int mid;

	/**
	 * Maps each max service id (the key after the "max.traffic." prefix) to the list of service
	 * ids passed to getMaxServiceAmount; filled in executeTask.
	 */
	private Map<String, String> maxTraffics;
	private ContractManager contractManager;
	private ModuleSetup moduleSetup;
	
	/** коды договоров */
	private String cids;
	
	@Override
	public String getDescription()
	{
		return defaultDescription + "Модуль " + getModule() + ". Задача обсчета максимальный трафиков. Код модуля " + mid + ". Коды договоров: " + cids;
	}
	
	/**
	 * Builds a comma-separated list of the module's service ids that have neither a "max.traffic."
	 * entry nor a place in "service.recalc.ignore". It returns an empty string when no service
	 * qualifies. For example, services 5, 6 and 7 with max.traffic.5 set and 7 ignored give "6".
	 */
	public static final String getModuleServicesWithoutMaxTraf(Connection con, int mid,
	        ModuleSetup moduleConfig) 
    {
        StringBuilder result = new StringBuilder();
        ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
        Map<String, String> maxTraffics = moduleConfig.getHashValuesWithPrefix("max.traffic.");
        List<String> ignoreService = Utils.stringToList(moduleConfig.get("service.recalc.ignore", null));
        
        for (Service service : msu.getServices(mid))
        {
            if(!maxTraffics.containsKey(String.valueOf(service.getId())) && 
            		!ignoreService.contains(String.valueOf(service.getId())))
            {
                if(result.length() > 0)
                    result.append(",");
                
                result.append(service.getId());
            }
        }
        return result.toString();
    }
	
	/**
	 * Optional contract filter: a comma-separated id list that is appended as text to the SQL IN
	 * clause and passed to the balance and tariff detail writers; a blank value selects all
	 * contracts.
	 */
	public void setCids(String cids)
	{
		this.cids = cids;
	}
	
	@Override
	protected boolean initTask()
	{
		// Empties the global tariff tree cache before the task runs.
		TariffTreesCache.getCache().clearCache();
		return true;
	}
	
	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
        Connection conSlave = setup.getDBSlaveConnectionFromPool();
		try
		{
			// Shifting back one hour makes a run at 00:00 on the first of a month bill the
			// previous month: 1 Mar 00:00 becomes 28 Feb 23:00, then day 1 and hour 0 give 1 Feb
			// 00:00.
			startMonth = (Calendar) getOperatingTime().clone();
			startMonth.add(Calendar.HOUR_OF_DAY, -1);
			startMonth.set(Calendar.DAY_OF_MONTH, 1);
			startMonth.set(Calendar.HOUR_OF_DAY, 0);

			// endMonth is the last day of the same month: 1 Feb plus one month is 1 Mar, minus one
			// day is 28 Feb (29 Feb in a leap year).
			endMonth = (Calendar) startMonth.clone();
			endMonth.add(Calendar.MONTH, 1);
			endMonth.add(Calendar.DAY_OF_YEAR, -1);
			
			mid = taskSetup.getInt("mid", -1);
			
			// Without a positive mid, or without any max.traffic entry, the task logs and ends
			// with nothing written; the finally block still returns both connections.
			if (mid <= 0)
			{
				log.error("Param mid NOT Found in task config");
				return;
			}
						
			moduleSetup = new ModuleSetup(con, mid);
			maxTraffics = moduleSetup.getHashValuesWithPrefix("max.traffic.");
			if(maxTraffics.size() == 0)
			{
				log.error("No max traffics defined!");
				return;
			}
			
			if(log.isDebugEnabled())
			{
				for(Map.Entry<String, String> me:maxTraffics.entrySet())
					log.debug(me.getKey()+" => "+me.getValue());
			}
			
			contractManager = new ContractManager(con);
			
			ServiceCostCache costCache = new ServiceCostCache();
			Set<Integer> affectedContracts = new HashSet<Integer>();
			// Collects the processed max service ids, e.g. "10,12", which are passed to setAccount
			// together with the cost cache.
			StringBuilder maxSids = new StringBuilder(20);
			
			 /* для работы с tariffdetail */
	        Map<TariffDetailKey, TariffDetailValue> tariffDetailMap = new HashMap<TariffDetailKey, TariffDetailValue>(1024);
	        Set<Integer> tariffDetailRangeTakeAllSet = TariffDetailUtils.getCostTypeRangeTakeAllIdSet(moduleSetup);
	        
			// обсчет
			for(Map.Entry<String, String> me:maxTraffics.entrySet())
			{
				int maxService = Utils.parseInt(me.getKey(), 0);
				String services = me.getValue();
				
				if(maxSids.length()>0)
					maxSids.append(",");
				maxSids.append(maxService);
				
				log.info("Processing service " + maxService);				
				
				// costCache, affectedContracts and tariffDetailMap are shared by all services, so
				// each contract's costs for every max service add up before anything is written.
				processService(con, maxService, services, costCache, affectedContracts, tariffDetailMap);
			}
			
			// запись информации и корректировка сальдо
			new BalanceUtils(con).setAccount(con, log, startMonth, costCache, maxSids.toString(), cids, 0L);
			
			TariffDetailUtils.flushTariffDetail(log, this.getModule(), Setup.getSetup(), moduleSetup, con,
	                mid, startMonth, endMonth, cids, 0L, tariffDetailMap, tariffDetailRangeTakeAllSet,
	                2);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(con, conSlave);
		}
	}
		
	private void processService(Connection con, int maxService,
									String sids, 
									ServiceCostCache costCache, 
									Set<Integer> affectedCotracts, 
									Map<TariffDetailKey, TariffDetailValue> tariffDetailMap) 
	throws SQLException
	{
		String andCidPart = "";
		if(Utils.notBlankString(cids))
			andCidPart = " AND cid IN ("+cids+")";
		
		String query = null;
		PreparedStatement ps = null;

		// Выборка договоров подключивших службу в течение периода
		ResultSet rs = null;
		// Selects contracts whose service link overlaps the month: starting on or before endMonth
		// and ending on or after startMonth, where a null date counts as an open bound.
		query = "SELECT cid, date1, date2 FROM contract_service WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) "+andCidPart;
		ps = con.prepareStatement(query);
		try
		{
		ps.setInt(1, maxService);
		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(startMonth));

		rs = ps.executeQuery();

		// статусы договора, считающиеся приостановкой или закрытием
		final Set<Integer> suspendedOrClosed = new HashSet<>(Arrays.asList(
				Integer.valueOf(4),
				Integer.valueOf(3)));
		// The periods in the statuses listed above, within the month, are used below for
		// part_tariff_suspended.
		final ContractStatusManager csm = new ContractStatusManager(con);

		while (rs.next())
		{
			int cid = rs.getInt(1);
			final List<Period> suspendPeriodList = csm.getPeriodList(cid, suspendedOrClosed, startMonth.getTime(), endMonth.getTime());
			Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate(2));
			Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate(3));

			if (log.isDebugEnabled())
				log.debug("cid: " + cid);

			// получение дерева
			TariffTreeSet treeSet = getTreeSet(cid);
			
			// Each entry is one tariff tree with its date range. Entries starting after endMonth
			// are skipped, and bounds outside the month are set to null so the period becomes open
			// there. For example, a tariff from 15 Jan to 10 Mar in a February run becomes (null,
			// null), and one from 15 Jan to 10 Feb becomes (null, 10 Feb).
			for(TariffTreeSet.TariffSetEntry entry : treeSet.getEntries())
			{
				boolean accepted = false;
				
				Period tariffPeriod = new Period();
				tariffPeriod.setDateFrom(entry.getDateFrom());
				tariffPeriod.setDateTo(entry.getDateTo());
				
				if(log.isDebugEnabled())
					log.debug("Tariff period: "+TimeUtils.formatPeriod(tariffPeriod.getFromDate(), tariffPeriod.getToDate()));
				
				if((tariffPeriod.getDateFrom()!=null) && TimeUtils.dateBefore(endMonth, tariffPeriod.getFromCalendar()))
					continue;
				
				if((tariffPeriod.getDateFrom()!=null) && TimeUtils.dateBeforeOrEq(tariffPeriod.getFromCalendar(), startMonth))
					tariffPeriod.setDateFrom(null);
				
				if((tariffPeriod.getDateTo()!=null) && TimeUtils.dateBefore(endMonth, tariffPeriod.getToCalendar()))
					tariffPeriod.setDateTo(null);

				// Only bounds that are still non-null are compared, so an open end never excludes
				// an entry; here the service ended before this tariff period began.
				if((tariffPeriod.getDateFrom()!=null) && (date2!=null) && TimeUtils.dateBefore(date2, tariffPeriod.getFromCalendar())){
					if(log.isDebugEnabled())
						log.debug("Skipping service already stop");
					//Если услуга уже отключена, то не обрабатывать её
					continue;
				}

				// Skips the entry when the tariff period ends before the service starts.
				if((tariffPeriod.getDateTo()!=null) && (date1!=null) && TimeUtils.dateBefore(tariffPeriod.getToCalendar(), date1)){
					if(log.isDebugEnabled())
						log.debug("Skipping service not start");
					//Если услуга ещё не началась, то не обрабатывать её
					continue;
				}

				if(log.isDebugEnabled())
					log.debug("Process period: "+TimeUtils.formatPeriod(tariffPeriod.getFromDate(), tariffPeriod.getToDate()));
				
				TariffModuleTree tree = entry.getTree();
				// The amount is requested for the clipped period; the billing time is the period
				// end, or endMonth when the period is open at the end.
				long amount = getMaxServiceAmount(cid, tariffPeriod, sids);
				Calendar time = tariffPeriod.getToCalendar();
				if(time == null)
					time = endMonth;
				
				if(log.isDebugEnabled())
					log.debug("Amount: " + amount);
									
				initTree(tree, cid, time, maxService, amount/*расход*/);
				
				TariffRequest req = new TariffRequest();
				req.setRequestParam("cid", cid);
				req.setRequestParam("time", time);
				req.setRequestParam("sid", maxService);
				req.setRequestParam("amount", amount);
				req.setRequestParam("action", "calculate");

				// date1 and date2 are clamped to the month only to count the service's active
				// days. "part" is set only for a partial month: 18 active days of 28 give about
				// 0.643, and a full month sets no part.
				if(date1 == null || TimeUtils.dateBefore(date1, startMonth))
					date1 = startMonth;

				if(date2 == null || TimeUtils.dateBefore(endMonth, date2))
					date2 = endMonth;
				
				int days = TimeUtils.daysDelta(date1, date2) + 1;
				int daysInMonth = startMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
				if(days < daysInMonth)
					req.setRequestParam("part", new Float((float)days/daysInMonth));
				req.setRequestParam("part_tariff",  entry.getPartOnPeriod(startMonth, endMonth));
				req.setRequestParam("part_tariff_suspended", entry.getPartOnPeriod(startMonth, endMonth, suspendPeriodList));
				
				tree.processRequest(req);
				
				if(req.wasAccepted())
				{
					accepted = true;
					Float costAmount = (Float) req.getResponseParam("costAmount");
					Float cost = (Float) req.getResponseParam("cost");
					Long divisor = (Long) req.getResponseParam("divisor");
					
					// Cost rule: an absolute costAmount wins; otherwise amount*cost/divisor, e.g.
					// 5000 * 2.5 / 1000 = 12.5. With neither, recordCost stays -1 and nothing is
					// added to costCache, but the contract is still marked and the detail is still
					// recorded.
					double recordCost = -1;
					if(costAmount!=null)
					{
						// абсолютное значение в costAmount
						recordCost = costAmount;
					}
					else if(cost!=null && divisor!=null && divisor>0)
					{
						// тариф с расценкой cost за divisor единиц
						recordCost = amount*cost / divisor;
					}

					if (recordCost>=0)
					{
						// накопление стоимости
						CostSum costSum = new CostSum(cid, maxService, BigDecimal.valueOf(recordCost));
						costCache.addAmount(costSum);
					}
					
					affectedCotracts.add(cid);
					
					TariffDetailUtils.putTariffDetail(tariffDetailMap, req, cid, maxService, recordCost, amount);
				}
			}
		}
		}
		finally
		{
			ps.close();
		}
	}
	
	/**
	 * Hook called before each calculate request with the tree, contract, billing time, service and
	 * amount; it does nothing here, and subclasses may override it.
	 */
	protected void initTree(TariffModuleTree tree, int cid, Calendar time, int maxService, long amount)
	{
		
	}
	
	/**
	 * Tree sets cached by contract id for the lifetime of this instance and reused across all max
	 * services; nothing in this class clears the map.
	 */
	private Map<Integer, TariffTreeSet> treeSetMap = new HashMap<Integer, TariffTreeSet>();
	
	/**
	 * On the first lookup for a contract, loads its realtime tree set at startMonth and sends each
	 * tree one "reset" request. Later services for the same contract reuse these trees without
	 * another reset.
	 */
	private TariffTreeSet getTreeSet(int cid)
	{
		TariffTreeSet result = treeSetMap.get(cid);
		if(result == null)
		{
			result = contractManager.getRealtimeTariffTreeSet(cid, startMonth, getModule(), mid, true);
			treeSetMap.put(cid, result);
			
			TariffRequest request = new TariffRequest();
			request.setRequestParam("action", "reset");
			request.setRequestParam("cid", cid);
			for(TariffModuleTree tree : result.getTreeList())
				tree.processRequest(request);
			return result;
		}
		return result;
	}

	/**
	 * Вызывается для получения объема трафика
	 * @param cid
	 * @param period
	 * @param sids
	 * @return
	 */
	protected abstract long getMaxServiceAmount(int cid, Period period, String sids);
	
	/**
	 * The module name used in the description, when loading tree sets and when flushing tariff
	 * detail.
	 */
	protected abstract String getModule();
}
