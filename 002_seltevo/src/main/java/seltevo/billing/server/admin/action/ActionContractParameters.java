package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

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
    /**
     * type is passed straight to the manager and defaults to 0 when absent.
     */
    public void doAction() throws SQLException, BGException
    {
        int type = getIntParameter("type", 0);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        Element element;
        String pt_text;

        ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
        List<ContractParameterPref> list = manager.getContractParameterPrefList(type);

        for (ContractParameterPref parameterPref : list)
        {
            // Codes 1 to 9 get display labels, and any other code shows "???". Each row's type
            // attribute is this label, not the code.
            switch (parameterPref.getType())
            {
                case 1: pt_text = "Текст. поле"; break;
                case 2: pt_text = "Адрес"; break;
                case 3: pt_text = "Электронный адрес"; break;
                case 4: pt_text = "Обслуживание договора"; break;
                case 5: pt_text = "Флаг"; break;
                case 6: pt_text = "Дата"; break;
                case 7: pt_text = "Список"; break;
                case 8: pt_text = "Договор"; break;
                case 9: pt_text = "Телефон"; break;
                default: pt_text = "???"; break;
            }
            element = createElement(data, "row");
            element.setAttribute("id", String.valueOf(parameterPref.getId()));
            element.setAttribute("type", pt_text);
            element.setAttribute("title", parameterPref.getTitle());
            element.setAttribute("history", String.valueOf(parameterPref.isHistory()));
        }
    }
}
