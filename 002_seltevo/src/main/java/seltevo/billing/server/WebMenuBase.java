/*
 * Base for building a web menu: getItems stores the connection, request, contract, module id and
 * that module's setup in fields, calls the subclass's addItems, and returns the list that addItems
 * filled through addItem. Subclasses read their context from these protected fields, which hold
 * values only after getItems has set them.
 */
package seltevo.billing.server;

import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class WebMenuBase
{
    protected Connection con;

    protected int moduleId = 0;
    protected Contract contract = null;
    protected ModuleSetup moduleSetup;
    protected Setup setup;
    /**
     * Set only through setPlugin; getItems leaves it as it is.
     */
    protected BGPluginServer plugin;

    protected HttpServletRequest request = null;
    /**
     * getItems does not clear this list, so each call appends to items already held by this
     * instance.
     */
    protected List<MenuItem> list = new ArrayList<MenuItem>();

    public List<MenuItem> getItems(Setup setup, Connection con, final HttpServletRequest request, int moduleId, Contract contract)
    {
        this.con = con;
        this.moduleId = moduleId;
        this.contract = contract;
        this.setup = setup;
        this.request = request;

        moduleSetup = setup.getModuleSetup(moduleId);

        addItems();

        return list;
    }

    public void setPlugin(BGPluginServer plugin)
    {
        this.plugin = plugin;
    }

    protected abstract void addItems();

    protected void addItem(final String action, final String title, final String module)
    {
        // A title of "none" suppresses the item, and a null title throws NullPointerException
        // here; each item takes the module id stored by getItems.
        if (!title.equals("none"))
        {
            MenuItem menuItem = new MenuItem();

            menuItem.setAction(action);
            menuItem.setTitle(title);
            menuItem.setModule(module);
            menuItem.setModuleId(moduleId);

            list.add(menuItem);
        }
    }
}
