/*
 * Passes one pending command string per user from one request to a later one. A put stores the
 * string. The next get removes and returns it, so each value is delivered at most once.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Utils;

/**
 * Сохранение и получение команды для текущего пользователя.
 */
public class ActionCommand extends ActionBase
{
    /**
     * The map is static, so all instances and request threads share it. The concurrent map keeps
     * put and remove calls consistent across threads.
     */
    private static Map<Integer, String> commandMap = new ConcurrentHashMap<Integer, String>();

    @Override
    public void doAction()
    {
        String command = getParameter("command");
        if("put".equals(command)) {
            String value = getParameter("value");
            // A blank value is ignored, so any earlier stored value stays in place.
            if(Utils.notBlankString(value)) {
                commandMap.put(userID, value);
            }
        } else if("get".equals(command)) {
            String value = commandMap.remove(userID);
            if(value!=null)
                rootNode.setAttribute("value", value);
        }
    }
}
