/*
 * Creates or edits a contract object and can derive its title. Id 0 with a positive contract id
 * builds a new bean for that contract and type, while a positive id loads the stored object and
 * requires the sent type to match. When checking is enabled, the new dates are compared with the
 * closed period before they are applied. A blank title is generated from the type's name template,
 * whose ${...} macros are resolved by processMacros. After saving, the id and title go back on the
 * response root, and an add or update event is queued.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.AddressParamValue;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.DateParamValue;
import seltevo.billing.server.contract.object.bean.ListParamValue;
import seltevo.billing.server.contract.object.bean.ListValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;
import seltevo.billing.server.contract.object.bean.TextParamValue;
import seltevo.billing.server.script.bean.event.ContractAddObjectEvent;
import seltevo.billing.server.script.bean.event.ContractUpdateObjectEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionObjectUpdate extends ActionBase
{

    public ActionObjectUpdate()
    {}

    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        int typeId = getIntParameter("type", -1);
        String title = getParameter("title", "");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        // Id 0 means create and then needs a positive cid; a positive id means edit. The type must
        // be positive in both cases, so id 0 with cid 0 is rejected.
        if (id < 0 || typeId <= 0 || (id == 0 && cid <= 0)) {
            throw new BGIllegalArgumentException();
        }

        ObjectManager objectManager = new ObjectManager(con);

        // This fresh bean is kept only for id 0. For an edit it is replaced by the loaded object
        // below.
        ContractObject object = new ContractObject();
        object.setId(id);
        boolean isNewObject = false;

        if (id == 0) {
            object.setContractId(cid);
            object.setTypeId(typeId);
            isNewObject = true;
        } else {
            object = objectManager.getObject(id);
            if (object == null) {
                throw new BGIllegalArgumentException();
            }
            // An edit cannot change the type, so the request must repeat the stored one.
            if (object.getTypeId() != typeId) {
                throw new BGException("Передан неверный тип объекта!");
            }
        }

        if (isDateCheckingEnabled("ActionObjectUpdate")) {
            // Old dates are read from the object before the new ones are set below, so each check
            // compares the old and new value of the same bound. For a new object the old values
            // are whatever a fresh ContractObject holds.
            if (!checkDatesByClosedDate(TimeUtils.convertCalendarToDate(object.getDate1()),
                                        TimeUtils.convertCalendarToDate(date1))
                    || !checkDatesByClosedDate(TimeUtils.convertCalendarToDate(object.getDate2()),
                                               TimeUtils.convertCalendarToDate(date2))) {
                throw new BGException("Установленный период объекта пересекается с закрытым периодом!");
            }
        }

        // The dates are applied only after the closed-period check, so a rejected request never
        // reaches the save.
        object.setDate1(date1);
        object.setDate2(date2);

        // The macros read stored parameter values by object.getId(), so a generated title reflects
        // values already saved for that id.
        if (isBlankString(title)) {
            ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
            if (type == null) {
                throw new BGException("Не найден тип объекта!");
            }

            // "${date:5} улица ${date:10} кв ${date:15}"
            String macros = type.getNameMakros();

            // The pattern matches ${name}, where name is word characters and colons, such as
            // ${text:3}. Group 1 is the text inside the braces.
            Pattern pattern = Pattern.compile("\\$\\{([\\w:]+)\\}");
            Matcher m = pattern.matcher(macros);

            StringBuffer result = new StringBuffer();

            // end marks the first template character not yet copied. For template "No ${id}" with
            // id 7: "No " is copied, the macro becomes "7", end moves past the closing brace, and
            // the empty tail is appended, giving "No 7".
            int end = 0;
            while (m.find()) {
                int start = m.start();

                // добавляем часть между последнем курсором и началом вставки
                result.append(macros.substring(end, start));

                // обрабатываем макросы и добавляем результат
                result.append(processMacros(m.group(1), type, object));

                // перемещаем курсор
                end = m.end();
            }
            // This copies any literal text after the last macro. With no macros, the whole
            // template becomes the title.
            result.append(macros.substring(end, macros.length()));

            object.setTitle(result.toString());
        } else {
            object.setTitle(title);
        }

        // For a new object, the id is read back from the bean afterwards, so the response and the
        // event both use whatever id the save left on it.
        objectManager.updateObject(object);

        rootNode.setAttribute("id", String.valueOf(object.getId()));
        rootNode.setAttribute("title", object.getTitle());

        // isNewObject was fixed before the save, so it still separates creation from an edit even
        // though the bean's id may have changed.
        if (isNewObject) {
            EventProcessor.getProcessor().addEvent(new ContractAddObjectEvent(userID, object));
        } else {
            EventProcessor.getProcessor().addEvent(new ContractUpdateObjectEvent(userID, object));
        }
    }

    /**
     * Resolves one macro name to text. "type" and "id" come from the type and the object, while
     * the address:, date:, text: and list: prefixes fetch that parameter's value for this object.
     * A list value is shown as the title of the list entry it points to. Unknown names and missing
     * values give an empty string, so they vanish from the title.
     */
    private String processMacros(String macros, ObjectType type, ContractObject object)
    {
        String result = "";

        ParamValueManager valueManager = new ParamValueManager(con);

        if (macros.equals("type")) {
            result = type.getTitle();
        } else if (macros.equals("id")) {
            result = String.valueOf(object.getId());
        } else if (macros.startsWith("address:")) {
            AddressParamValue value = valueManager.getAddressParamValue(object.getId(), getParamId(macros));
            if (value != null) {
                result = value.getAddress();
            }
        } else if (macros.startsWith("date:")) {
            DateParamValue value = valueManager.getDateParamValue(object.getId(), getParamId(macros));
            if (value != null) {
                result = TimeUtils.formatDate(value.getValue());
            }
        } else if (macros.startsWith("text:")) {
            TextParamValue value = valueManager.getTextParamValue(object.getId(), getParamId(macros));
            if (value != null) {
                result = value.getValue();
            }
        } else if (macros.startsWith("list:")) {
            ListParamValue value = valueManager.getListParamValue(object.getId(), getParamId(macros));
            if (value != null) {
                int id = value.getValue();
                ListValue listValue = new ListValueManager(con).getValue(id);
                if (listValue != null) {
                    result = listValue.getTitle();
                }
            }
        }

        return result;
    }

    /**
     * Returns the number after the first colon, with 0 passed as the fallback to Utils.parseInt.
     * The result is also 0 when there is no colon or the colon is first or last. For example,
     * "date:15" gives 15 and "date:" gives 0.
     */
    private int getParamId(String macros)
    {
        int result = 0;

        int pos = macros.indexOf(':');

        if (pos > 0 && pos < macros.length() - 1) {
            result = Utils.parseInt(macros.substring(pos + 1), 0);
        }

        return result;
    }
}
