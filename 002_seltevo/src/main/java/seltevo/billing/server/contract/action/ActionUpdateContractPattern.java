/*
 * Builds a ContractPattern from request parameters and passes it, with the string pattern id, to
 * ContractPatternManager to be stored. The required parameters are checked first. Group numbers
 * are then packed into one long, comma-separated lists become lists, and the modules XML falls
 * back to an empty data document.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractPattern;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionUpdateContractPattern extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        String pid = getParameter("pid");
        float limit = getFloatParameter("limit", 0F);
        String mode = getParameter("mode");
        int face = getIntParameter("face", 0);
        String title = getParameter("title");
        String tariff = getParameter("tariff");
        String groups = getParameter("groups");
        String services = getParameter("services");
        int parameter = getIntParameter("parameter", -1);
        int dtl = getIntParameter("dtl", 0);
        int status = getIntParameter("status", 0);
        String tariffGroup = getParameter("tgid");
        String script = getParameter("script");
        String namePattern = getParameter("name_pattern", "");
        int titlePatternId = getIntParameter("title_pattern_id", 0);
        String moduleList = getParameter("module_list");
        String objects = getParameter("objects");
        String modules = getParameter("modules", null);
        Document data = XMLUtils.parseDoc(modules);
        // When parseDoc returns null, an empty <data/> document is used instead, so setData never
        // receives null.
        if (data == null)
        {
            data = XMLUtils.parseDoc("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data/>");
        }

        // Every other parameter is optional. parameter defaults to -1, so leaving it out fails
        // here as well.
        if (pid == null || title == null || mode == null || services == null || tariff == null || groups == null || parameter < 0)
        {
            throw new BGIllegalArgumentException();
        }

        // The comma-separated group values are packed into the single long that the pattern stores
        // as its groups.
        Vector<String> groupValues = parseString(groups, ",");
        long group = Utils.packValues(groupValues, 0);

        ContractPattern pattern = new ContractPattern();
        pattern.setClosesumma(limit);
        // Only the exact string "debet" gives mode 1, and any other non-null mode gives 0.
        pattern.setMode(mode.equals("debet") ? 1 : 0);
        pattern.setFc(face);
        pattern.setTitle(title);
        pattern.setTariffPlanList(Utils.stringToList(tariff));
        pattern.setGroups(group);
        pattern.setServiceList(Utils.stringToList(services));
        pattern.setParamsGroupID(parameter);
        pattern.setDaysToLive(dtl);
        pattern.setTariffGroupList(Utils.stringToIntegerList(tariffGroup));
        pattern.setScriptList(Utils.stringToIntegerList(script));
        pattern.setNamePattern(namePattern);
        pattern.setData(data);
        pattern.setPatternID(titlePatternId);
        pattern.setModuleList(Utils.stringToList(moduleList));
        pattern.setStatus(status);
        pattern.setObjectString(objects);

        ContractPatternManager manager = new ContractPatternManager(con);
        // pid is passed as the raw string and is not parsed here, so checking its format is left
        // to the manager.
        manager.updateContaractPattern(pid, pattern);
    }
}
