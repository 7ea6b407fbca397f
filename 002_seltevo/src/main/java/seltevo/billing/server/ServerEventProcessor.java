/*
 * Routes a billing event to the kernel, to the modules attached to the contract and to plugin
 * actions, and first adjusts the contract's state from the event. processEvent loads the contract;
 * for a payment it calls activateContract, which may write a new active status, and if that does
 * not activate the contract the current balance decides whether modules unlock the service. A
 * status-change event sets the unlock or lock flag from the new status. Each module then gets the
 * flag applied right after its own moduleAction. Events of type 3 skip all of this, and dispatch
 * happens only when the event's own module id is 0.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.Module;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.script.bean.event.ContractStatusChangedEvent;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.ExtraEventProcessor;
import seltevo.billing.server.script.bean.event.PaymentEvent;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.PluginAction;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ServerEventProcessor implements ExtraEventProcessor
{
    private Logger log;
    
    public ServerEventProcessor()
    {
        log = Logger.getLogger("script");
    }
    
    /**
     * A null mid or "no" sends the event to the kernel, all modules and all plugin actions. "p<n>"
     * sends it only to plugin n's actions, for example "p12" to plugin 12. Any other value is a
     * module id. Returns false only if some module's init or moduleAction threw; other exceptions are
     * logged and leave the result unchanged.
     */
    @Override
    public boolean processEvent(DefaultServerSetup setup, Connection con, Event event, String mid)
    {
        boolean result = true;
        
        int cid = event.getContractID();
        // When mid is "no" the mid part is left out of the message; a null mid is printed as "for
        // mid: null".
        log.info("Process event cid:" + cid + "; event:" + event.toString() + ("no".equals(mid) ? "" : "; for mid: " + mid));        
      
        try
        {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractByID(cid);
            
            // Type 3 events skip both activation and dispatch; only the info message in the else
            // branch is logged.
            if (event.getTypeId() != 3)
            {
                boolean unlockInModules = false;
                boolean lockInModules = false;
                
                // activateContract runs here even when the event has a nonzero module id, so a
                // payment can change the contract status without any module being notified.
                if (event instanceof PaymentEvent)
                {
                    // платеж не активировал договор
                    if ( !activateContract(con, event, contract) )
                    {
                        // Reached only when the payment did not activate the contract: unlock if
                        // the status allows opening in modules and the balance now is at least the
                        // balance limit, e.g. balance 150 against limit 0 gives compareTo 1, so
                        // unlock, while balance -10 gives -1, so neither flag is set.
                        boolean open = contract.statusMayByOpenInModule() && new BalanceUtils(con).getBalance(new Date(), contract.getID()).compareTo(contract.getBalanceLimit()) >= 0;
                        
                        if (open)
                            unlockInModules = true;
                    }
                }
                else if (event instanceof ContractStatusChangedEvent)
                {
                    // An active status unlocks; any other status locks only when the contract
                    // reports its services closed, otherwise neither flag is set.
                    ContractStatus status = ((ContractStatusChangedEvent) event).getStatus();
                    
                    // произошла активация договора
                    if (status.getStatus() == ContractStatus.STATUS_ACTIVE)
                        unlockInModules = true;
                    else if (contract.statusServiceClosed())
                        lockInModules = true;
                }
                
                // With a nonzero module id the flags computed above are not used and nothing is
                // dispatched.
                if (event.getModuleId() == 0)
                {                
                    List<BGModule> moduleEventList = new ArrayList<BGModule>();
                    ModuleAndServiceManager msu = new ModuleAndServiceManager(con);

                    Collection<PluginAction> ipl = null;
                    
                    // Targeted dispatch never calls the kernel handler: "p<n>" fills only ipl and
                    // leaves moduleEventList empty, while a module id fills only moduleEventList
                    // and leaves ipl null, so no plugin actions run.
                    if (mid != null && !"no".equals(mid))
                    {
                        if (mid.startsWith("p"))
                        {
                            List<BGPluginServer> pluginList = new ArrayList<BGPluginServer>();
                            // The text after the leading "p" is parsed as the plugin UID, e.g.
                            // "p12" looks up plugin 12.
                            pluginList.add(BGPluginManagerServer.getManager_2().getPluginByUID(Utils.parseInt(mid.substring(1))));
                             ipl = BGPluginManagerServer.buildInvokeablePointList(PluginAction.class, pluginList);
                        }
                        else
                        {
                            BGModule bgm = msu.getModule(Utils.parseInt(mid));
                    
                            // An unknown module id leaves the list empty, so no module is called.
                            if (bgm != null)
                                moduleEventList.add(bgm);
                        }
                    }
                    else
                    {
                        // обработчик для ядра
                        Module.getInstance().moduleAction(con, 0, event);
                        
                        moduleEventList = msu.getModules();                        
                        
                        ipl = BGPluginManagerServer.getManager_2().getInvokeablePoints(PluginAction.class, true);
                    }
                    
                    ModuleAndServiceManager manager = new ModuleAndServiceManager(con);
                    // The loop below skips modules not attached to this contract, so even an
                    // explicitly requested mid is ignored if the contract lacks it.
                    Set<Integer> moduleSet = manager.getContractModuleSet(cid);
                    
                    for (BGModule module : moduleEventList)
                    {
                        ApplicationModule moduleClass = module.getBaseModule().getModuleClass();
                        
                        // A module whose base module has no class is skipped as well, without
                        // affecting the result.
                        if (!moduleSet.contains(module.getId()) || moduleClass == null)
                            continue;
                        
                        if (log.isDebugEnabled()){
                        	 log.debug("Send to process event in mid:" + module.getId() + "("+module.getName()+")...");
                        }
                        // An init failure makes the result false and skips this module.
                        try
                        {
                            moduleClass.init(con);
                        }
                        catch (SQLException e)
                        {
                            result = false;
                            e.printStackTrace();
                            continue;
                        }
                        
                        try
                        {
                            moduleClass.moduleAction(con, module.getId(), event);                                            
                        }
                        catch (Exception e)
                        {
                            result = false;
                            e.printStackTrace();
                        }
                        
                        // Lock or unlock is applied even when moduleAction threw; an exception
                        // from lockService or unlockService is not caught here, so it ends
                        // processing of the remaining modules and all plugin actions at the outer
                        // catch.
                        if (lockInModules)
                        {                
                            moduleClass.lockService(con, module.getId(), contract);
                        }
                        else if (unlockInModules)
                        {
                            moduleClass.unlockService(con, module.getId(), contract);
                        }
                    }
                    
                    if (ipl != null)
                    {        
                        for (PluginAction p : ipl)
                        {
                        	if (log.isDebugEnabled()){                        	
                        		log.debug("Send to process event in plugin-action:" + p + "...");
                        	}
                            // Plugin actions run only after every module; an exception here also
                            // ends the loop at the outer catch without changing the result.
                            p.pluginAction(con, event, Setup.getSetup());
                        }
                    }
                }
            }
            else
            {
                log.info("Skipping in modules process..");
            }
        }
        catch (Exception e)
        {
            // Failures in loading the contract, activation or lock calls are only logged, so the
            // method still returns true unless a module init or action failed earlier.
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Returns true only when it wrote a new active status. Both settings are read from the global
     * Setup, not from the setup passed to processEvent.
     */
    private boolean activateContract(Connection con, Event event, Contract contract) throws SQLException
    {    	
        boolean wasActivate = false;
        
        // Any value other than "0" turns payment activation off; the default "0" keeps it on.
        if (!Setup.getSetup().get("do.not.open.contract.on.payment", "0").equals("0"))
            return wasActivate;
        
        String doNotOpenGroupsOnPayment = Setup.getSetup().get("do.not.open.groups.on.payment", null);
        
        if (doNotOpenGroupsOnPayment != null)
        {
        	// The setting is turned into a bit mask; if the contract's groups share any bit with
        	// it, activation is skipped.
        	long groups = Utils.enumToMask(doNotOpenGroupsOnPayment);
        	
        	if ((contract.getGroups() & groups) != 0)
        		return wasActivate;
        }
                
        // The cast relies on the caller passing only PaymentEvent instances; the payment date is
        // used as the from-date of the statuses written below.
        Calendar date = TimeUtils.convertDateToCalendar(((PaymentEvent) event).getPayment().getPaymentDate());

        //если это активация по платежу
        if (contract.getBalanceMode() == 0)
        {
            // Only contracts in balance mode 0 are considered; the saldo is read at the current
            // time, so it includes the payment being processed.
            BigDecimal saldo = new BalanceUtils(con).getSaldo(new Date(), contract.getID());

            //если после запихивания платежа сальдо положительно/нулевое, то ставим договор вобратно в открытое состояние
            if (saldo.compareTo(BigDecimal.ZERO) > -1)
            { 
                //открываем
                if (contract.statusMayBeOpen())
                {   
                    // The new active status gets the payment date as its from-date, not the
                    // current time.
                    ContractStatus newStatus = new ContractStatus();

                    newStatus.setFromDate(date.getTime());
                    newStatus.setStatus(ContractStatus.STATUS_ACTIVE);
                    newStatus.setContractId(contract.getID());

                    new ContractStatusManager(con).changeStatus(newStatus, Integer.valueOf(0));
                    
                    wasActivate = true;
                }
                //или были раньше пропуска
                else if (contract.getStatus() == ContractStatus.STATUS_ACTIVE)
                {
                	// Already active: each later status from the payment date onward that is
                	// disconnected is rewritten as active; wasActivate stays false, so
                	// processEvent still runs its balance check for unlocking.
                	ContractStatusManager statusManager = new ContractStatusManager(con);
                	List<ContractStatus> statusList = statusManager.getStatusListAfterDate(contract.getID(), date);
                	for(ContractStatus status : statusList)
                		if(status.getStatus() == ContractStatus.STATUS_DISCONNECTED)
                		{
                			status.setStatus(ContractStatus.STATUS_ACTIVE);
                			statusManager.changeStatus(status, Integer.valueOf(0));
                		}                		
                }
            }
        }
        
        return wasActivate;
    }
}
