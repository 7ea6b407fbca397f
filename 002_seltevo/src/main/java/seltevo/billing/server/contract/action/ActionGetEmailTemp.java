/*
 * Returns one page of mailing-list messages as a table of rows. It first counts all messages to
 * set the page's record total, then loads every mailing list's id and title into a map. For each
 * message on the page it runs a second prepared query against mail_temp and collects that
 * message's list titles and list ids as comma-separated strings.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.model.Page;

public class ActionGetEmailTemp extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();
        Element table = createElement(rootNode, "table");

        Element data = createElement(table, "data");

        int records = 0;
        ResultSet rs = null;

        String query = " SELECT count(*) FROM mail_list_message ";

        PreparedStatement ps = con.prepareStatement(query);

        rs = ps.executeQuery();

        // count(*) yields a single row holding the total number of messages, which drives the page
        // attributes and allRecord.
        while (rs.next()) {
            records = rs.getInt(1);
        }

        rs.close();
        ps.close();

        page.setRecordCount(records);
        setPageAttribute(table, page);
        table.setAttribute("allRecord", String.valueOf(records));
        Map<Integer, String> mail = new HashMap<Integer, String>();

        query = "SELECT id, title FROM mail_list";
        ps = con.prepareStatement(query);
        rs = ps.executeQuery();

        // Id 0 maps to the all-lists label. It is put in before the table is read, so a mail_list
        // row with id 0 would replace it.
        mail.put(new Integer(0), "Все рассылки");

        while (rs.next()) {
            mail.put(new Integer(rs.getInt("id")), rs.getString("title"));
        }

        rs.close();
        ps.close();

        query = "SELECT eid FROM mail_temp WHERE id=?";

        PreparedStatement psMail = con.prepareStatement(query);

        // The LIMIT offset, count pair takes the page's first record number and its size. A first
        // record of 40 with a size of 20 skips 40 rows and returns up to 20.
        query = "SELECT id, subject, text FROM mail_list_message LIMIT ?, ?";
        ps = con.prepareStatement(query);
        ps.setInt(1, page.getPageFirstRecordNumber());
        ps.setInt(2, page.getPageSize());
        rs = ps.executeQuery();

        while (rs.next()) {
            Element row = createElement(data, "row");

            row.setAttribute("f0", rs.getString("id"));

            psMail.setInt(1, rs.getInt("id"));

            ResultSet rs1 = psMail.executeQuery();
            StringBuffer delivery = new StringBuffer();
            StringBuffer delivery_id = new StringBuffer();

            while (rs1.next()) {
                String title = mail.get(new Integer(rs1.getInt("eid")));
                delivery.append(title != null ? title : "");
                delivery_id.append(rs1.getString("eid"));
                delivery.append(",");
                delivery_id.append(",");
            }

            rs1.close();

            // A comma follows every value, so one trailing comma is cut from both strings whenever
            // any link was found. Eids 2 and 5 titled A and B give f2 "A,B" and f4 "2,5". An eid
            // missing from the map adds an empty title.
            if (delivery.length() != 0) {
                delivery.setLength(delivery.length() - 1);
                delivery_id.setLength(delivery_id.length() - 1);
            }

            row.setAttribute("f1", rs.getString("subject"));
            row.setAttribute("f2", delivery.toString());
            row.setAttribute("f3", rs.getString("text"));
            row.setAttribute("f4", delivery_id.toString());
        }

        rs.close();
        ps.close();
        psMail.close();
    }

}
