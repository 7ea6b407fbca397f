/*
 * Reads, writes and deletes register lines kept in one payment_register_item table per month, and
 * checks lines for duplicates. The table name is derived from the owning register's date, so every
 * method needs a register with its date set. Saving creates the month's table if it is absent and
 * adds the unique_id and ptid columns to tables that lack them. Reading only adds ptid. Errors are
 * printed and swallowed, so callers see an unchanged item, an empty or partial list, or a fixed
 * error text.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * менеджер для работы с реестровыми записями в помесячных таблицах payment_register_item
 * каждая реестровая запись инкапсулируется в {@link RegisterItem}
 */
public class RegisterItemManager
{
    /**
     * Supplied by the caller. No method here commits or closes it.
     */
    private Connection con;

    public RegisterItemManager(Connection con)
    {
        this.con = con;
    }

    /**
     * создает таблицу с указанным именем для реест. записей {@link RegisterItem}
     */
    public void createTable(String tableName) throws SQLException
    {
        // The rid and unique_id indexes serve the lookups by register and by duplicate key below.
        // decimal(10,2) allows at most eight digits before the point.
        String query = new StringBuilder("CREATE TABLE ").append(tableName).append(" (")
            .append("id int AUTO_INCREMENT PRIMARY KEY,")
            .append("unique_id varchar(60) NOT NULL,")
            .append("rid int default 0,")
            .append("cid int default 0,")
            .append("dt date,")
            .append("summa decimal(10,2) default 0,")
            .append("pid int default 0,")
            .append("ptid int default 0,")
            .append("comment varchar(200) default '',")
            .append("KEY rid(rid),")
            .append("KEY unique_id(unique_id) )").toString();

        // The DDL is handed to Setup instead of being run directly. updateRegisterItem calls this
        // on every save.
        Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, query); 
    }

    /**
     * сохраняет реест.запись
     * @param register реестр (по его дате определяется таблица, в которой лежат его записи)
     */
    public void updateRegisterItem(Register register, RegisterItem item)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            createTable(tableName);

            // The columns are upgraded after creation and before the statement is built, because
            // both INSERT and UPDATE name unique_id and ptid.
            ensureUniqueIdColumn(tableName);
            ensurePtidColumn(tableName);   

            try
            {
            // An ID of 0 or below gives an INSERT with generated keys. Any other ID gives an
            // UPDATE of that row.
            if(item.getID() <= 0)
            {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" ")
                    .append("( rid, cid, summa, pid, ptid, comment, dt, unique_id ) VALUES ")
                    .append("( ?, ?, ?, ?, ?, ?, ? , ? ) ").toString();
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = new StringBuilder("UPDATE ").append(tableName).append(" ")
                    .append("SET rid=?, cid=?, summa=?, pid=?, ptid=?, comment=?, dt=?, unique_id=? ")
                    .append("WHERE id=?").toString();
                ps = con.prepareStatement(query);
                // The id goes to placeholder 9, the WHERE clause, before the shared binding fills
                // 1 to 8. The INSERT has only eight placeholders.
                ps.setInt(9, item.getID());
            }

            // Both statements list the eight columns in the same order, so one binding sequence
            // serves both.
            int index = 1;
            ps.setInt(index++, item.getRegisterID());
            ps.setInt(index++, item.getContractID());
            ps.setBigDecimal(index++, item.getSumma());
            ps.setInt(index++, item.getBalanceItemID());
            ps.setInt(index++, item.getBalanceItemTypeID());
            ps.setString(index++, item.getBalanceItemComment());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(item.getDate()));
            ps.setString(index++, item.getUniqueId());

            ps.executeUpdate();

            // Copying the key back means a second call for the same item updates its row instead
            // of inserting a duplicate.
            if(item.getID() <= 0)
                item.setID(ServerUtils.lastInsertId(ps));
            }
            finally
            {
                if(ps != null)
                    ps.close();
            }
        }
        catch(Exception ex)
        {
            // Any failure is only printed. After a failed insert the item keeps its ID of 0 or
            // below.
            ex.printStackTrace();
        }
    }

    /**
     * удаляет записи, принадлежащие указанному реестру
     */
    public void deleteRegisterItems(Register register)
    {
        try
        {
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            // A missing month table means the register has no items, so the method returns quietly
            // without creating one.
            if(!ServerUtils.tableExists(con, tableName))
                return;
            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE rid=?").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, register.getID());
            ps.executeUpdate();

            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * возвращает список реест.записей, которые принадлежат указанному реестру
     * @param register реестр, #id которого использвется для выборки
     */
    public List<RegisterItem> getRegisterItems(Register register)
    {
        List<RegisterItem> result = new ArrayList<RegisterItem>();
        try
        {
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());

            // Unlike a save, a read never creates the table and returns an empty list.
            if(!ServerUtils.tableExists(con, tableName))
                return result;

            // ptid is ensured here because loadItemFromRS reads it without a guard. unique_id is
            // not ensured, since the loader tolerates its absence.
            ensurePtidColumn(tableName);

            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE rid=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, register.getID());

            ResultSet rs = ps.executeQuery();

            while(rs.next())
            {
                RegisterItem item = new RegisterItem();
                loadItemFromRS(item, rs, register.getRegisterType());
                result.add(item);
            }

            rs.close();
            ps.close();

            return result;
        }
        catch(Exception ex)
        {
            // Items read before the failure stay in the returned list.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * проверяет на дубли на основе уникального id реест.записи
     * @return текст ошибки с описанием найденного дубля или null, если дублей нет
     */
    public String checkItemsWithUniqueId(Register register, String id)
    {
        try
        {
            // A blank id is never treated as a duplicate.
            if(Utils.isBlankString(id))
                return null;

            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());

            if(!ServerUtils.tableExists(con, tableName))
                return null;

            // A table of the older layout has no unique_id column yet (ensureUniqueIdColumn adds it on
            // the first save), so it holds no id to match.
            if(!ServerUtils.columnExist(con, tableName, "unique_id"))
                return null;

            // Only the register's own month table is searched. The LEFT JOINs keep a match even if
            // its register or contract row is gone, and the titles then come back null.
            String query = new StringBuilder("SELECT item.id, register.date, register.title, contract.title FROM ")
                .append(tableName).append(" AS item ")
                .append("LEFT JOIN payment_register ")
                .append(" AS register ON item.rid=register.id ")
                .append("LEFT JOIN contract ON item.cid=contract.id ")
                .append("WHERE unique_id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, id);

            ResultSet rs = ps.executeQuery();

            // Only the first matching row is reported, even if several share the id.
            if(!rs.next())
            {
                ps.close();
                return null;
            }

            // The message gives the other register's title and date. For example, it ends with "
            // договор " plus the contract title when that title is not blank.
            String error = new StringBuilder("запись с аналогичным id есть в реестре ")
                .append(rs.getString(3)).append(" от ").append(TimeUtils.formatDate(rs.getDate(2))).toString();

            String contract = rs.getString(4);
            rs.close();
            ps.close();
            if(Utils.notBlankString(contract))
                error += " договор " + contract;

            return error;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // This is reached only after an exception. Because null means "no duplicate", a failed
        // check returns text and so reads as a found duplicate.
        return "ошибка при проверке дублей по id";
    }

    /**
     * загружает реест.запись из {@link ResultSet}
     */
    private void loadItemFromRS(RegisterItem item, ResultSet rs, int type) throws SQLException
    {
        item.setID(rs.getInt("id"));
        item.setBalanceItemID(rs.getInt("pid"));
        item.setBalanceItemTypeID(rs.getInt("ptid"));
        item.setRegisterID(rs.getInt("rid"));
        item.setSumma(rs.getBigDecimal("summa"));
        item.setContractID(rs.getInt("cid"));
        item.setBalanceItemComment(rs.getString("comment"));
        item.setDate(rs.getDate("dt"));
        // Tables of the older layout have no unique_id column. If reading it fails, the item keeps
        // its empty default.
        try
        {
            item.setUniqueId(rs.getString("unique_id"));
        }
        catch(Exception e){}
    }

    /**
     * @Deprecated костыль (добавляет в таблицу новый столбик unique_id)
     */
    @Deprecated
    private void ensureUniqueIdColumn(String tableName) throws SQLException
    {
        // The column and its index are added by two separate ALTER statements, and only when the
        // column is missing.
        if(!ServerUtils.columnExist(con, tableName, "unique_id"))
        {
            Statement st = con.createStatement();
            String query = new StringBuilder("ALTER TABLE ")
                .append(tableName)
                .append(" ADD unique_id varchar(60) NOT NULL").toString();
            st.executeUpdate(query);
            query = new StringBuilder("ALTER TABLE ")
                .append(tableName)
                .append(" ADD KEY unique_id(unique_id)").toString();
            st.executeUpdate(query);
            st.close();
        }
    }

    /**
     * @Deprecated костыль (добавляет в таблицу столбик ptid и заполняет его типом платежа из реестра)
     */
    @Deprecated
    private void ensurePtidColumn(String tableName) throws SQLException
    {
        // After the column is added, existing lines are backfilled. For each distinct rid, the
        // register's pt from payment_register is copied into ptid for all of that register's
        // lines.
        if(!ServerUtils.columnExist(con, tableName, "ptid"))
        {
            Statement st = con.createStatement();
            String query = new StringBuilder("ALTER TABLE ")
                .append(tableName)
                .append(" ADD ptid int NOT NULL")
                .toString();
            st.executeUpdate(query);

            query = new StringBuilder("SELECT DISTINCT rid FROM ")
                .append(tableName)
                .toString();
            ResultSet rs = st.executeQuery(query);

            query = new StringBuilder("SELECT pt FROM payment_register WHERE id=?")
                .toString();
            PreparedStatement ps = con.prepareStatement(query);

            while(rs.next())
            {
                int rid = rs.getInt(1);

                ps.setInt(1, rid);
                ResultSet ptrs = ps.executeQuery();

                if(ptrs.next())
                {
                    int pt = ptrs.getInt(1);
                    // A register whose pt is 0 or below is skipped, as is an rid with no
                    // payment_register row, so its lines keep the column's default.
                    if(pt <= 0)
                        continue;
                    else
                    {
                        query = new StringBuilder("UPDATE ").append(tableName).append(" SET ptid=? WHERE rid=?").toString();
                        PreparedStatement itemUpdatePs = con.prepareStatement(query);
                        itemUpdatePs.setInt(1, pt);
                        itemUpdatePs.setInt(2, rid);
                        itemUpdatePs.executeUpdate();
                        itemUpdatePs.close();
                    }
                }
            }
            ps.close();
            st.close();
        }
    }
}
