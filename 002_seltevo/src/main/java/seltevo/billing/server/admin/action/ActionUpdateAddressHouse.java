package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Обновление данных по адресу.
 */
public class ActionUpdateAddressHouse extends ActionBase {

    public void doAction() throws SQLException, BGException {

        int houseNumber = -1;
        String houseFrac = "";
        // пробуем разобрать значение параметра для получения номера и дробной части дома
        String houseAndFrac = getParameter("houseAndFrac", null);
        // Splits a value such as "12/3" into house 12 and frac "/3". Leading digits form the
        // number, and everything from the first non-digit onward is the fraction. The number is
        // parsed by Utils.parseInt with a default of 0.
        if (houseAndFrac != null) {
            StringBuilder str = new StringBuilder();

            for (int i = 0; i < houseAndFrac.length(); i++) {
                char ch = houseAndFrac.charAt(i);
                if ( !Character.isDigit(ch)) {
                    houseFrac = houseAndFrac.substring(i);
                    break;
                } else {
                    str.append(ch);
                }
            }
            houseNumber = Utils.parseInt(str.toString(), 0);
        }

        // Id
        String id = getParameter("id");
        // Идентификатор города
        getIntParameter("cityid", -1);
        // Идентификатор улицы
        int streetid = getIntParameter("streetid", -1);
        // Идентификатор района
        int areaid = getIntParameter("areaid", -1);
        // Идентификатор части города
        int quarterid = getIntParameter("quarterid", -1);
        // Дом
        int house = getIntParameter("house", houseNumber);
        // Индекс
        String box_index = getParameter("box_index", "");
        // Кол-во квартир
        int amount = getIntParameter("amount", 0);
        // Дробная часть дома
        String frac = getParameter("frac", houseFrac);
        // комментарий
        String comment = getParameter("comment", "");
        // диапазоны подъездов
        String pod = getParameter("pod", "");
        // дата добавления
        Date dt = getDateParameter("dt");

        // house stays -1 only when neither house nor houseAndFrac is given. amount defaults to 0,
        // so it is -1 only when sent as -1.
        if (id == null || streetid == -1 || house == -1 || amount == -1) {
            throw new BGIllegalArgumentException();
        }

        // Проверка наличия такого дома
        int houseId = getHouseId(streetid, house, frac);

        // An existing house with the same street, number and fraction is accepted only if it is
        // the row being edited.
        if (houseId > 0 && Utils.parseInt(id) != houseId) {
            throw new BGException("Дом уже имеется");
        }

        int index = 1;
        PreparedStatement ps;
        StringBuffer query = new StringBuffer();
        // добавление
        if ("new".equals(id)) {
            query.append("INSERT INTO address_house SET areaid=?, quarterid=?, streetid=?, ");
            query.append("house=?, frac=?, box_index=?, amount=?, comment=?, dt=?, pod_diapazon=?");
            ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

            ps.setInt(index++, areaid);
            ps.setInt(index++, quarterid);
            ps.setInt(index++, streetid);
            ps.setInt(index++, house);
            ps.setString(index++, frac);
            ps.setString(index++, box_index);
            ps.setInt(index++, amount);
            ps.setString(index++, comment);
            ps.setDate(index++, convertDateToSQL(dt));
            ps.setString(index++, pod);

            ps.executeUpdate();
            ResultSet rs = ps.getGeneratedKeys();
            if (rs.next()) {
                Element address = createElement(rootNode, "address");
                address.setAttribute("hid", String.valueOf(rs.getInt(1)));
            }
            rs.close();
            ps.close();
        // редактирование
        } else {
            query.append("UPDATE address_house SET areaid=?, quarterid=?, streetid=?, house=?, ");
            query.append("frac=?, box_index=?,amount=?, comment=?, dt=?, pod_diapazon=? WHERE id=?");
            ps = con.prepareStatement(query.toString());

            ps.setInt(index++, areaid);
            ps.setInt(index++, quarterid);
            ps.setInt(index++, streetid);
            ps.setInt(index++, house);
            ps.setString(index++, frac);
            ps.setString(index++, box_index);
            ps.setInt(index++, amount);
            ps.setString(index++, comment);
            ps.setDate(index++, convertDateToSQL(dt));
            ps.setString(index++, pod);
            ps.setString(index++, id);
            ps.executeUpdate();
            ps.close();
            // The update hook runs only for edits, not for inserts.
            AddressUtils.onUpdateHouse(setup, getIntParameter("id", -1));
        }
    }

    /**
     * Returns the id of the first house matching street, number and fraction, or 0 if there is
     * none.
     */
    private int getHouseId(int streetid, int house, String frac) throws SQLException {
        int index = 1;
        int houseId = 0;

        StringBuffer query = new StringBuffer();
        query.append("SELECT id FROM address_house WHERE streetid=? AND house=?");
        // A fraction starting with "/" also matches the stored form without the slash, so "/3" and
        // "3" count as the same house. A fraction of "3" matches only "3".
        if (frac.startsWith("/")) {
            query.append(" AND ( frac=? OR frac=? )");
        } else {
            query.append(" AND frac=? ");
        }

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(index++, streetid);
        ps.setInt(index++, house);
        ps.setString(index++, frac);
        if (frac.startsWith("/")) {
            ps.setString(index++, frac.substring(1));
        }

        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            houseId = rs.getInt(1);
        }
        rs.close();
        ps.close();
        return houseId;
    }
}
