/*
 * Base for data processors: subclasses supply proccess and getDBProcessIn, and the helpers here
 * work on monthly tables named with a yyyyMM suffix. clearErrorLog deletes error entries for one
 * date, hour, module and source. getInsertErrorLog makes sure the error table and its source_id
 * column exist, then returns an insert statement with dt, hh, mid and source_id already bound.
 * markProcessed flags a source's hour in the monthly source_data_ table. The date format fields
 * are per instance and are shared by these helpers.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class DefaultDataProcess
{
    /**
     * Gives the month suffix of the error and source_data_ table names, so all days of one month
     * map to one table.
     */
    protected SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
    protected SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    protected SimpleDateFormat hourFormat = new SimpleDateFormat("dd-MM-yyyy HH:00:00");

    /**
     * Uses the same logger name as the loader input classes, so loading and processing messages go
     * to one category.
     */
    protected static Logger logger = Logger.getLogger("dataloader");

    protected Setup setup;

    protected BalanceUtils _bu;
    protected ContractUtils _cu;

    protected Connection con;

    abstract public void proccess(ProcessIn in, Connection con);

    /**
     * Metoda zwraca obiekt reprezentujący wejście do procesora
     * @param src źródło
     * @param hour dana godzina
     */
    public abstract DBProcessIn getDBProcessIn(Setup setup, Source src,
            Calendar hour, Connection con);

    protected void clearErrorLog(Connection con, Date dt, int hh, int mid, int sourceId)
            throws SQLException
    {
        // The table is chosen by the month of dt, and rows for different days in it are told apart
        // by the dt column.
        String tableName = new StringBuilder("data_log_error_").append(format.format(dt)).toString();

        if (ServerUtils.tableExists(con, tableName))
        {
            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE dt=? AND hh=? AND mid=? ").toString();

            // Tables without a source_id column get no source filter, so errors from every source
            // for that date, hour and module are deleted. When the column exists, the source id is
            // appended as a literal number rather than bound.
            if (ServerUtils.columnExist(con, tableName, "source_id"))
                query = new StringBuilder(query).append(" AND source_id=").append(sourceId).toString();

            PreparedStatement psDeleteError =  con.prepareStatement(query) ;
            psDeleteError.setDate(1, dt) ;
            psDeleteError.setInt(2, hh) ;
            psDeleteError.setInt(3, mid) ;
            psDeleteError.executeUpdate() ;

            psDeleteError.close() ;
        }
    }

    protected PreparedStatement getInsertErrorLog(Connection con, Date dt, int hh, int mid, int sourceId)
            throws SQLException
    {
        String tableName = new StringBuilder("data_log_error_").append(format.format(dt)).toString();

        String query = null ;

        // Creates the month's table on first use. Its combined key covers mid, dt, hh and
        // source_id, the columns that the delete and insert filter or fill.
        if (!ServerUtils.tableExists(con, tableName))
        {
            query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append("( ")
            .append("id int(11) NOT NULL auto_increment, ")
            .append("dt date NOT NULL default '0000-00-00', ")
            .append("hh tinyint(4) NOT NULL default 0, ")
            .append("mid int(11) NOT NULL default 0, ")
            .append("source_id int(11) NOT NULL default 0, ")
            .append("msg_title varchar(100) NOT NULL default '', ")
            .append("msg_data text NOT NULL, ")
            .append("PRIMARY KEY (id), ")
            .append("KEY mid_dt_hh_source (mid,dt,hh,source_id) )").toString();

            Statement st = con.createStatement();
            st.executeUpdate(query);
            st.close();
        }

        // Adds source_id to tables that lack it. Existing rows get the default 0 and are then
        // deleted, so after the change no row is left without a source.
        if (!ServerUtils.columnExist(con, tableName, "source_id"))
        {
            query = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD source_id int(11) NOT NULL default 0").toString();

            Statement st = con.createStatement();
            st.executeUpdate(query);
            st.close();

            query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE source_id=0").toString();
            st = con.createStatement();
            st.executeUpdate(query);
            st.close();
        }

        // Parameters 4 (msg_title) and 5 (msg_data) are left unbound. The caller must set them
        // before each executeUpdate and must close the returned statement.
        query = new StringBuilder("INSERT INTO ")
                .append(tableName)
                .append(" (dt, hh, mid, msg_title, msg_data, source_id) VALUES ( ?, ?, ?, ?, ?, ? )")
                .toString();

        PreparedStatement psInsertError =  con.prepareStatement(query) ;
        psInsertError.setDate(1, dt) ;
        psInsertError.setInt(2, hh) ;
        psInsertError.setInt(3, mid) ;
        psInsertError.setInt(6, sourceId);

        return psInsertError ;
    }

    /**
     * Sets the lowest bit of process for the source at this exact timestamp. If no row matches, it
     * inserts one with process 1, and size and modtime take the table defaults. Nothing is done
     * when the month's table does not exist.
     */
    protected void markProcessed(java.sql.Timestamp time, int source, Connection con) throws SQLException
    	{
    	String tableName = new StringBuilder("source_data_").append(format.format(time)).toString();

         if (ServerUtils.tableExists(con, tableName))
        {
            // The bitwise OR keeps any other flag bits: 2 becomes 3, and 1 stays 1.
            String query = new StringBuilder("UPDATE ").append(tableName).append(" SET process=process | 1 WHERE dt=? AND source_id=?").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setTimestamp(1, time);
            ps.setInt(2, source);

            if (ps.executeUpdate() == 0)
            {
                ps.close();

                query = new StringBuilder("INSERT INTO ").append(tableName).append(" ( source_id, dt, process ) VALUES ( ?, ?, 1 )").toString();

                ps = con.prepareStatement(query);
                ps.setInt(1, source);
                ps.setTimestamp(2, time);
                ps.executeUpdate();
                ps.close();
            }
            else
                ps.close();
        }
    }
}
