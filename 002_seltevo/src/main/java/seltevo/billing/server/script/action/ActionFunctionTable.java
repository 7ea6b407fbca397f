/*
 * Builds a table of one script's functions. Each row carries the function id, its title and a
 * single string naming every event type the function handles. Event type titles get the same
 * plugin or module prefix as in the event type list and are joined with "; ".
 */
package seltevo.billing.server.script.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.script.action.base.ActionBase;
import seltevo.billing.server.script.bean.EventType;
import seltevo.billing.server.script.bean.EventTypeManager;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.Utils;

/**
 * Получение таблицы функций скрипта.
 */
public class ActionFunctionTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int scriptId = getIntParameter("script_id", -1);
        // script_id is required; a missing or negative value is rejected before any query.
        if (scriptId < 0)
            throw new BGIllegalArgumentException();

        EventTypeManager etm = new EventTypeManager(con);

        Element table = createElement(rootNode, "table");

        //Элемент разметки, задаваемой тегом <data>
        Element data = createElement(table, "data");

        //Список функций скрипта
        for (Function f : new FunctionManager(con).getScriptFunctions(scriptId))
        {
            Element row = createElement(data, "row");

            //Формируемая строка для отображения для всех обрабатываемых событий
            StringBuffer eventTypes = new StringBuffer(100);

            ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
            //Список разбираемых событий по идентификатору
            List<EventType> eventTypesList = etm.getEventTypeList(Utils.listToString(f.getEventTypeIdList()));
            for (EventType et : eventTypesList)
            {
                // The separator goes before every title except the first, so two types give "A;
                // Модуль M => B".
                if (eventTypes.length() != 0)
                    eventTypes.append("; ");

                String title = et.getTitle();
                String moduleID = et.getModuleID();

                // "0" keeps the bare title, "p" plus a number is a plugin UID, and anything else
                // is a module id; an unknown plugin or module also keeps the bare title.
                if (!moduleID.equals("0"))
                {
                    if (moduleID.startsWith("p"))
                    {
                        int pluginUid = Utils.parseInt(moduleID.substring(1));
                        BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID(pluginUid);

                        if (plugin != null)
                            title = "Плагин " + plugin.getName() + " => " + title;
                    }
                    else
                    {
                        BGModule module = msu.getModule(Utils.parseInt(moduleID));
                        if (module != null)
                            title = "Модуль " + module.getTitle() + " => " + title;
                    }
                }

                eventTypes.append(title);
            }

            //Заполнение атрибутов строки
            row.setAttribute("id", String.valueOf(f.getId()));
            row.setAttribute("title", f.getTitle());
            // A function with no event types gets an empty event_type attribute.
            row.setAttribute("event_type", eventTypes.toString());
        }
    }

}
