/*
 * Builds the XML summary of one contract. It reads the contract id, then writes a contract element
 * with the contract's fields, its place in the hierarchy, its object counts and its comment count.
 * An info element then holds the contract's groups, current tariffs, latest balance, attached
 * modules and current scripts. Personal tariffs, tariff plans, balance and scripts each sit behind
 * the same permission test, repeated with a different action name, and each is skipped when its
 * test fails. The group mask read from the contract is kept in gr and used both to list groups and
 * to decide whether the out saldo is shown.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.admin.bgsecure.bean.ModuleAction;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ActionContractInfo extends ActionBase {
    /**
     * Config holding a bit mask of contract groups, built from the server setting
     * contract.balance.showOutSaldoGroups; a blank or missing setting gives 0, which shares no bit
     * with any contract, so out saldo is then never added.
     */
    private static final class Conf extends Config {
        public final long groups;

        public Conf( int mid, ModuleSetup moduleSetup, Setup serverSetup ) {
            super( mid, moduleSetup, serverSetup );
            String groups = serverSetup.get( "contract.balance.showOutSaldoGroups", null );
            if(Utils.notBlankString( groups ))
                this.groups = Utils.enumToMask( groups ); else
                this.groups = 0L;
        }
    }

    @Override
    public void doAction()
            throws SQLException, BGException {
        Map<String, String> mapRequest = new HashMap<String, String>();
        ModuleAction action = null;

        // The id is read from cid and falls back to id; when both are absent (default -1) or
        // negative the action returns and writes nothing at all.
        int cid = getIntParameter( "cid", -1 );
        if( cid < 0 )
            cid = getIntParameter( "id", -1 );
        if( cid < 0 ) {
            return;
        }
        // Stays 0 when the contract is not found, so the group query and the out saldo test below
        // then match nothing.
        long gr = 0;

        ContractManager contractManager = new ContractManager( con );

        Contract contract = contractManager.getContractById( cid );

        // Created even for an unknown id; the element then carries only the object and comment
        // counts added further down.
        Element contractElement = createElement( rootNode, "contract" );
        if( contract != null ) {
            gr = contract.getGroups();
            contractElement.setAttribute( "gr", String.valueOf( contract.getGroups() ) );
            contractElement.setAttribute( "title", contract.getTitle() );
            contractElement.setAttribute( "limit", Utils.formatBigDecimalSumm( contract.getBalanceLimit() ) );
            contractElement.setAttribute( "mode", String.valueOf( contract.getBalanceMode() ) );
            contractElement.setAttribute( "comment", contract.getComment() );
            contractElement.setAttribute( "date1", formatDate( contract.getDateFrom() ) );
            contractElement.setAttribute( "date2", formatDate( contract.getDateTo() ) );
            contractElement.setAttribute( "fc", String.valueOf( contract.getFc() ) );
            contractElement.setAttribute( "del", String.valueOf( contract.getDel() ) );
            contractElement.setAttribute( "status", ContractStatus.statusToString( contract.getStatus() ) );

            // superId 0 marks a standalone contract and -1 a parent; any other value is a child,
            // whose label comes from its own sub mode and stays unset when that mode is neither 0
            // nor 1.
            if( contract.getSuperId() == 0 ) {
                contractElement.setAttribute( "hierarchy", "independent" );
            } else if( contract.getSuperId() == -1 ) {
                contractElement.setAttribute( "hierarchy", "super" );
                // получаем кол-во зависимых и независимых иерархих
                String query = "SELECT sub_mode FROM contract WHERE scid=?";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ResultSet rs = ps.executeQuery();
                int dep = 0, indep = 0;
                int mode;
                while( rs.next() ) {
                    mode = rs.getInt( 1 );
                    // sub_mode 0 counts as dependent, and every other value, not only 1, counts as
                    // independent.
                    if( mode == 0 ) {
                        dep++;
                    } else {
                        indep++;
                    }
                }
                contractElement.setAttribute( "hierarchyDep", String.valueOf( dep ) );
                contractElement.setAttribute( "hierarchyIndep", String.valueOf( indep ) );
                rs.close();
                ps.close();
            } else {
                if( contract.getSubMode() == 0 ) {
                    contractElement.setAttribute( "hierarchy", "depend_sub" );
                } else if( contract.getSubMode() == 1 ) {
                    contractElement.setAttribute( "hierarchy", "independ_sub" );
                }
            }
        }
        // подсчитываем общее кол-во объектов и кол-во активных

        String query;
        int objectCountAll = 0, objectCountActive = 0;
        // An object is active when its start is unset or not in the future and its end is unset or
        // not in the past; with three objects, one of them expired, the attribute reads "2/3".
        PreparedStatement ps = con.prepareStatement( "SELECT ( isNUll(date1) OR not date1>now() ) AND ( isNull(date2) OR not date2<now() ) FROM object WHERE cid=?" );
        ps.setInt( 1, cid );
        ResultSet rs = ps.executeQuery();
        while( rs.next() ) {
            if( rs.getBoolean( 1 ) ) {
                objectCountActive++;
            }
            objectCountAll++;
        }
        contractElement.setAttribute( "objects", objectCountActive + "/" + objectCountAll );

        rs.close();
        ps.close();

        // COUNT(*) always returns one row, so comments is set once, to 0 when the contract has
        // none.
        ps = con.prepareStatement( "SELECT count( * ) FROM contract_comment WHERE cid=?" );
        ps.setInt( 1, cid );
        rs = ps.executeQuery();
        while( rs.next() ) {
            contractElement.setAttribute( "comments", rs.getString( 1 ) );
        }
        rs.close();
        ps.close();

        Element info = createElement( rootNode, "info" );

        Element groups = createElement( info, "groups" );
        // Group id n is selected when bit n of the mask is set: gr = 5 (binary 101) lists groups 0
        // and 2.
        query = "SELECT id, title FROM contract_group WHERE ( power( 2, id ) & ? ) > 0";
        ps = con.prepareStatement( query );
        ps.setLong( 1, gr );
        rs = ps.executeQuery();
        while( rs.next() ) {
            addListItem( groups, rs.getInt( 1 ), rs.getString( 2 ) );
        }
        rs.close();
        ps.close();

        Element tariff = createElement( info, "tariff" );

        mapRequest.clear();
        mapRequest.put( "action", "PersonalTariffTable" );
        mapRequest.put( "module", "contract.tariff" );
        try{
            // A failure in findAction is rethrown as BGException and aborts the whole response,
            // not just this section.
            action = PermitionChecker.getInstance( setup ).findAction( mapRequest, new AtomicReference<String>( "0" ), userID.intValue() );
        } catch( BaseException ex ){
            throw new BGException( ex );
        }

        // The section is shown when bgsecure.check is 0, when findAction found no action, for user
        // id 1, or when isActionAllow returns null, which the code treats as allowed.
        if( Setup.getSetup().getInt( "bgsecure.check", 1 ) == 0 || action == null || userID.intValue() == 1 || PermitionChecker.getInstance( setup ).isActionAllow( mapRequest, con, "0", action, userID.intValue(), cid ) == null )
        {
            // Personal tariffs valid now go into the same tariff element as the plans listed
            // below, with a fixed prefix before each title.
            for( PersonalTariff personalTariff : new PersonalTariffManager(con).getPersonalTariffList(cid, new Date()) ){
                addListItem( tariff, personalTariff.getId(), "ПТ: " + personalTariff.getTitle() );
            }
        }

        mapRequest.clear();
        mapRequest.put( "action", "ContractTariffPlans" );
        mapRequest.put( "module", "contract" );
        try{
            action = PermitionChecker.getInstance( setup ).findAction( mapRequest, new AtomicReference<String>( "0" ), userID.intValue() );
        } catch( BaseException ex ){
            throw new BGException( ex );
        }

        if( Setup.getSetup().getInt( "bgsecure.check", 1 ) == 0 || action == null || userID.intValue() == 1 || PermitionChecker.getInstance( setup ).isActionAllow( mapRequest, con, "0", action, userID.intValue(), cid ) == null )
        {
            // Only plans with emid and eid both 0 whose period covers today are listed; a null
            // date1 or date2 leaves that side open.
            query = "SELECT t2.id, title" +
                    " FROM contract_tariff AS t1, tariff_plan AS t2" +
                    " WHERE " +
                    " cid=?" +
                    " AND tpid=t2.id" +
                    " AND emid=0 AND eid=0" +
                    " AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            rs = ps.executeQuery();
            while( rs.next() ) {
                addListItem( tariff, rs.getInt( 1 ), rs.getString( 2 ) );
            }
            rs.close();
            ps.close();
        }

        mapRequest.clear();
        mapRequest.put( "action", "ContractBalanceGeneral" );
        mapRequest.put( "module", "contract" );
        try{
            action = PermitionChecker.getInstance( setup ).findAction( mapRequest, new AtomicReference<String>( "0" ), userID.intValue() );
        } catch( BaseException ex ){
            throw new BGException( ex );
        }

        if( Setup.getSetup().getInt( "bgsecure.check", 1 ) == 0 || action == null || userID.intValue() == 1 || PermitionChecker.getInstance( setup ).isActionAllow( mapRequest, con, "0", action, userID.intValue(), cid ) == null )
        {
            Calendar now = new GregorianCalendar();
            int yy = now.get( Calendar.YEAR );
            // Calendar months start at 0, so 1 is added to match the 1-based mm column: month
            // index 2 becomes 3.
            int mm = now.get( Calendar.MONTH ) + 1;

            // A null config means the out saldo attribute is never written.
            Conf conf = setup.getConfig( 0, Conf.class );

            Element balance = createElement( info, "balance" );
            // Takes the newest balance row not later than the current month by sorting year and
            // month descending and keeping one; summa5 is computed in SQL, e.g. 100 + 20 - 30 - 10
            // = 80.
            query = "SELECT summa1, summa2, summa3, summa4, summa1 + summa2 - summa3 - summa4, yy, mm" +
                    " FROM contract_balance" +
                    " WHERE cid=?" +
                    " AND (yy<? OR ( yy=? AND mm<=? )) ORDER BY yy desc, mm desc LIMIT 1";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, yy );
            ps.setInt( 3, yy );
            ps.setInt( 4, mm );
            rs = ps.executeQuery();
            while( rs.next() ) {
                BigDecimal summa1 = rs.getBigDecimal( 1 );
                BigDecimal summa2 = rs.getBigDecimal( 2 );

                balance.setAttribute( "summa1", Utils.formatBigDecimalSumm( rs.getBigDecimal( 1 ) ) );
                balance.setAttribute( "summa2", Utils.formatBigDecimalSumm( rs.getBigDecimal( 2 ) ) );
                balance.setAttribute( "summa3", Utils.formatBigDecimalSumm( rs.getBigDecimal( 3 ) ) );
                balance.setAttribute( "summa4", Utils.formatBigDecimalSumm( rs.getBigDecimal( 4 ) ) );
                balance.setAttribute( "summa5", Utils.formatBigDecimalSumm( rs.getBigDecimal( 5 ) ) );
                balance.setAttribute( "yy", String.valueOf( rs.getInt( 6 ) ) );
                balance.setAttribute( "mm", String.valueOf( rs.getInt( 7 ) ) );

                // Out saldo is summa1 plus summa2, added only when the configured mask and the
                // contract's groups share a bit: mask 4 and gr 5 share bit 2, so it is shown.
                if( conf != null && (conf.groups & gr) != 0L )
                    balance.setAttribute( "outSaldo", Utils.formatCost( summa1.add( summa2 ) ) );
            }
            rs.close();
            ps.close();
        }

        Element modules = createElement( info, "modules" );
        // Modules are listed without a permission test, unlike tariffs, balance and scripts.
        for( BGModule module : new ModuleAndServiceManager( con ).getContractModules( cid ) ) {
            Element item = createElement( modules, "item" );
            item.setAttribute( "id", String.valueOf( module.getId() ) );
            item.setAttribute( "title", module.getTitle() );
            item.setAttribute( "package", module.getBaseModule().getPackageClient() );

            // The server-side class is located by the convention server package plus ".Module" and
            // created by name; when that yields null the item gets no status.
            String className = module.getBaseModule().getPackageServer() + ".Module";

            ApplicationModule moduleClass = Utils.newInstance( className, ApplicationModule.class );
            if( moduleClass != null )
                item.setAttribute( "status", moduleClass.getStatus( con, module.getId(), cid ) );
        }

        mapRequest.clear();
        mapRequest.put( "action", "ContractScriptTable" );
        mapRequest.put( "module", "contract" );
        try{
            action = PermitionChecker.getInstance( setup ).findAction( mapRequest, new AtomicReference<String>( "0" ), userID.intValue() );
        } catch( BaseException ex ){
            throw new BGException( ex );
        }

        if( Setup.getSetup().getInt( "bgsecure.check", 1 ) == 0 || action == null || userID.intValue() == 1 || PermitionChecker.getInstance( setup ).isActionAllow( mapRequest, con, "0", action, userID.intValue(), cid ) == null )
        {

            Element script = createElement( info, "script" );
            // The LEFT JOIN keeps links whose script row is missing; their id and title come back
            // as SQL NULL and are read as 0 and null.
            query = "SELECT s.id, s.title FROM contract_script cs LEFT JOIN script s ON cs.script_id=s.id" +
                    " WHERE cid=?" +
                    " AND ( isNull( date1 ) OR date1<=CURDATE() ) AND ( isNull( date2 ) OR date2>=CURDATE() )";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            rs = ps.executeQuery();
            while( rs.next() ) {
                addListItem( script, rs.getInt( 1 ), rs.getString( 2 ) );
            }
            ps.close();
            rs.close();
        }

    }
}
