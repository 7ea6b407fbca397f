/*
 * Builds the XML reply for the contract pattern form by adding a series of choice lists under
 * rootNode: patterns, services, tariff plans, enabled contract groups, parameter group names,
 * firms, comment patterns, tariff groups, scripts and object types. Most lists come from a plain
 * SELECT of id and title ordered by title over the shared connection con. Tariff groups, scripts
 * and object types come from manager classes built on that same connection. The request must carry
 * pid, or nothing is written.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.script.bean.ScriptManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

/**
 * Вывод информации и настройках шаблона
 */
public class ActionShowPattern extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String pid = getParameter("pid");

        // A missing pid stops the action with BGIllegalArgumentException before any element is
        // added, so the reply then holds none of the lists.
        if (pid == null)
            throw new BGIllegalArgumentException();

        // These three variables are reused by every section below. Each section creates its own
        // table and data elements and adds its rows under them.
        Element table = null;
        Element data = null;
        Element row = null;

        // Выводим список шаблонов договоров
        Element patterns = createElement(rootNode, "patterns");

        // Patterns go through addListItem straight under the patterns element, unlike the later
        // sections, which use a table, data and row layout.
        String query = "SELECT id, title FROM contract_pattern ORDER BY title";

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(query);
        while (rs.next())
        {
            addListItem(patterns, rs.getString(1), rs.getString(2));
        }
        rs.close();
        st.close();

        //
        // Выводим список услуг для фильтра
        //

        table = createElement(rootNode, "services");
        data = createElement(table, "data");

        query = "SELECT id, title FROM service ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("title", rs.getString(2));
            // Service rows and group rows get an empty value attribute. Tariff rows get none, so
            // the client sees a value slot only on those two filters.
            row.setAttribute("value", "");
        }
        rs.close();
        st.close();

        //
        // Выводим список тарифов для фильтра
        //

        table = createElement(rootNode, "tariffs");
        data = createElement(table, "data");


        query = "SELECT id, title FROM tariff_plan ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("title", rs.getString(2));
        }
        rs.close();
        st.close();

        //
        // Выводим список групп договоров для фильтра
        //

        table = createElement(rootNode, "groups");
        data = createElement(table, "data");

        // Only groups with enable=1 are selected, so disabled contract groups never appear as
        // filter choices.
        query = "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("title", rs.getString(2));
            row.setAttribute("value", "");
        }
        rs.close();
        st.close();

        // Выводим список имен параметров для выбора ими версии параметра
        table = createElement(rootNode, "parameters");
        data = createElement(table, "data");
        // сначала всегда версия по умолчанию
        row = createElement(data, "row");
        // This fixed row with id 0 is written before the query rows, so it always comes first
        // whatever the titles sort to. Its label goes in radio rather than title.
        row.setAttribute("id", "0");
        row.setAttribute("radio", "По умолчанию (все параметры)");

        query = "SELECT id, title FROM contract_parameter_group_name ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("radio", rs.getString(2));
        }
        rs.close();
        st.close();

        //
        // Выводим список фирм для фильтра
        //

        table = createElement(rootNode, "firms");
        data = createElement(table, "data");
        // сначала всегда компания и ее параметры по умолчанию
        row = createElement(data, "row");
        // As with parameters, the id 0 row with label "-" is added ahead of the queried firms, so
        // it leads the list.
        row.setAttribute("id", "0");
        row.setAttribute("radio", "-");

        query = "SELECT id, title FROM firm ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("radio", rs.getString(2));
        }
        rs.close();
        st.close();

        //
        // Выводим список паттернов для коментария к договору
        //

        table = createElement(rootNode, "comment_patterns");
        data = createElement(table, "data");
        // сначала пустое название и значение по умолчанию
        row = createElement(data, "row");
        // The same leading id 0 row with label "-" is added before the queried comment patterns.
        row.setAttribute("id", "0");
        row.setAttribute("radio", "-");

        query = "SELECT id, title FROM contract_comment_patterns ORDER BY title";
        st = con.createStatement();
        rs = st.executeQuery(query);
        while (rs.next())
        {
            row = createElement(data, "row");
            row.setAttribute("id", rs.getString(1));
            row.setAttribute("radio", rs.getString(2));
        }
        rs.close();
        st.close();

        // Выводим список групп тарифов
        table = createElement(rootNode, "tariff_groups");
        data = createElement(table, "data");

        // Tariff groups and scripts come from managers rather than direct SQL. Their rows keep
        // whatever order the managers return, not a title sort done here.
        List<TariffGroup> groupList = new TariffGroupManager(con).getTariffGroupList();
        for (TariffGroup group : groupList)
        {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(group.getId()));
            row.setAttribute("title", group.getTitle());
        }

        //
        // Выводим список скриптов для фильтра
        //

        table = createElement(rootNode, "scripts");
        data = createElement(table, "data");

        List<Script> scriptList = new ScriptManager(con).getScriptList();
        for (Script script : scriptList)
        {
            row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(script.getId()));
            // Every script row starts with value "false", so no script is marked in the returned
            // list.
            row.setAttribute("value", "false");
            row.setAttribute("title", script.getTitle());
        }

        //
        // Выводим список объектов для фильтра
        //

        Element objects = createElement(rootNode, "objects");

        // onlyUsing defaults to false when the request lacks it. It is passed to getTypeList to
        // choose which object types are returned.
        boolean onlyUsing = getBooleanParameter("onlyUsing", false);

        List<ObjectType> objectList = new ObjectTypeManager(con).getTypeList(onlyUsing);
        for (ObjectType type : objectList)
        {
            // Object types are written as item elements directly under objects, without the table
            // and data wrapper used by the other filters.
            Element item = createElement(objects, "item");
            item.setAttribute("id", String.valueOf(type.getId()));
            item.setAttribute("title", type.getTitle());
        }
    }
}
