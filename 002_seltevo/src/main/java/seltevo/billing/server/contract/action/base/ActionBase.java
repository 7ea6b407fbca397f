package seltevo.billing.server.contract.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bgsecure.bean.PermitionChecker;
import seltevo.billing.server.tariff.bean.TariffPlan;
import seltevo.billing.server.tariff.bean.TariffPlanManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * базовый класс для всех действий с лицевыми счетами
 *
 */
public abstract class ActionBase
    extends seltevo.billing.server.ActionBase
{
    /**
     * добавляет все тарифные планы в список
     * @param parent - куда
     * @throws SQLException - если не удалось по БД
     */
    protected void listAvaliableTariffPlans( Element parent )
        throws SQLException
    {
        TariffPlanManager planManager = new TariffPlanManager( con );
        for( TariffPlan plan: planManager.getTariffPlanList() )
            addListItem( parent, plan.getID(), plan.getTitle() );
    }

    /**
     * добавляет тарифные планы в список с учетом фильтров
     * @param parent - куда
     * @param defaultID - план с этим ИД проходит фильтр по использованию всегда
     * @param getUsed - вернуть только используемые планы (и план defaultID)
     * @param mid - если не меньше 0, то показывать только планы, использующие этот модуль
     * @throws SQLException - если не удалось по БД
     */
    protected void listAvaliableTariffPlans( Element parent, int defaultID, boolean getUsed, int mid )
        throws SQLException
    {
        TariffPlanManager planManager = new TariffPlanManager( con );
        for( TariffPlan plan: planManager.getTariffPlanList() )
        {
            if( getUsed && !plan.isUsed() && plan.getID()!=defaultID )
                continue;
            if( !planManager.usesModule( plan, mid ) && mid>=0 )
                continue;
            addListItem( parent, plan.getID(), plan.getTitle() );
        }
    }

    /**
     * добавляет тарифные планы в список с учетом фильтров
     * @param parent - куда
     * @param defaultID - план с этим ИД проходит фильтр по использованию всегда
     * @param getUsed - вернуть только используемые планы (и план defaultID)
     * @param mid - если не меньше 0, то показывать только планы, использующие этот модуль
     * @param listGroups - маска группы ЛС
     * @param face - ид лица
     * @param title - фильтр по названию
     * @throws SQLException - если не удалось по БД
     */
    protected void listAvaliableTariffPlans( Element parent, int defaultID, boolean getUsed, int mid, long listGroups, int face, String title )
        throws SQLException
    {
        TariffPlanManager planManager = new TariffPlanManager( con );
        for( TariffPlan plan: planManager.getTariffPlanList( defaultID, listGroups, face, title ) )
        {
            if( getUsed && !plan.isUsed() && plan.getID()!=defaultID )
                continue;
            if( !planManager.usesModule( plan, mid ) && mid>=0 )
                continue;
            addListItem( parent, plan.getID(), plan.getTitle() );
        }
    }

    /**
     * проверяет возможность изменить пароль, если да, то производит это
     * @param pswd1 - первый пароль
     * @param pswd2 - второй пароль
     * @return true - пароль изменен
     * @throws BGException - если пароль не прошел проверку или не удалось по БД
     */
    protected boolean updatePassword( String pswd1, String pswd2 )
        throws BGException
    {
        final boolean result;
        rootNode.setAttribute( "status", "ok" );
        
        String error = checkPassword( setup, pswd1, pswd2 );
        if( error!=null )
            throw new BGMessageException( error );
        
        try
        {
            String query = "UPDATE contract SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, pswd1.trim() );
            ps.setInt(2, cid);
            ps.executeUpdate();
            ps.close();
            result = true;
        }
        catch( SQLException ex )
        {
            throw new BGException( ex.getLocalizedMessage() );
        }
        
        return result;
    }

    /**
     * добавление условий на поиск ЛС по группам ЛС в соответствии с правами
     * @param where
     */
    protected void addContractGroupFilter( StringBuilder where )
    {
        PermitionChecker.PermitionEntry userPermition = PermitionChecker.getUserPermition( userID );
        List<PermitionChecker.PermitionEntry> permissions = PermitionChecker.getGroupsPermissions( userID );
        permissions.add( userPermition );
        where.append( " AND ( 1 = 1 " );
        int count = 0;
        for( PermitionChecker.PermitionEntry entry: permissions )
        {
            if( count==0 )
                where.append(" AND ");
            else
                where.append(" OR ");
            if( entry.contractGroups!=0 )
            {
                where.append( "(" );
                if( entry.contractGroupsMode>0 )
                    where.append( new StringBuilder( " gr>0 AND gr&" ).append(entry.contractGroups).append("=").append(entry.contractGroups) );
                else
                    where.append( new StringBuilder( " gr>0 AND gr&" ).append(entry.contractGroups).append(">0") );
                where.append( ")" );
                count++;
            }
            else
                if( entry.contractGroupsMode<=0 )
                {
                    where.append( "( 1=1 )" );
                    break;
                }
                else
                {
                    where.append( "( gr=0 )" );
                    count++;
                }
        }
        where.append( ")" );
    }

    /**
     * создает дерево сервисов для модуля, с выбранной возможностью
     * @param moduleId - ИД модуля, если меньше или равно нулю, то выбираются все
     * @param onlyUsing - флаг фильтра состояния: если больше нуля, то выбираются только помеченные как <i>используемые</i>, иначе все
     * @throws SQLException
     */
    protected void treeServices( int moduleId, int onlyUsing )
        throws SQLException
    {
        Element tree = createElement( rootNode, "tree" );
        // сохраненные в дереве модули
        Map<Integer, Element> moduleElementMap = new HashMap<Integer, Element>();
        String query = "SELECT `service`.`id`, `service`.`title`, `service`.`mid`, `module`.`title`"
                + " FROM `service`"
                + " LEFT JOIN `module` on `module`.`id`=`service`.`mid`";
        // фильтр по модулю
        if( moduleId>0 )
        {
            query += " WHERE `service`.`mid`="+moduleId;
            if( onlyUsing>0 )
                query += " AND `service`.`isusing`=1 ";
        }
        else
            if( onlyUsing>0 )
                query += " WHERE `service`.`isusing`=1 ";
        query += " ORDER BY `module`.`title`, `service`.`title`";
        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            int id = rs.getInt(1);
            String titleService = rs.getString(2);
            int mid = rs.getInt(3);
            String titleModule = rs.getString(4);
            if( titleModule==null )
                titleModule = "Неизвестный модуль (mid="+mid+")";
            Element moduleElement = moduleElementMap.get( mid );
            if( moduleElement==null )
            {
                moduleElement = createElement( tree, "module" );
                moduleElement.setAttribute( "id", String.valueOf( mid ) );
                moduleElement.setAttribute( "title", titleModule );
                moduleElementMap.put( mid, moduleElement );
            }
            Element serviceElement = createElement( moduleElement, "service" );
            serviceElement.setAttribute( "id", String.valueOf( id ) );
            serviceElement.setAttribute( "title", titleService );
            serviceElement.setAttribute( "mid", String.valueOf( mid ) );
        }
        rs.close();
        ps.close();
    }
}
