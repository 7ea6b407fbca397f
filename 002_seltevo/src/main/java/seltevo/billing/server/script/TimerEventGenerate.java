/*
 * Scheduled task that sends one TimerEvent, carrying the configured flag, for each contract active
 * on the task's operating date. initTask reads the flag and the optional contract and group
 * filters from the task setup, and refuses to run without a positive flag. executeTask builds the
 * query from those filters, binds parameters in the order the clauses were added, and hands each
 * matching contract id to the event processor.
 */
package seltevo.billing.server.script;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.TimerEvent;
import seltevo.billing.server.task.TaskBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Задача генерации событий по таймеру
 */
public class TimerEventGenerate
    extends TaskBase
{

    private int flag = 0;
    private String cids, gids;

    /**
     * Возвратить описание задачи
     */
    @Override
    public String getDescription()
    {
        return defaultDescription + "Задача генерации событий по таймеру. Коды договоров: " + cids + ". Группы договоров: "
                        + gids + ". Флаг: " + flag + ".";
    }

    /**
     * Получить параметры задачи
     */
    @Override
    protected boolean initTask()
    {
        flag = taskSetup.getInt("flag", -1);

        // The default -1, or any value at or below zero, stops the task before it runs.
        if (flag <= 0)
        {
            log.error("Param flag not defined!");

            return false;
        }
        cids = taskSetup.get("cids", null);
        gids = taskSetup.get("gids", null);

        return true;
    }

    @Override
    protected void executeTask()
    {
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try
        {
            // A contract is active when date1 is absent or on or before the operating date, and
            // date2 is absent or on or after it.
            String query = "SELECT id FROM contract WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

            final List<Integer> contractIds = new ArrayList<Integer>();
            final List<Long> groupMasks = new ArrayList<Long>();

            if (Utils.notBlankString(cids))
            {
                StringBuilder placeholders = new StringBuilder();
                // cids is a comma-separated list of contract ids, each adding one placeholder; "5,
                // 7" gives id IN (?,?) with 5 and 7 bound in that order. A non-numeric id throws,
                // the catch logs it, and no events are sent.
                for (final String cid : cids.split(","))
                {
                    contractIds.add(Integer.parseInt(cid.trim()));
                    if (placeholders.length() > 0)
                        placeholders.append(",");
                    placeholders.append("?");
                }
                query += " AND id IN  (" + placeholders + ")";
            }

            if (Utils.notBlankString(gids))
            {
                query += " AND (";
                for (final String gid : gids.split(","))
                {
                    groupMasks.add(Long.parseLong(gid.trim()));
                    // Each mask adds gr&?=?, bound twice with the same value, so a contract
                    // matches when its gr has every bit of that mask set. Masks are joined by OR,
                    // and the closing 0=1 completes the last OR. For gids "4,8" the clause is (
                    // gr&?=? OR gr&?=? OR 0=1 ) with 4,4,8,8 bound.
                    query += " gr&?=? OR";
                }
                query += " 0=1 )";
            }

            final PreparedStatement ps = conSlave.prepareStatement(query);

            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(getOperatingTime()));

            // Parameters 1 and 2 are the dates, then the contract ids, then the mask pairs, the
            // same order in which the clauses were appended.
            int paramIndex = 3;
            for (final Integer contractId : contractIds)
                ps.setInt(paramIndex++, contractId);
            for (final Long groupMask : groupMasks)
            {
                ps.setLong(paramIndex++, groupMask);
                ps.setLong(paramIndex++, groupMask);
            }

            final ResultSet rs = ps.executeQuery();

            while (rs.next())
                EventProcessor.getProcessor().addEvent(new TimerEvent(rs.getInt(1), flag));

            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
        finally
        {
            ServerUtils.closeConnection(conSlave);
        }
    }
}
