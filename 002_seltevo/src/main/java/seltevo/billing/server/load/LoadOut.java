/*
 * Base for load outputs driven by a BaseLoader. Subclasses receive records through addRecord. The
 * shared helpers record the file size and modification time per source and hour in a monthly
 * source_data_ table, and queue a processing task in task_proccess. Both helpers format the
 * loader's hour to its first second, so each row stands for one source-hour. Exceptions in the
 * helpers are printed, not rethrown. prepareInsert, finishLoad and the file time and size getters
 * do nothing by default, leaving subclasses to override them.
 */
package seltevo.billing.server.load;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class LoadOut
{
    protected BaseLoader loader;
    protected DefaultServerSetup setup;

    public LoadOut(BaseLoader loader)
    {
        this.loader = loader;
        // The setup is taken from the loader once, at construction.
        this.setup = loader.getSetup();
    }

    public void insertSourceData(Connection con, long size, long lm)
    {
        try
        {
            String source_data = new StringBuilder("source_data_").append(TimeUtils.format(loader.getHour(), "yyyyMM")).toString();

            // Runs on every call and creates the month's table only if it is missing. A new row
            // starts with process 0, and markProcessed later sets its lowest bit.
            String query = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(source_data)
                    .append(" ( source_id int(10) unsigned NOT NULL default '0', ")
                    .append("dt datetime NOT NULL default '0000-00-00 00:00:00', ")
                    .append("size bigint(20) NOT NULL default '0', ")
                    .append("modtime bigint(20) NOT NULL default '0', ")
                    .append("process tinyint(4) NOT NULL default '0', ")
                    .append("KEY source_id (source_id,dt) )").toString() ;

            Statement st = con.createStatement() ;
            st.execute(query) ;
            st.close() ;

            // The minutes and seconds are replaced by literal text. For example, an hour of 14
            // always yields a value ending in 14:00:00.
            String dateTime = TimeUtils.format(loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'") ;

            query = new StringBuilder("UPDATE ").append(source_data)
                    .append(" SET size=?, modtime=? ")
                    .append("WHERE source_id=? AND dt=?").toString();

            PreparedStatement psUpdateSourceData =  con.prepareStatement(query) ;
            psUpdateSourceData.setLong(1, size) ;
            psUpdateSourceData.setLong(2, lm) ;
            psUpdateSourceData.setInt(3, loader.getSource().getId()) ;
            psUpdateSourceData.setString(4, dateTime) ;

            // Updates first and inserts only when no row matched. An inserted row leaves process
            // at its default of 0.
            if(psUpdateSourceData.executeUpdate() == 0)
            {
                query = new StringBuilder("INSERT INTO ").append(source_data)
                        .append(" ( source_id, dt, size, modtime ) VALUES ( ?, ?, ?, ? )").toString() ;

                PreparedStatement psInsertSourceData =  con.prepareStatement(query) ;

                psInsertSourceData.setInt(1, loader.getSource().getId()) ;
                psInsertSourceData.setString(2, dateTime) ;
                psInsertSourceData.setLong(3, size) ;
                psInsertSourceData.setLong(4, lm) ;

                psInsertSourceData.executeUpdate() ;
                psInsertSourceData.close() ;
            }
            psUpdateSourceData.close() ;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void addProcessTask(Connection con)
    {
        // Keeps the old behaviour by always queueing the processing task.
        addProcessTask(con, true);
    }

    /**
     * @param addProcessTask добавить ли задачу на обработку данных
     */
    public void addProcessTask(Connection con, boolean addProcessTask)
    {
        try
        {
            String dateTime = TimeUtils.format(loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'") ;
            // Besides this loader's own task, the delete removes any task_load row whose count has
            // reached zero or below.
            String query = "DELETE FROM task_load WHERE id=? OR count<=0" ;

            PreparedStatement psDeleteTaskLoad =  con.prepareStatement(query) ;
            psDeleteTaskLoad.setInt(1, loader.getTaskId()) ;
            psDeleteTaskLoad.executeUpdate() ;
            psDeleteTaskLoad.close() ;

            // With false, only the task_load cleanup above runs and no processing task is queued.
            if (addProcessTask)
            {
                // Deleting before inserting keeps one task_proccess row per module, hour and
                // source from this method, with the source id stored in param.
                query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?" ;

                PreparedStatement psDeleteTaskProccess =  con.prepareStatement(query) ;
                psDeleteTaskProccess.setInt(1, loader.getSource().getMid()) ;
                psDeleteTaskProccess.setString(2, dateTime) ;
                psDeleteTaskProccess.setInt(3, loader.getSource().getId()) ;
                psDeleteTaskProccess.executeUpdate() ;
                psDeleteTaskProccess.close() ;

                query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )" ;

                PreparedStatement psInsertTaskProccess =  con.prepareStatement(query) ;
                psInsertTaskProccess.setInt(1, loader.getSource().getMid()) ;
                psInsertTaskProccess.setString(2, dateTime) ;
                psInsertTaskProccess.setInt(3, loader.getSource().getId()) ;
                psInsertTaskProccess.executeUpdate() ;
                psInsertTaskProccess.close() ;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace() ;
        }

    }

    public void prepareInsert(Connection con) throws Exception
    {}

    /**
     * Добавить полученный объект на необходимые действия(сохранение, агрегация...)
     */
    public abstract void addRecord(Object record);

    public void finishLoad()
    {

    }

    /**
     * Returns 0 unless a subclass reports a real modification time.
     */
    public long getFileTime()
    {
        return 0;
    }

    /**
     * Returns 0 unless a subclass reports a real size.
     */
    public long getFileSize()
    {
        return 0;
    }
 }
