/*
 * Polls the database for hourly load and process tasks and drives them to completion in one
 * endless background thread. Each pass claims due load tasks and starts an FTP or file loader for
 * each, up to a cap of in-flight loaders. Finished loaders are then handed to a module-specific
 * BaseLoader that writes their data. Only when a pass starts no new loads and none are still
 * running is one process task claimed and run through a module-specific DataProcess. The loader
 * list, the counters and the stop flag are shared between this loop and the public status, stop
 * and add-task methods.
 */
package seltevo.billing.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.eventbus.BillingEventBus;
import seltevo.billing.server.load.BaseLoader;
import seltevo.billing.server.load.DBProcessIn;
import seltevo.billing.server.load.DLProcessManager;
import seltevo.billing.server.load.DLSocketManager;
import seltevo.billing.server.load.DefaultDataProcess;
import seltevo.billing.server.load.EventBusListener;
import seltevo.billing.server.load.FTPLoader;
import seltevo.billing.server.load.FileInfo;
import seltevo.billing.server.load.FileLoader;
import seltevo.billing.server.load.LoadOut;
import seltevo.billing.server.load.Loader;
import seltevo.billing.server.load.TaskGenerator;
import seltevo.billing.server.load.ZipLoadIn;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class DataLoader extends Thread {
    /**
     * Read only at the start of each pass, after the statements are prepared, so a stop request
     * takes effect within one sleep interval.
     */
    private boolean stop = false;
    /**
     * Gates the load phase of run; when false, the process phase no longer waits for running
     * loaders.
     */
    private boolean load = true;
    private boolean process = true;

    private String tempDirPath;
    private Setup setup;

    /**
     * Loaders still downloading or awaiting insertion; run caps new additions at 15 and prunes
     * finished or timed-out entries every pass.
     */
    private Vector<Loader> loadTasks= new Vector<Loader>();

    private Logger logger;

    /**
     * startTime feeds the uptime line of getStatus; loadCount is bumped by loadData on a
     * successful insert and processCount by run after each claimed process task.
     */
    private Date startTime = new Date();
    private int loadCount = 0;
    private int processCount = 0;
    /**
     * Passed to BaseLoader.finishLoad as its third argument; defaults to true when
     * loader.add.process is absent.
     */
    private boolean addProcess = true;


    /**
     * Setup and the logger are assigned before start(), because run uses both on its first pass;
     * the event bus is initialised only after the thread is already running.
     */
    public DataLoader(int port) {
        new DLProcessManager(this, port);
        setup = new Setup("data.data");
        Setup.setSetup(setup);
        tempDirPath = setup.getTempDirPath();
        Utils.setTimestampStreams();
        logger = Logger.getLogger("dataloader");

        // Makes java.net.URL look up protocol handlers in this package, so loaders can open URLs
        // with custom schemes.
        System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

        setup.set("app.name", System.getProperty("app.name", "BGDataLoader"));
        AlarmSender.initSender(setup);
        AlarmSender.registerAlarmTask(new DatabaseCheckTask());

        addProcess = setup.getBoolean("loader.add.process", true);
        start();
        BillingEventBus.initBus(setup, false, true);
        BillingEventBus.addBusEventListener(new EventBusListener());
    }

    /**
     * Called once per pass after the stop check and before any task work; empty here, so
     * subclasses can override it to refresh state.
     */
    protected void init() throws SQLException {
    }

    /**
     * Each pass takes a fresh pooled connection and prepares every statement again; any exception
     * is logged and the loop simply starts the next pass.
     */
    public void run() {
        logger.info("DataLoader => start()");
        while (true) {
            Connection con = null;
            PreparedStatement psSelectTaskLoad = null;
            PreparedStatement psUpdateTaskLoad = null;
            PreparedStatement psSelectTaskProcess = null;
            PreparedStatement psDeleteTaskProcess = null;
            PreparedStatement psUpdateStartProcessTime = null;

            try {
                con = setup.getDBConnectionFromPool();
                // Selects tasks whose last attempt (le) is older than load.interval hours (default
                // 8) and that still have attempts left, for sources of type 1 or 2 only.
                String query = "SELECT task_load.id, dt, param FROM task_load INNER JOIN source " +
                        " ON task_load.param=source.id AND source.source_type IN (1, 2) " +
                        " WHERE le < date_sub( now(), interval ? hour ) AND count>0";
                psSelectTaskLoad = con.prepareStatement(query);
                psSelectTaskLoad.setInt(1, setup.getInt("load.interval", 8));
                // Uses up one attempt and stamps le, so the same task is not selected again until
                // the interval has passed, whether or not its loader succeeds.
                query = "UPDATE task_load SET count=count-1, le=now() WHERE id=?";
                psUpdateTaskLoad = con.prepareStatement(query);
                // Takes a single unstarted process task, the earliest hour of the lowest source id
                // first.
                query =
                        "SELECT task_proccess.mid, dt, param, task_proccess.id FROM task_proccess " +
                        " INNER JOIN source " +
                        " ON task_proccess.param=source.id AND source.source_type IN (1, 2) " +
                        " WHERE isNull( start_process_time ) ORDER BY param, dt LIMIT 1" ;
                psSelectTaskProcess = con.prepareStatement(query);
                // The isNull condition makes the claim conditional: if another worker set
                // start_process_time first, the update touches 0 rows and the task is skipped.
                query =
                        "UPDATE task_proccess SET start_process_time=NOW() WHERE id=? AND isNull( start_process_time )";
                psUpdateStartProcessTime = con.prepareStatement(query);
                query = "DELETE FROM task_proccess where id=?";
                psDeleteTaskProcess = con.prepareStatement(query);
                if (stop) {
                    logger.info("DataLoader => finish()");
                    System.exit(0);
                    }
                init();

                boolean nothingLoaded = true;
                ResultSet rs = null;
                if (load) {
                    logger.debug("Looking tasks for load...");
                    rs = psSelectTaskLoad.executeQuery();
                    // rs.next() runs before the size check, so once the cap is reached one extra
                    // row is read but left unclaimed. For example, with 14 loaders and 3 due rows,
                    // the first row fills the list to 15, the second is read and dropped, and both
                    // remaining rows stay due for a later pass.
                    while (rs.next() && loadTasks.size() < 15) {
                        logger.debug("\tloading - taskId: " + rs.getInt("id") + " source: " + rs.getInt("param"));
                        // The attempt is consumed even if loadFile adds no loader, for example for
                        // an unknown source type or on an exception.
                        loadFile(rs.getInt("id"), rs.getTimestamp("dt"), rs.getInt("param"));
                        psUpdateTaskLoad.setInt(1, rs.getInt("id"));
                        psUpdateTaskLoad.executeUpdate();
                        nothingLoaded = false;
                    }
                    rs.close();
                }

                logger.debug("\nLooking active loaders [" + loadTasks.size() + "]...");

                // The index advances only when the element is kept, because removeElementAt shifts
                // the following loaders down into slot i.
                for (int i = 0; i < loadTasks.size(); ) {
                    Loader loader = loadTasks.elementAt(i);
                    if (!loader.isAlive()) {
                        logger.debug(loader.getTaskId() + " isLoad => " + loader.isLoad());
                        int loadedCount = 0;
                        long insertStart = System.currentTimeMillis();
                        // A loader that fetched a file has its data inserted; otherwise its task
                        // row may be deleted.
                        if (loader.isLoad()) {
                            loadedCount = loadData(loader);
                        } else {
                            deleteTask(loader);
                        }
                        long now = System.currentTimeMillis();
                        logger.info(loader.getTaskId() +
                                " End task => " + ((now - loader.getTaskStartTime()) / 1000)
                                + "/" + ((now - insertStart) / 1000) + " sec. [" + loadedCount + "]");

                        loadTasks.removeElementAt(i);
                        loader = null;
                    } else if (System.currentTimeMillis() - loader.getTaskStartTime() > 300000) {
                        logger.info(loader.getTaskId() + " Delete task ( > 5 min )");
                        loadTasks.removeElementAt(i);
                        loader.interrupt();
                        loader = null;
                    } else {
                        i++;
                    }
                }//for loaders

                boolean needSleep = true;
                // Processing waits until this pass claimed no load tasks and no loaders are left,
                // so inserts finish before processing starts.
                if (nothingLoaded && (!load || loadTasks.size() == 0) && process) {
                    logger.debug("\nlooking tasks for process...");
                    rs = psSelectTaskProcess.executeQuery();
                    if (rs.next()) {
                        logger.debug("processing mid:" + rs.getInt(1) + " source:" + rs.getInt(3) + " date: " + rs.getString(2));
                        int task_id = rs.getInt(4);

                        psUpdateStartProcessTime.setInt(1, task_id);

                        // Work runs only if this worker's claim succeeded; processData catches its
                        // own exceptions, so the task row is deleted even when processing logged
                        // an error.
                        if (psUpdateStartProcessTime.executeUpdate() > 0) {
                            processData(rs.getInt(1), rs.getTimestamp(2), rs.getInt(3));
                            psDeleteTaskProcess.setInt(1, task_id);
                            psDeleteTaskProcess.executeUpdate();
                            processCount++;
                        }
                        // After finding a process task the loop sleeps only 200 ms to drain the
                        // queue quickly; an idle pass sleeps 4 s.
                        needSleep = false;
                    }
                    rs.close();
                }

                if (needSleep) sleep(4000);
                else sleep(200);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                ServerUtils.closeStatement(psUpdateTaskLoad, psDeleteTaskProcess, psSelectTaskLoad, psUpdateStartProcessTime, psSelectTaskProcess);
                ServerUtils.closeConnection(con);
            }
        }//while
    } //run

    /**
     * Builds a FileInfo for the hour of dt and registers a loader thread for it. The time is
     * truncated to the hour, so 14:37:12.500 becomes 14:00:00.000.
     */
    private void loadFile(int taskId, Timestamp dt, int sourceId) {
        long time = System.currentTimeMillis();
        Calendar date = new GregorianCalendar();
        date.setTime(new Date(dt.getTime()));
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.MILLISECOND);
        logger.debug(taskId + " Start task");

        FileInfo fileInfo = new FileInfo(date);
        Connection con = null;
        PreparedStatement psSelectSourceData = null;
        try {
            con = setup.getDBConnectionFromPool();
            String query = null;

            ResultSet rs = null;
            Source source = new SourceManager(con).getSource(sourceId);

            // Earlier size and modification time for this hour are read from the month's
            // source_data table, if that table exists.
            String tableName = "source_data_" + fileInfo.getYYYYMM();

            if (ServerUtils.tableExists(con, tableName)) {
                query = "SELECT size, modtime FROM " + tableName + " WHERE dt=? AND source_id=?";
                psSelectSourceData = con.prepareStatement(query);

                long t = date.getTime().getTime();
                psSelectSourceData.setTimestamp(1, new Timestamp(t));
                psSelectSourceData.setInt(2, sourceId);

                rs = psSelectSourceData.executeQuery();

                // If several rows match, the last row's size and time are kept.
                while (rs.next()) {
                    fileInfo.setDbSize(rs.getLong("size"));
                    fileInfo.setDbTime(rs.getLong("modtime"));
                }

                rs.close();
                psSelectSourceData.close();
            }

            String type = String.valueOf(source.getType());
            if (type == null) {
                type = "";
            }
            Loader loader = null;
            // Type 1 gets an FTPLoader and type 2 a FileLoader; any other type produces no loader
            // and the task is not tracked.
            if ("1".equals(type)) { //ftp
                loader = new FTPLoader(taskId, source, fileInfo, tempDirPath);
            } else if ("2".equals(type)) { //file
                loader = new FileLoader(taskId, source, fileInfo, tempDirPath);
            }

            if (loader != null) {
                // The start time is taken at the top of loadFile, before the database lookups, and
                // is the base for run's 5-minute timeout.
                loader.setTaskStartTime(time);
                loadTasks.addElement(loader);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            ServerUtils.closeStatement(psSelectSourceData);
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Runs for loaders that did not produce data. The row is deleted only when the loader says no
     * file is needed; the same statement also removes every task whose attempts are used up.
     */
    private void deleteTask(Loader loader) {
        Connection con = null;
        try {
            if (!loader.needLoadFile()) {
                con = setup.getDBConnectionFromPool();
                String query = "DELETE FROM task_load WHERE id=? OR count<=0";
                PreparedStatement psDeleteTaskLoad = con.prepareStatement(query);
                psDeleteTaskLoad.setInt(1, loader.getTaskId());
                psDeleteTaskLoad.executeUpdate();
                psDeleteTaskLoad.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Looks up the module of the loader's source and instantiates its package's BaseLoader by
     * reflection. Returns the loader's record count, or 0 when the loader is null, the module or
     * file is missing, or any step throws.
     */
    public int loadData(Loader loader) {
        if (loader == null) {
            return 0;
        }

        int result = 0;
        Connection con = setup.getDBConnectionFromPool();

        try {
            ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
            BGModule module = msu.getModule(loader.getSource().getMid());

            String serverPack =
                    module != null ?
                    module.getBaseModule().getPackageServer() :
                    null;

            if (serverPack != null) {
                try {
                    String name = serverPack + ".BaseLoader";
                    File file = loader.getFileInfo().getFile();

                    // A missing or unreadable file is only logged; the task row keeps its
                    // decremented count and is picked up again after load.interval.
                    if (file != null && file.exists() && file.canRead()) {
                        BaseLoader baseLoader = (BaseLoader) Class.forName(name).newInstance();

                        ZipLoadIn loadIn = baseLoader.getZipLoadIn(file);
                        loadIn.setSourceSize(loader.getFileInfo().getSourceSize());
                        loadIn.setSourceTime(loader.getFileInfo().getSourceTime());
                        // init must precede getDBLoadOut and doLoad, since the base loader is
                        // configured with setup, source, hour and task id here.
                        baseLoader.init(setup, loader.getSource(), loader.getFileInfo().getCalendar(), loader.getTaskId());

                        LoadOut loadOut = baseLoader.getDBLoadOut();

                        baseLoader.setLoadOut(loadOut);

                        baseLoader.doLoad(con, loadIn);
                        long time = loadIn.getSourceTime();
                        long size = loadIn.getSourceSize();
                        // The source size and time are read back from loadIn after doLoad and
                        // passed to finishLoad along with the addProcess flag.
                        baseLoader.finishLoad(con, true, addProcess, time, size);
                        loadIn.finishLoad();
                        loadCount++;
                        result = baseLoader.getRecordCount();
                    }else{
                        logger.info("File not found, i'll try later..");
                    }

                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            ServerUtils.closeConnection(con);
        }

        return result;
    }

    /**
     * Instantiates the module's DataProcess by reflection and runs it over the source's data for
     * hour dt. Returns silently unless mid is positive, dt is non-null and sourceId is at least 0.
     */
    public void processData(int mid, Timestamp dt, int sourceId) {
        if (mid <= 0 || dt == null || sourceId <= -1) {
            return;
        }

        Connection con = setup.getDBConnectionFromPool();

        try {
            ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
            BGModule module = msu.getModule(mid);

            String server_pack = module != null ? module.getBaseModule().getPackageServer() : null;

            if (server_pack != null) {
                try {
                    String name = server_pack + ".DataProcess";
                    DefaultDataProcess proccess = (DefaultDataProcess) Class.forName(name).newInstance();

                    Source source = new SourceManager(con).getSource(sourceId);

                    // An unknown source id skips processing, yet run still deletes the task row
                    // afterwards.
                    if (source != null) {
                        DBProcessIn processIn = proccess.getDBProcessIn(setup, source,
                                                                        TimeUtils.convertTimestampToCalendar(dt), con);
                        proccess.proccess(processIn, con);

                        processIn.finishProcess();
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Startup goes through DLSocketManager with the command-line arguments; this class is not
     * constructed directly here.
     */
    public static void main(String args[]) {
        new DLSocketManager(args);
    }

    /**
     * Only sets the flag; run sees it at its next pass and ends the JVM with System.exit(0).
     */
    public void stopLoader() {
        stop = true;
    }

    /**
     * Builds a multi-line report of uptime, memory, tariff cache, load and process counts, and
     * pool state.
     */
    public String getStatus() {
        StringBuffer result = new StringBuffer(100);
        result.append("DataLoader working");
        result.append("\n");
        result.append(ServerUtils.uptimeStatus(startTime));
        result.append("\n");
        result.append(Utils.memoryStatus());
        result.append("\n");
        result.append("Trees in cache: " + TariffTreesCache.getCache().getCacheStatus());
        result.append("\n");
        result.append("Hour logs loaded : " + loadCount + "; ");
        result.append("processed: " + processCount);
        result.append("\n");
        result.append(setup.getPoolStatus());
        result.append("\n");
        return result.toString();
    }

    /**
     * Expects text of the form key=yyyy-MM-dd-HH-sourceId: everything after the first '=' is split
     * at the last '-', so ...-HH-7 gives source 7. Returns "Params error!" on a bad date or
     * negative id, and null if an exception is thrown.
     */
    public String addLoad(String param) {
        String result = null;
        Connection con = setup.getDBConnectionFromPool();
        try {
            int pos = param.indexOf('=');
            param = param.substring(pos + 1);
            pos = param.lastIndexOf('-');
            Calendar date = TimeUtils.parseCalendar(param.substring(0, pos), "yyyy-MM-dd-HH");
            int sourceId = Utils.parseInt(param.substring(pos + 1));
            if (date != null && sourceId >= 0) {
                Vector<String> hour = new Vector<String>();
                // Only the hour of the parsed date is handed to TaskGenerator, as a one-element
                // list.
                hour.add(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));
                new TaskGenerator(con).loadTask(0, TimeUtils.convertCalendarToDate(date), sourceId, hour);
                result = "Task added";
            } else {
                result = "Params error!";
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    /**
     * Reuses main with the -estop argument, so stopping goes through the same DLSocketManager path
     * as startup.
     */
    public static void exit() {
        String[] params = new String[]{"-estop"} ;
        main(params);
    }

}
