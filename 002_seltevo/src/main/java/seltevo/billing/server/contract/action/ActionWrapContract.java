/*
 * Re-registers an open contract from a given date. The old contract is closed the day before, and
 * a copy starting on that date takes over its dependent rows. doAction validates the request and
 * runs a check event on the contract and each subcontract before anything is written. It then
 * calls contractCopy for the contract and, for a top-level contract, for each open subcontract.
 * contractCopy uses TableCopier to copy rows with some columns overridden. simpleTableWrap splits
 * dated rows at the close date. personalTariffCopy creates new tariff trees whose old-to-new ids
 * drive the copying of module trees and their nodes. A ContractWrapEvent per copy gathers the
 * object id mapping, and a failed result of that event aborts with an exception.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.OnContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionWrapContract extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Date dateOpen = getDateParameter( "date" );
        int patternId = getIntParameter( "pattern_id", -1 );

        // Contract id, date and pattern id are all required. A pattern id of 0 is accepted and
        // keeps the default title built from the old title.
        if( cid > 0 && dateOpen != null && patternId >= 0 )
        {
            String error;
            ContractManager contractManager = new ContractManager( con );
            Contract contract = contractManager.getContractById( cid );
            if( contract == null )
                throw new BGMessageException( "Договор не найден" );

            // Only a contract without an end date can be wrapped.
            if( contract.getDateTo() != null )
                throw new BGMessageException( "Невозможно переоформить договор с закрытой датой" );

            String contractName = "Переоформлен " + contract.getTitle();

            // A blank title from the pattern also keeps the default title.
            if( patternId > 0 )
            {
                ContractPattern pattern = new ContractPatternManager( con ).getPattern( patternId );
                if( pattern == null )
                    throw new BGMessageException( "Шаблон с кодом "+ patternId +" не найден!" );

                String nameFromPattern = ContractPatternManager.getContractTitle(con, pattern, TimeUtils.convertDateToCalendar(dateOpen));

                // имя договора по шаблону
                if( Utils.notBlankString( nameFromPattern ) )
                    contractName = nameFromPattern;
            }

            // Closing on the day before the open date makes the two periods meet without overlap;
            // a date of the 10th closes the old contract on the 9th.
            Date dateClose = TimeUtils.getPrevDay( dateOpen );

            // Every check runs before any copy, so an error leaves the data untouched. The loop
            // below checks every subcontract, including closed ones that the copy loop later
            // skips.
            error = checkContract( cid, dateOpen, dateClose );
            if( Utils.notBlankString( error ) )
                throw new BGException( error );

            List<Contract> subContracts = contractManager.getSubContracts( cid );
            for( Contract sub : subContracts )
            {
                error = checkContract( sub.getId(), dateOpen, dateClose );
                if( Utils.notBlankString( error ) )
                    throw new BGMessageException( "Субдоговор " + sub.getTitle() + " " + error );
            }

            // The copy keeps the old contract's super id, so a wrapped subcontract stays under the
            // same super contract.
            int newCid = contractCopy( cid, contractName, dateOpen, dateClose, contract.getSuperId() );

            // A top-level contract: each open subcontract is copied and attached under the new
            // contract.
            if( contract.getSuperId() <= 0 )
            {
                // со списками субдоговоров
                for( Contract subContract : subContracts )
                {
                    // если субдоговор закрыт - пропускаем
                    if( subContract.getDateTo() != null )
                        continue;

                    String subContractName = "Переоформлен " + subContract.getTitle();

                    // A subcontract that starts after the open date keeps its own start date on
                    // the copy. For example, an open date of the 10th and a subcontract from the
                    // 15th give the copy a start of the 15th.
                    Date curDateOpen = TimeUtils.dateBefore( dateOpen, subContract.getDateFrom() ) ? subContract.getDateFrom() : dateOpen;
                    // With dateClose on the 9th and the sub starting on the 15th, the close date
                    // becomes the 14th.
                    Date curDateClose = TimeUtils.dateBefore( dateClose, subContract.getDateFrom() ) ? TimeUtils.getPrevDay( curDateOpen ) : dateClose;

                    contractCopy( subContract.getId(), subContractName, curDateOpen, curDateClose, newCid );
                }

                // contractCopy resets sub_list to an empty string, so the list is rebuilt only
                // after all subcontracts are attached.
                contractManager.updateSuperContractDependSubList( newCid );
            }
            else
            {
                // привязка к существующему суперконтракту
                contractManager.updateSuperContractDependSubList( contract.getSuperId() );
            }

            // событие переоформления договора
            OnContractWrapEvent event = new OnContractWrapEvent( cid, newCid, dateOpen );
            // Fired once for the whole wrap, after the main contract and all subcontracts are
            // copied.
            EventProcessor.getProcessor().processEvent( con, event );

            // The response carries only the id of the new main contract.
            Element contractEl = createElement( rootNode, "contract" );
            contractEl.setAttribute( "id", String.valueOf( newCid ) );
        }
        else
            throw new BGIllegalArgumentException();
    }

    /**
     * Copies one contract and returns the new id. The order is: the contract row, its modules and
     * parameters, then the dated tables, scripts, personal tariff trees with their module trees
     * and nodes, and objects with their parameter values. The wrap event is processed last.
     */
    private int contractCopy( int contractId, String contractName, Date dateOpen, Date dateClose, int scid ) throws SQLException, BGException
    {
        TableCopier copier = new TableCopier( con );

        String where = null;

        // список пар значений полей, которые пойдут в качестве замены
        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();

        // фильтр для простых таблиц
        String date2Filter = " AND (date2 IS NULL OR date2>'" + TimeUtils.formatSQLDate( dateClose ) + "')";

        /**
         * Обработка договоров
         */
        valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
        // The copy gets no end date, a new title, the given super id and an empty sub_list.
        valuesPairs.put( "date2", new ColumnValue( false, "NULL" ) );
        valuesPairs.put( "title", new ColumnValue( true, contractName ) );
        valuesPairs.put( "scid", new ColumnValue( true, scid ) );
        valuesPairs.put( "sub_list", new ColumnValue( false, "''" ) ); // при копировании поле должно быть сброшено

        // copyRecord returns the id of the inserted row, and every later step keys on it.
        int newCid = copier.copyRecord( "contract", "id=" + contractId, valuesPairs);

        // закрываем старый договор
        copier.updateColumn( "contract", "date2", TimeUtils.formatSQLDate( dateClose ), " id=" + contractId );

        /**
         * Обработка модулей, относящихся к договорам
         */

        // Ищем модули, привязанные к старому договору и привязываем к новому
        where = "cid=" + contractId;

        // The map is reused. Clearing it stops date1, title and the other contract columns from
        // being applied to module rows.
        valuesPairs.clear();
        valuesPairs.put( "cid", new ColumnValue( true, newCid ) );

        // Module and parameter rows are copied whatever their dates, with only cid replaced.
        copier.copyRecord( "contract_module", where, valuesPairs );

        // параметры договоров
        ContractParameterManager contractParameterManager = new ContractParameterManager( con );
        contractParameterManager.copyContractParams( where, valuesPairs );

        // Фильтр для обходимых записей
        where = "cid=" + contractId + date2Filter;

        // Поля, для которых переопределяются значения
        valuesPairs.clear();
        valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
        valuesPairs.put( "cid", new ColumnValue( true, newCid ) );

        // A non-check event carrying the user, the old and new ids and the close and open dates.
        // The helpers below read it, and its object map is filled while objects are copied. Tariff
        // bindings are wrapped with closePeriod false, so the old tariff rows keep their end
        // dates.
        ContractWrapEvent wrapEvent = new ContractWrapEvent( userID, contractId, newCid, dateClose, dateOpen, false );




        /**
         * таблицы реализующие периодичность с датой окончания
         */


        // детализация услуг
        simpleTableWrap( copier, "contract_service", wrapEvent, null );

        // привязки к стандартным тарифным планам
        simpleTableWrap( copier, "contract_tariff", wrapEvent, null, false );

        // привязки к группам тарифных планов
        simpleTableWrap( copier, "contract_tariff_group", wrapEvent, null );

        // Состояние договора
        simpleTableWrap( copier, "contract_status", wrapEvent, null );

        // Привязка скриптов
        valuesPairs.clear();
        valuesPairs.put( "cid", new ColumnValue( true, newCid ) );
        // Script bindings have no period and are copied as they stand.
        simpleTableCopy( copier, "contract_script", wrapEvent, null, "cid=" + contractId, valuesPairs );

        /**
         * Обработка персональных тарифных планов
         */
        Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

        // Функция для копирования персональных тарифных планов и связанных записей из таблицы contract_tree_link
        personalTariffCopy( copier, wrapEvent, idMap );

        /**
         * Копирование привязок к модульным тарифным планам
         */

        // mtree_node - узлы тарифного дерева

        for( Map.Entry<Integer, Integer> idEntry : idMap.entrySet() )
        {
            // A fresh map per personal tree collects its old-to-new module tree ids.
            Map<Integer, Integer> mtreeIdMap = new HashMap<Integer, Integer>();

            Integer oldId = idEntry.getKey();
            Integer newId = idEntry.getValue();

            ColumnValue value = new ColumnValue( true, newId );
            Map<String, ColumnValue> singletonMap = Collections.singletonMap( "tree_id", value );
            // Module tree rows of the old personal tree are copied with tree_id pointing at the
            // new tree.
            simpleTableCopy( copier, "module_tariff_tree", wrapEvent, mtreeIdMap, "tree_id=" + oldId, singletonMap );

            // Для каждого созданного дерева перечисляем записи из mtree_node

            for( Map.Entry<Integer, Integer> moduleTreeIdEntry : mtreeIdMap.entrySet() )
            {
                // Each copied module tree receives its nodes, with parent links remapped.
                personalModuleTariffCopy(copier, wrapEvent, moduleTreeIdEntry);
            }
        }



        // задача - все объекты скопировать и записать соответствия
        // поэтому исходное множество запоминаем в map-e
        simpleTableWrap( copier, "object", wrapEvent, wrapEvent.getObjectMap() );

        // копируем значения параметров объектов

        for( Map.Entry<Integer, Integer> meEntry : wrapEvent.getObjectMap().entrySet() )
        {
            // The object map holds only copied objects. Objects moved whole by the cid update keep
            // their id, so their parameter values need no copy.
            int objectId = meEntry.getKey();
            int newObjectId = meEntry.getValue();
            where = "object_id=" + objectId;
            // A fresh map per object, so each parameter table gets that object's new id.
            Map<String, ColumnValue> valuesPairsObjectCopy = new HashMap<String, ColumnValue>();
            valuesPairsObjectCopy.put("object_id", new ColumnValue( true, newObjectId ) );
            copier.copyRecord( "object_param_value_address", where, valuesPairsObjectCopy );
            copier.copyRecord( "object_param_value_date", where, valuesPairsObjectCopy );
            copier.copyRecord( "object_param_value_list", where, valuesPairsObjectCopy );
            copier.copyRecord( "object_param_value_text", where, valuesPairsObjectCopy );
        }

        // подключаем все эти события в общий EVENT
        if( !EventProcessor.getProcessor().processEvent( con, wrapEvent ) )
        {
            // All rows have already been written when a false event result is raised here.
            throw new BGException( "Ошибка при обработке события" );
        }

        return newCid;
    }

    private void simpleTableWrap( TableCopier copier, String tableName,
        ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap ) throws SQLException
    {
        // Closes the old rows by default.
        simpleTableWrap(copier, tableName, wrapEvent, idMap, true);
    }

    /**
     * Handles each row of a date1-date2 table for the old contract. A row starting after the close
     * date is moved whole by changing its cid. A row accepted by checkNeedWrap for its date2 is
     * copied with date1 set to the open date and cid to the new contract, and the old row is ended
     * at the close date when closePeriod is set. Any other row stays only with the old contract.
     * For example, with the close date on the 9th, a row from the 15th is moved, while an open row
     * from the 1st is copied from the 10th and the old one ends on the 9th.
     */
    private void simpleTableWrap( TableCopier copier, String tableName,
        ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, boolean closePeriod ) throws SQLException
    {
        // таблица описана как date1-date2

        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();

        // поля, для которых переопределяются значения
        valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
        valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );

        // Only cid is bound as a parameter; the table name is joined into the SQL text.
        String query = "SELECT id, date1, date2 FROM " + tableName + " WHERE cid=?";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, wrapEvent.getContractId() );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int id = rs.getInt( 1 );
            Date date1 = rs.getDate( 2 );
            Date date2 = rs.getDate( 3 );

            // запись начинается после даты закрытия - переносим целиком
            if( date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ) )
            {
                copier.updateColumn( tableName, "cid", String.valueOf( wrapEvent.getToContractId() ), "id=" + id );
            }
            else
            // проверка флага осуществления копирования
            if( wrapEvent.checkNeedWrap( date2 ) )
            {
                // The old-to-new id is recorded only for copied rows, not for moved ones.
                int newId = copier.copyRecord( tableName, "id=" + id, valuesPairs );
                if( idMap != null )
                    idMap.put( id, newId );

                if( closePeriod )
                {
                    // закрываем старую запись
                    copier.updateColumn( tableName, "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ), "id=" + id );
                }
            }
        }
        // Closing the statement also closes its result set.
        ps.close();
    }

    /**
     * Copies every row matching the where clause with the given overrides, with no date handling,
     * and records old-to-new ids when a map is given.
     */
    private void simpleTableCopy( TableCopier copier, String tableName,
        ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, String where,
        Map<String, ColumnValue> valuesPairs ) throws SQLException
    {
        // таблица не описана как date1-date2

        String query = "SELECT id FROM " + tableName + " WHERE " + where;

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int id = rs.getInt( 1 );
            int newId = copier.copyRecord( tableName, "id=" + id, valuesPairs );
            if( idMap != null )
                idMap.put( id, newId );
        }
        ps.close();
    }

    /**
     * Copies all nodes of one module tree. Rows come ordered by parent_node and id, so root nodes
     * (parent 0) come first. Parent ids need not follow tree depth, so copyTariffTreeNode copies a
     * missing parent on demand. The id map lives only for this one tree.
     */
    private void copyTariffTreeNodes( TableCopier copier, String tableName,
        int mtree_id, Map<String, ColumnValue> valuesPairs ) throws SQLException
    {
        String query = "SELECT id, parent_node FROM " + tableName
            + " WHERE mtree_id=" + String.valueOf( mtree_id )
            + " ORDER BY parent_node, id";

        PreparedStatement ps = con.prepareStatement( query );

        // The parent lookup is prepared once and reused through the recursion.
        String queryParent = "select parent_node, mtree_id from " + tableName + " where id=?";
        PreparedStatement psSelectParent = con.prepareStatement( queryParent );

        Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int id = rs.getInt( 1 );
            int parent_node = rs.getInt( 2 );

            // A node already copied as some other node's ancestor is skipped.
            if( idMap.get( id ) == null )
                copyTariffTreeNode( id, parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );

        }
        psSelectParent.close();

        ps.close();
    }

    /**
     * Splits contract_tree_link rows at the close date the same way simpleTableWrap does. A row
     * starting after the close date is moved and keeps its tree. A copied row gets a new empty
     * tree from TariffTreeBuilder, and the mapping from old tree id to new is recorded for the
     * module tree copy. No end date is written to the old link rows here.
     */
    private void personalTariffCopy( TableCopier copier, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap ) throws SQLException
    {
        // поля, для которых переопределяются значения
        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
        valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );

        String query = "SELECT id, date1, date2, tree_id FROM contract_tree_link WHERE cid=?";

        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, wrapEvent.getContractId() );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int id = rs.getInt( 1 );

            Date date1 = rs.getDate( 2 );
            Date date2 = rs.getDate( 3 );

            // запись начинается после даты закрытия - переносим целиком
            if( date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ) )
            {
                copier.updateColumn( "contract_tree_link", "cid", String.valueOf( wrapEvent.getToContractId() ), "id=" + id );
            }
            else
            // проверка флага осуществления копирования
            if( wrapEvent.checkNeedWrap( date2 ) )
            {
                int treeId = new TariffTreeBuilder( con ).createTree();
                // tree_id is overwritten on each copied row, so each copy points at its own new
                // tree.
                valuesPairs.put( "tree_id", new ColumnValue( true, treeId ) );
                copier.copyRecord( "contract_tree_link", "id=" + id, valuesPairs );
                if( idMap != null )
                    idMap.put( rs.getInt( 4 ), treeId );
            }
        }
        ps.close();
    }

    /**
     * The entry maps an old module tree id (key) to its copy (value). The nodes of the old tree
     * are copied with mtree_id set to the copy.
     */
    private void personalModuleTariffCopy( TableCopier copier, ContractWrapEvent wrapEvent, Map.Entry<Integer, Integer> moduleTreeIdEntry ) throws SQLException
    {
        Map<String, ColumnValue> values = new HashMap<String, ColumnValue>();

        values.put( "mtree_id", new ColumnValue( true, moduleTreeIdEntry.getValue() ) );
        copyTariffTreeNodes( copier, "mtree_node", moduleTreeIdEntry.getKey(), values );
    }

    /**
     * Runs the wrap event in check mode, with 0 as the target contract, and returns its error
     * text. A blank result lets the wrap go on.
     */
    private String checkContract( int contractId, Date dateOpen, Date dateClose ) throws BGException
    {
        ContractWrapEvent checkEvent = new ContractWrapEvent( userID, contractId, 0, dateClose, dateOpen, true );
        EventProcessor.getProcessor().processEvent( con, checkEvent );
        return checkEvent.getError();
    }

    /**
     * Copies one node, copying its ancestors first when they are still missing, and returns the
     * new id. For example, take nodes 12 (root), 10 (parent 12) and 4 (parent 10). They arrive in
     * the order 12, 4, 10. Node 4 finds 10 uncopied, looks it up and copies it under the copy of
     * 12 before copying itself; node 10 is later skipped by the caller. A parent in another tree
     * or not found leaves parent_node as copied from the source row.
     */
    private int copyTariffTreeNode( int id, int parent_node, int mtree_id, Map<Integer, Integer> idMap, TableCopier copier,
        String tableName, Map<String, ColumnValue> valuesPairs, PreparedStatement psSelectParent ) throws SQLException
    {
        Map<String, ColumnValue> localValuesPairs = new HashMap<String, ColumnValue>();
        // Only mtree_id comes from the caller. parent_node is set per node, so a fresh map is
        // built each call.
        localValuesPairs.put( "mtree_id", valuesPairs.get( "mtree_id" ) );

        if( parent_node != 0 )
        {
            Integer newParentNode = idMap.get( parent_node );
            if( newParentNode == null )
            {
                // родитель ещё не скопирован - копируем его рекурсивно
                psSelectParent.setInt( 1, parent_node );
                ResultSet rs = psSelectParent.executeQuery();
                if( rs.next() )
                {
                    int parent_parent_node = rs.getInt( 1 );
                    int parent_mtree_id = rs.getInt( 2 );

                    if( parent_mtree_id == mtree_id )
                    {
                        newParentNode = copyTariffTreeNode( parent_node, parent_parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );
                    }
                }
            }

            if( newParentNode != null )
                localValuesPairs.put( "parent_node", new ColumnValue( true, newParentNode ) );
        }

        int newId = copier.copyRecord( tableName, "id=" + id, localValuesPairs );
        // The record here is what lets later nodes find this one as a parent and lets the outer
        // loop skip it.
        idMap.put( id, newId );
        return newId;
    }
}
