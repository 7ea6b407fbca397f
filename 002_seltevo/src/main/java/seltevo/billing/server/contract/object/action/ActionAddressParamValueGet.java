/*
 * Returns the stored address of one object parameter as an XML "address" element, with the house,
 * street, city, area and quarter titles resolved through joins. Both "object" and "param" must be
 * present for the lookup to run. Otherwise the element stays empty but is still emitted. A
 * "create" child and the address lists built by the base class are always appended afterwards.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionAddressParamValueGet extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // The element is created before validation so the response always contains it, even when
        // no query runs or no row matches.
        Element address = createElement(rootNode, "address");

        // Missing parameters default to -1, which the guard below treats as "skip lookup". An id
        // of 0 still passes the guard.
        int object = getIntParameter("object", -1);
        int param = getIntParameter("param", -1);

        // получим значение параметра
        if(object > -1 && param > -1)
        {
            // Every join is LEFT, so a value whose house or street row is absent still yields a
            // row, with the joined titles read back as null.
            String query = " SELECT " +
                    " address.hid," +
                    " street.cityid as cityid," +
                    " city.title as city," +
                    " area.title as area," +
                    " quarter.title as quarter," +
                    " house.streetid as streetid," +
                    " street.title as street," +
                    " house.frac," +
                    " house.box_index," +
                    " house.house," +
                    " address.pod," +
                    " address.floor," +
                    " address.flat," +
                    " address.room," +
                    " address.comment" +
                    " from object_param_value_address AS address" +
                    " LEFT JOIN address_house as house on address.hid=house.id" +
                    " LEFT JOIN address_area as area ON house.areaid=area.id" +
                    " LEFT JOIN address_quarter as quarter ON house.quarterid=quarter.id" +
                    " LEFT JOIN address_street as street ON house.streetid=street.id" +
                    " LEFT JOIN address_city as city ON street.cityid=city.id" +
                    " WHERE address.object_id=? AND address.param_id=? ";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, object);
            ps.setInt(2, param);

            ResultSet rs = ps.executeQuery();

            // Only the first matching row is used. With no row, the address element keeps no
            // attributes.
            if(rs.next())
            {
                address.setAttribute("hid", rs.getString("hid"));
                address.setAttribute("index", rs.getString("box_index"));
                address.setAttribute("cityid", rs.getString("cityid"));
                address.setAttribute("city", rs.getString("city"));
                address.setAttribute("area", rs.getString("area"));
                address.setAttribute("streetid", rs.getString("streetid"));
                address.setAttribute("quarter", rs.getString("quarter"));
                address.setAttribute("street", rs.getString("street"));
                address.setAttribute("comment", rs.getString("comment"));
                address.setAttribute("frac", rs.getString("frac"));
                // getInt returns 0 for SQL NULL as well as for a real zero, so both print as an
                // empty string. For example, house 12 gives "12" and NULL gives "". The pod and
                // floor columns below follow the same rule.
                address.setAttribute("house", rs.getInt("house")==0 ? "" : rs.getString("house"));
                address.setAttribute("flat", rs.getString("flat"));
                address.setAttribute("room", rs.getString("room"));
                address.setAttribute("pod", rs.getInt("pod")==0 ? "" : rs.getString("pod"));
                address.setAttribute("floor", rs.getInt("floor")==0 ? "" : rs.getString("floor"));
            }

            rs.close();
            ps.close();
        }

        Element canCreate = createElement(address, "create");
        // Falls back to "no" when the setup has no "address.create" key.
        canCreate.setAttribute("value", setup.get("address.create", "no"));
        // Called last, after the address element is complete.
        buildAddressesLists();
    }
}
