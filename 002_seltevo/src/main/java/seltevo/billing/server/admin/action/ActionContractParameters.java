/*
 * Lists contract parameter kinds as rows of a table/data element. Each row carries the id, a
 * readable type label, the title and the history flag. The type request parameter defaults to 0
 * and is passed straight to getContractParameterPrefList, which decides what the filter selects.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Получение списка видов дополнительных полей договоров
 * параметры: type
 *
 */
public class ActionContractParameters extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int type = getIntParameter("type", 0);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Both variables are reused on each pass. The switch assigns pt_text on every path,
        // including the default branch.
        Element element;
        String pt_text;

        ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
        List<ContractParameterPref> list = manager.getContractParameterPrefList(type);

        for (ContractParameterPref parameterPref : list)
        {
            // The numeric type of each stored kind maps to a fixed display label. A type with no
            // case is shown as "???" rather than rejected, so any new TYPE_ constant needs its own
            // case here to get a real label.
            switch (parameterPref.getType())
            {
                case ContractParameterManager.TYPE_TEXT: pt_text = "Текст. поле"; break;
                case ContractParameterManager.TYPE_ADDRESS: pt_text = "Адрес"; break;
                case ContractParameterManager.TYPE_EMAIL: pt_text = "Электронный адрес"; break;
                case ContractParameterManager.TYPE_SERVICE: pt_text = "Обслуживание договора"; break;
                case ContractParameterManager.TYPE_FLAG: pt_text = "Флаг"; break;
                case ContractParameterManager.TYPE_DATE: pt_text = "Дата"; break;
                case ContractParameterManager.TYPE_LIST: pt_text = "Список"; break;
                case ContractParameterManager.TYPE_CONTRACT: pt_text = "Договор"; break;
                case ContractParameterManager.TYPE_PHONE: pt_text = "Телефон"; break;
                default: pt_text = "???"; break;
            }
            // One row is added per list entry, in list order. An empty list leaves data with no
            // rows.
            element = createElement(data, "row");
            element.setAttribute("id", String.valueOf(parameterPref.getId()));
            element.setAttribute("type", pt_text);
            element.setAttribute("title", parameterPref.getTitle());
            element.setAttribute("history", String.valueOf(parameterPref.isHistory()));
        }
    }
}
