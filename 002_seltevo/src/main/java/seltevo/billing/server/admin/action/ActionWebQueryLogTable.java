package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Данные из таблицы лога запросов к серверу BGServer (из личного кабинета)<br>
 * <br>
 * <h2>Параметры</h2> <table border="1" cellpadding="3" cellspacing="0">
 * <thead>
 * <tr class="clsHeadFilter">
 * <td>Наименование</td>
 * <td>Атрибут</td>
 * <td>Тип данных</td>
 * <td>Описание</td>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td> </td>
 * <td>contracts</td>
 * <td>(int)</td>
 * <td>Лицевые счета для выборки</td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>query_filter</td>
 * <td>(string)</td>
 * <td>Строка для фильтрации по запросу</td>
 * </tr>
 * <tr>
 * <td>Дата с</td>
 * <td>begin_date</td>
 * <td>(YYYY-MM-DD)</td>
 * <td>Дата начала временного интервала</td>
 * </tr>
 * <tr>
 * <td>Дата по</td>
 * <td>end_date</td>
 * <td>(YYYY-MM-DD)</td>
 * <td>Дата окончания временного интервала</td>
 * </tr>
 * </tbody>
 * </table>
 * <br>
 * <h2>XML-структура</h2> <table border="1" cellpadding="3" cellspacing="0">
 * <thead>
 * <tr class="clsHeadFilter">
 * <td>Имя узла</td>
 * <td>Атрибут</td>
 * <td>Тип данных</td>
 * <td>Описание</td>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>table/data/row</td>
 * <td> </td>
 * <td> </td>
 * <td> </td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>dtime</td>
 * <td>(string)</td>
 * <td>Дата записи в лог</td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>contract</td>
 * <td>(string)</td>
 * <td>Код/название лицевого счета из лицевого счета</td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>ip</td>
 * <td>(string)</td>
 * <td>IP-адрес с которого был выполнен запрос</td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>module</td>
 * <td>(string)</td>
 * <td>Код/название модуля, к которому происходит обращение</td>
 * </tr>
 * <tr>
 * <td> </td>
 * <td>query</td>
 * <td>(string)</td>
 * <td>Запрос к серверу</td>
 * </tr>
 * </tbody>
 * </table>
 */
@ActionConType( 2 )
public class ActionWebQueryLogTable
    extends ActionBase
{
	/**
	 * Запрос выполняется к таблице месяца начала периода.
	 */
    public void doAction()
        throws SQLException, BGException
    {
        Element rowElem = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        final Period period = getPeriod();
        final String cidList = getParameter("contracts");
        final String queryFilter = "%" + getParameter( "query_filter", "" ) + "%";

        StringBuffer filterString = new StringBuffer();

        filterString.append( " WHERE dtime>='" );
        filterString.append( TimeUtils.formatSQLDate( period.getFromDate() ) );
        filterString.append( "' AND dtime<'" );
        filterString.append( TimeUtils.formatSQLDate( TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( period
            .getToDate() ) ) ) );
        filterString.append( "' " );
        filterString.append( " AND query LIKE ?" );

        
        if ( notEmptyString( cidList ) )
        {
            filterString.append( " AND cid IN ( " );
            // в запрос попадают только цифры и запятые списка кодов
            filterString.append( cidList.replaceAll( "[^0-9,]", "" ) );
            filterString.append( " ) " );
        }

        Page page = getPage();

        Element root = createElement( rootNode, "table" );
        Element data = createElement( root, "data" );
        
        String tableName = "web_query_log_" + TimeUtils.format( period.getFromDate(), "MMyyyy" );
        String tableName2 = ServerUtils.getMonthTableName( "web_query_log", period.getFromDate() );
        
        boolean ok = false;

        if( ServerUtils.tableExists( conSlave, tableName ) )
        {
            final StringBuffer query = new StringBuffer();
            query.setLength( 0 );
            query.append( "SELECT log.dtime, contract.title, log.ip, " );
            query.append( "module.title, log.query " );
            query.append( "FROM " );
            query.append( tableName );
            query.append( " AS log " );
            query.append( " LEFT JOIN contract ON log.cid=contract.id" );
            query.append( " LEFT JOIN module ON log.mid=module.id" );
            query.append( filterString );
            query.append( " ORDER BY dtime" );
            query.append( " LIMIT ?, ?" );

            ps = conSlave.prepareStatement( query.toString() );
            ps.setString( 1, queryFilter );
            ps.setInt( 2, ( page.getPageIndex() - 1 ) * page.getPageSize() );
            ps.setInt( 3, page.getPageSize() );
            rs = ps.executeQuery();
            ok = true;
            
        } else
        if( ServerUtils.tableExists( conSlave, tableName2 ) )
        {
            final StringBuffer query = new StringBuffer();
            query.setLength( 0 );
            query.append( "SELECT dtime, c_title, ip, " );
            query.append( "m_title, query " );
            query.append( "FROM " );
            query.append( tableName2 );
            query.append( " " );
            query.append( filterString );
            query.append( " ORDER BY dtime" );
            query.append( " LIMIT ?, ?" );
            
            ps = conSlave.prepareStatement( query.toString() );
            ps.setString( 1, queryFilter );
            ps.setInt( 2, ( page.getPageIndex() - 1 ) * page.getPageSize() );
            ps.setInt( 3, page.getPageSize() );
            rs = ps.executeQuery();
            ok = true;
            
            tableName = tableName2;
        }
        
        if( ok )
        {
            while( rs.next() )
            {
                rowElem = createElement( data, "row" );
                final String requestQuery = getStringValue( rs.getString( 5 ), "" );
    
                rowElem.setAttribute( "dtime", TimeUtils.formatFullDate( rs.getTimestamp( 1 ) ) );
                rowElem.setAttribute( "contract", getStringValue( rs.getString( 2 ), "" ) );
                rowElem.setAttribute( "ip", rs.getString( 3 ) );
                rowElem.setAttribute( "module", getStringValue( rs.getString( 4 ), "???" ) );
                rowElem.setAttribute( "query", requestQuery.replaceAll( "\n", "; " ) );
            }
            rs.close();
            ps.close();
    
            final StringBuffer query = new StringBuffer( 400 );
    
            query.append( "SELECT COUNT(*) FROM " ).append( tableName ).append( filterString );
    
            int records = 0;
            
            ps = conSlave.prepareStatement( query.toString() );
            ps.setString( 1, queryFilter );
            rs = ps.executeQuery();
            if ( rs.next() )
                records = rs.getInt( 1 );
            ps.close();
    
            page.setRecordCount( records );
            root.setAttribute( "allRecord", String.valueOf( records ) );
            setPageAttribute( root, page );
        }
        
    }
}
