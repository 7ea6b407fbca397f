/*
 * Base for load outputs that store records in per-day log tables. The constructor fixes the table
 * name from the loader's source module and hour, and clearDataLog deletes the rows already stored
 * for that source and hour.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public abstract class DBLoadOut extends LoadOut
{
    /**
     * Имя таблицы куда будет заливаться данные
     */
    protected String tableName;

    public DBLoadOut(BaseLoader loader)
    {
        super(loader) ;
        // The name is data_log_, then the module id, an underscore and the day as yyyyMMdd. For
        // mid 5 that is data_log_5_ followed by the day's eight digits, so every hour of one day
        // shares a table.
        StringBuffer tableName = new StringBuffer("data_log_") ;
        tableName.append(loader.getSource().getMid()) ;
        tableName.append("_") ;
        tableName.append(TimeUtils.format(loader.getHour(), "yyyyMMdd")) ;
        this.tableName = tableName.toString() ;
    }

    public void clearDataLog(Connection con)
    {
        try
        {
            // If the day's table does not exist yet, there is nothing to delete and no statement
            // is prepared.
            if(ServerUtils.tableExists(con, tableName))
            {
                String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE source_id=? and hh=?").toString() ;

                PreparedStatement psDeleteLogData =  con.prepareStatement(query) ;
                try
                {
                    psDeleteLogData.setInt(1, loader.getSource().getId()) ;
                    // Only the hour of day is matched here because the day is already part of the
                    // table name.
                    psDeleteLogData.setInt(2, loader.getHour().get(Calendar.HOUR_OF_DAY)) ;
                    psDeleteLogData.executeUpdate() ;
                }
                finally
                {
                    psDeleteLogData.close() ;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and swallowed, so the method returns normally whether or
            // not the delete ran.
            e.printStackTrace() ;
        }
    }
}
